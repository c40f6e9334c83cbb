package com.renrevik.atvbridge

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so Bridge is initialised before BridgeScreen first composes.
        Bridge.init(this)
        // Android 13+ needs the runtime permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asked on every creation, including after rotation; if already granted, no dialog
            // appears. Request code 1 is not read in this class.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent)) {
                // Black background paired with the dark scheme and Accent as primary.
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    BridgeScreen()
                }
            }
        }
    }
}
