/*
 * Chooses the scan button's text from the scanning flag in the passed UiState holder.
 */
package com.renrevik.atvbridge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.ScanButtonLabel(st: State<UiState>) {
    Text(if (st.value.scanning) "Scanning…" else "Scan for Apple TVs")
}
