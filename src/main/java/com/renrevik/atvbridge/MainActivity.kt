/*
 * Hosts the bridge's single Compose screen and the shared widgets that other screens' pieces
 * reuse. onCreate initialises Bridge and then sets the content, and BridgeScreen collects
 * Bridge.state so that every new UiState redraws it. The screen switches between an Apple TV block
 * and a Roku block by mode. Start and Stop send intents to BridgeService, and a PIN dialog is
 * layered on top whenever the state asks for one. The user's choices all flow back as calls on
 * Bridge rather than local state, except draft text such as the Roku address and the PIN.
 */
package com.renrevik.atvbridge

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.obtara.protocol.discovery.AppleTvDevice

/**
 * The only activity shown here; it owns no state of its own and defers everything to Bridge and
 * BridgeScreen.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so Bridge has been initialised by the time BridgeScreen
        // first reads Bridge.state.
        Bridge.init(this)
        // Android 13+ needs the runtime permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            // Using Accent as the primary colour lets default Material parts such as TextButton
            // labels pick up the orange without per-call colours.
            MaterialTheme(colorScheme = darkColorScheme(primary = Accent)) {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
                    BridgeScreen()
                }
            }
        }
    }
}

/**
 * These are screen palette colours. All but Accent are private; Accent is public because
 * DeviceSection also styles its scan button with it.
 */
private val Bg = Color(0xFF101418)
val Accent = Color(0xFFFF8C1A)
private val Card = Color(0xFF1A2026)
private val Ok = Color(0xFF4CAF50)
private val Bad = Color(0xFFE05252)

@Composable
private fun BridgeScreen() {
    val context = LocalContext.current
    // collectAsState turns the flow into Compose state, so each emitted UiState recomposes the
    // parts of the screen that read it.
    val state by Bridge.state.collectAsState()
    val clipboard = LocalClipboardManager.current

    // Modifier order matters here. The background is applied before imePadding so it still fills
    // behind the keyboard area, and the padding comes after verticalScroll so it scrolls with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Bg)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("TV REMOTE BRIDGE", color = Accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("build ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Color.Gray, fontSize = 11.sp)

        // The error row appears only while state.error is non-null, and dismiss asks Bridge to
        // clear it.
        state.error?.let { msg ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(msg, color = Bad, modifier = Modifier.weight(1f))
                TextButton(onClick = { Bridge.clearError() }) { Text("dismiss") }
            }
        }

        Section("Device type") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModeButton("Apple TV", state.mode == DeviceMode.APPLE_TV) { Bridge.setMode(DeviceMode.APPLE_TV) }
                ModeButton("Roku", state.mode == DeviceMode.ROKU) { Bridge.setMode(DeviceMode.ROKU) }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                if (state.mode == DeviceMode.ROKU)
                    "Roku is controlled over the network - nothing to pair. The watch will send to 127.0.0.1:8080."
                else
                    "Pick the device type to control. Each device type has its own settings.",
                color = Color.Gray, fontSize = 11.sp,
            )
        }

        // Only APPLE_TV shows the Apple TV block; every other mode value falls through to the Roku
        // block.
        if (state.mode == DeviceMode.APPLE_TV) {
            Section("Apple TV") {
                // Status row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In this block the paired flag is labelled "credentials", whereas
                    // DeviceSection labels the same flag "paired".
                    StatusPill("credentials", state.paired)
                    Spacer(Modifier.width(6.dp))
                    StatusPill("connected", state.connected)
                    Spacer(Modifier.weight(1f))
                }

                // Reconnect and forget are offered only once paired is true. Both pass the
                // composition's context to Bridge.
                if (state.paired) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { Bridge.connectAppleTv(context) }) { Text("reconnect") }
                    TextButton(onClick = { Bridge.forgetAppleTv(context) }) { Text("forget this Apple TV", color = Bad) }
                }

                Spacer(Modifier.height(12.dp))
                Text("OR PICK A DEVICE", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the scan button in DeviceSection, this one stays enabled while
                    // scanning; only its label changes.
                    Button(
                        onClick = { Bridge.scan(context) },
                        colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(if (state.scanning) "scanning..." else "Rescan") }
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = { Bridge.clearDevices() }) { Text("clear") }
                }

                state.devices.forEach { d ->
                    DeviceRow(d, d.credentialKey == state.selected?.credentialKey) { Bridge.select(d) }
                }
                // The hint shows in the gap after a device is picked but before either paired or
                // connected turns true.
                if (state.selected != null && !state.connected && !state.paired) {
                    Text("connecting... if no PIN appears in 5 s, the Apple TV hit its failed-pairing cooldown.", color = Ok, fontSize = 11.sp)
                }
                // The empty-list hint is hidden during a scan so it does not sit next to the
                // "scanning..." label.
                if (state.devices.isEmpty() && !state.scanning)
                    Text("No device yet. Tap Rescan, then pick one.", color = Color.Gray, fontSize = 12.sp)

                Spacer(Modifier.height(12.dp))
                Text("bridge diagnostic", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // The diagnostic is read straight from Bridge during composition rather than from
                // UiState.
                Text(Bridge.lastPairingDiagnostic(), color = Color(0xFF8A6FBE), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                // This is port 8251, separate from the 8080 address shown in the watch section
                // below.
                Text("set homeIP: \"http://${state.localAddress}:8251\" in device_server.json", color = Color.Gray, fontSize = 11.sp)
            }
        } else {
            Section("Roku") {
                // Editable copy of the saved IP, reset whenever the saved value changes.
                val addrInput = remember(state.rokuIp) { mutableStateOf(state.rokuIp) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Roku counts as configured as soon as the saved IP is non-blank; no format
                    // check is made here.
                    StatusPill("configured", state.rokuIp.isNotBlank())
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Text("Roku IP address", color = Color.Gray, fontSize = 11.sp)
                OutlinedTextField(
                    value = addrInput.value,
                    onValueChange = { addrInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("192.168.x.x") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                Spacer(Modifier.height(8.dp))
                // Edits stay in addrInput until Save passes the raw text to Bridge.setRokuIp.
                Button(
                    onClick = { Bridge.setRokuIp(addrInput.value) },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("Save Roku IP") }
                Text("Accepts 192.168.4.61, host:port, or http://host[:port] — port defaults to 8060.", color = Color.Gray, fontSize = 11.sp)
            }
        }

        Section("Watch app address") {
            // Address the watch app should send its requests to.
            val urlExampleRoku = "http://127.0.0.1:8080/api/remote"
            // The LAN URL needs localAddress, so while it is blank a prompt to start the bridge is
            // shown instead of a broken URL.
            val urlExampleHome = if (state.localAddress.isNotBlank())
                "http://${state.localAddress}:8080/api/remote"
            else
                "start the bridge to see it"
            // Roku mode always shows the loopback URL; every other mode shows the LAN URL or its
            // fallback text.
            val shown = when (state.mode) {
                DeviceMode.ROKU -> urlExampleRoku
                else -> urlExampleHome
            }

            // The same shown string is what Copy puts on the clipboard, so the copy always matches
            // the text on screen, including the fallback.
            Text(shown, color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            if (state.mode != DeviceMode.ROKU) {
                Text("or http://127.0.0.1:8080/api/remote when the watch's phone is this phone", color = Color.Gray, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // startForegroundService requires the service to promote itself with
                // startForeground soon after it starts, or Android stops it.
                Button(
                    onClick = {
                        context.startForegroundService(Intent(context, BridgeService::class.java))
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                ) { Text("Start") }
                // Stop goes through startService with the STOP action instead of stopService, so
                // the request arrives in the service's onStartCommand.
                OutlinedButton(onClick = {
                    context.startService(Intent(context, BridgeService::class.java).setAction("com.renrevik.atvbridge.STOP"))
                }) { Text("Stop") }
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(shown)) }) { Text("Copy") }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                if (state.bridgeRunning) "bridge: running" else "bridge: stopped",
                color = if (state.bridgeRunning) Ok else Color.Gray, fontSize = 12.sp,
            )
        }

        Section("Recent requests") {
            // A LazyColumn inside a vertically scrolling Column needs a bounded height.
            // heightIn(max = 240.dp) supplies one and caps the log's area.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                // requestLog is read directly from Bridge, not through UiState.
                items(Bridge.requestLog) { line ->
                    Text(line, color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }

    // The dialog sits outside the scrolling column so it is not part of the scrolled content, and
    // it shows whenever state.pinPrompt is true; cancel clears pinPrompt and drops the pairing.
    if (state.pinPrompt) {
        PinDialog(onSubmit = { Bridge.submitPin(it) }, onCancel = { Bridge.cancelPin() })
    }
}

/**
 * The selected mode gets a filled accent button and the other gets an outlined one. Both call
 * onClick, so tapping the current mode still calls Bridge.setMode.
 */
@Composable fun ModeButton(label: String, selected: Boolean, onClick: () -> Unit) =
    if (selected)
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black)) { Text(label) }
    else
        OutlinedButton(onClick = onClick) { Text(label, color = Color.White) }

/**
 * Draws a rounded card with an uppercased accent title and an 8 dp gap above the content. The
 * content runs in ColumnScope, so callers can use weight inside it.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Card, RoundedCornerShape(10.dp)).padding(12.dp),
        content = {
            Text(title.uppercase(), color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            content()
        },
    )
}

/**
 * Renders the label followed by yes or no, for example "connected no" in grey or "paired yes" in
 * green.
 */
@Composable
fun StatusPill(label: String, active: Boolean) {
    Text(
        "$label ${if (active) "yes" else "no"}",
        modifier = Modifier.background(Color(0xFF232B33), RoundedCornerShape(20.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (active) Ok else Color.Gray, fontSize = 11.sp,
    )
}

/**
 * The second line shows host:port followed by rpmd, or nothing when rpmd is null. A selected row
 * shows an accent name and a "retry" button; other rows show "pair". Both buttons call the same
 * onClick.
 */
@Composable
fun DeviceRow(device: AppleTvDevice, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(device.name, color = if (selected) Accent else Color.White)
            Text("${device.host}:${device.port}  ${device.rpmd ?: ""}", color = Color.Gray, fontSize = 11.sp)
        }
        TextButton(onClick = onClick) { Text(if (selected) "retry" else "pair", color = Accent) }
    }
}

/**
 * The typed PIN lives only in this dialog and starts empty each time the dialog enters
 * composition. Tapping outside the dialog calls onCancel, the same as the cancel button.
 */
@Composable
private fun PinDialog(onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = { onSubmit(pin) }, enabled = pin.length >= 4) { Text("send") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("cancel") } },
        title = { Text("Enter the PIN") },
        text = {
            Column {
                Text("A 4-digit code appears on the Apple TV. If you don't see it: Settings → Remotes and Devices → Remote App and Devices.", fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // Input is cut to digits and then to four characters; for example "12a345" becomes
                // "1234". Send is enabled only once four digits are present.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(4) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            }
        },
    )
}
