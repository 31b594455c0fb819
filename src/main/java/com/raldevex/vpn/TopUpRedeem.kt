/*
 * Redeems the trimmed voucher code for the account and clears busy on every outcome.
 */
package com.raldevex.vpn

import androidx.compose.runtime.MutableState

class TopUpRedeem(
    private val api: HttpApiClient,
    private val account: String,
    private val code: MutableState<String>,
    private val onRedeemed: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) {

    suspend fun redeem() {
        // On success the callback runs; on failure the exception message, which may be null, is
        // shown instead.
        runCatching {
            api.voucherRedeem(account, code.value.trim())
        }.onSuccess {
            busy.value = false
            onRedeemed()
        }.onFailure {
            errorState.value = it.message
            busy.value = false
        }
    }
}
