/*
 * Draws one row of an installed-app list as a checkbox beside the app's label and package name.
 * Tapping the row or the checkbox adds or removes that package name in the shared selection list.
 * Both controls are disabled while the mode is SplitMode.OFF. Because the selection is a snapshot
 * list, each change recomposes the row and recomputes its checked state.
 */
package com.raldevex.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppListItemContent(
    private val items: List<InstalledApp>,
    private val selected: SnapshotStateList<String>,
    private val mode: MutableState<SplitMode>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val app = items[index]
        // This value is captured by both click handlers, so a toggle acts on the state from the
        // last composition. Adding only when absent keeps each package name in the list at most
        // once.
        val checked = selected.contains(app.packageName)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = mode.value != SplitMode.OFF) {
                    if (checked) selected.remove(app.packageName) else selected.add(app.packageName)
                }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The handler ignores the new value it is given and repeats the row's toggle, so the
            // checkbox and row always agree.
            Checkbox(
                checked = checked,
                onCheckedChange = { _ ->
                    if (checked) selected.remove(app.packageName) else selected.add(app.packageName)
                },
                enabled = mode.value != SplitMode.OFF
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(app.label, fontSize = 15.sp)
                Text(app.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}
