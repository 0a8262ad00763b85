/*
 * Picks the Bluetooth runtime permissions for the running Android version, checks that all are
 * granted, and links a remembered permission state to a multiple-permission request launcher. The
 * launcher callback is built before the state exists, so it reaches the state through a holder
 * that a SideEffect fills after composition. When the dialog returns, the callback calls refresh,
 * which reads the grants back from the system.
 */
package com.dorlabex.jlcg.perm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** BLE permissions required at runtime on the current API level. */
fun requiredBlePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12, scanning and connecting have their own permissions; older versions gate
        // BLE scanning behind fine location.
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

fun Context.hasBlePermissions(): Boolean =
    requiredBlePermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

/** Observable BLE permission state — re-read whenever the system grant dialog returns. */
@Composable
fun rememberBluetoothPermissionState(): BluetoothPermissionState {
    val context = LocalContext.current
    // Null until the first SideEffect runs, so a result that arrives earlier updates nothing.
    val holder = remember { mutableStateOf<BluetoothPermissionState?>(null) }
    // The launcher's per-permission result map is ignored; the real grant is re-read
    // via checkSelfPermission instead.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> holder.value?.refresh() }
    // Remembered once, so the first context and launcher are kept across recompositions.
    val state = remember { BluetoothPermissionState(context, launcher) }
    SideEffect { holder.value = state }
    return state
}
