/*
 * Draws the Apple TV device block as a ColumnScope extension: a status row with paired and
 * connected pills and the current target, a scan button, and one DeviceRow per discovered device.
 * Every value is read from the UiState holder passed in, and clicks go to Bridge.scan and
 * Bridge.select.
 */
package com.renrevik.atvbridge

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.DeviceSection(ctx: Context, st: State<UiState>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusPill("paired", st.value.paired)
        Spacer(Modifier.width(8.dp))
        StatusPill("connected", st.value.connected)
        // The weighted spacer takes all spare width, so the target name sits at the right edge of
        // the row.
        Spacer(Modifier.weight(1f))
        if (st.value.target.isNotBlank()) {
            Text(st.value.target, color = Color.White)
        }
    }
    Spacer(Modifier.height(8.dp))
    // The button is disabled while either scanning or busy is true. remember(ctx) keeps the same
    // onClick lambda across recompositions until ctx changes.
    Button(
        onClick = remember(ctx) { { Bridge.scan(ctx) } },
        enabled = !st.value.scanning && !st.value.busy,
        colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
    ) {
        ScanButtonLabel(st)
    }
    if (st.value.devices.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        // A row is highlighted when its credentialKey equals the selected device's key, so
        // matching does not depend on object identity.
        st.value.devices.forEach { d ->
            DeviceRow(d, d.credentialKey == st.value.selected?.credentialKey, remember(d) { { Bridge.select(d) } })
        }
    }
}
