/*
 * Packages the captured screen state, coroutine scope, API client, account and state holders as a
 * function of LazyListScope, so invoking it later forwards all of them to buildAccountList.
 */
package com.raldevex.vpn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LazyContentBuilder(
    private val screenState: MutableState<Screen>,
    private val scope: CoroutineScope,
    private val api: HttpApiClient,
    private val account: String,
    private val errorState: MutableState<String?>,
    private val createdNumberState: MutableState<String?>
) : (LazyListScope) -> Any {
    override fun invoke(listScope: LazyListScope): Any =
        buildAccountList(screenState, scope, api, account, errorState, createdNumberState, listScope)
}
