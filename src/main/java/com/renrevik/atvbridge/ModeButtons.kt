/*
 * Draws the two device-type buttons side by side, marking the current mode from the passed UiState
 * holder and asking Bridge to switch mode on click.
 */
package com.renrevik.atvbridge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ModeButtons(st: State<UiState>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // remember without keys keeps each lambda for this composable's lifetime, which works
        // because the lambdas capture no changing values.
        ModeButton("Apple TV", st.value.mode == DeviceMode.APPLE_TV, remember { { Bridge.setMode(DeviceMode.APPLE_TV) } })
        ModeButton("Roku", st.value.mode == DeviceMode.ROKU, remember { { Bridge.setMode(DeviceMode.ROKU) } })
    }
}
