package com.raldevex.vpn

/**
 * Per-app routing (split tunnelling) mode, emitted into the wg-quick config as
 * ExcludedApplications / IncludedApplications.
 */
enum class SplitMode {
    /** No per-app routing, regardless of any remembered package selection. */
    OFF,

    /** ExcludedApplications — these packages bypass the tunnel entirely. */
    EXCLUDE,

    /** IncludedApplications — only these packages go through the tunnel. */
    INCLUDE,
}
