package com.raldevex.vpn

/**
 * The defaults give a mode of OFF with no packages, which means no split.
 */
data class SplitSettings(
    val mode: SplitMode = SplitMode.OFF,
    val packages: Set<String> = emptySet(),
) {
    /** True only when a split is actually in effect — mode chosen AND at least one app. A
     *  remembered package list alone (mode OFF) does nothing, and nothing is emitted. */
    val isActive: Boolean get() = mode != SplitMode.OFF && packages.isNotEmpty()
}
