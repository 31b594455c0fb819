/*
 * Each getter reads SharedPreferences afresh, and each setter queues an asynchronous write with
 * apply that later reads in the same process already see; clear empties the whole file.
 */
package com.raldevex.vpn

import android.content.Context

/** Keeps the account number and the Provisioning in the app's private storage. */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("meridian_vault", Context.MODE_PRIVATE)

    val account: String? get() = prefs.getString("account", null)

    /**
     * JSON that fails to parse reads as null, so MainActivity then starts on WELCOME.
     */
    val provisioning: Provisioning?
        get() = prefs.getString("provisioning", null)?.let { runCatching { Provisioning.fromJson(it) }.getOrNull() }

    fun setAccount(account: String) = prefs.edit().putString("account", account).apply()

    fun setProvisioning(p: Provisioning) = prefs.edit().putString("provisioning", p.toJson()).apply()

    fun clear() = prefs.edit().clear().apply()
}
