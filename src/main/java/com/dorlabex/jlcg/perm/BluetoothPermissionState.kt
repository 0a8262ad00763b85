/*
 * Keeps the BLE permission grant in Compose state so readers recompose when it changes, and asks
 * the system for missing permissions through the supplied launcher.
 */
package com.dorlabex.jlcg.perm

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateOf

class BluetoothPermissionState(
    private val context: Context,
    private val launcher: ActivityResultLauncher<Array<String>>,
) {
    private val grantedState = mutableStateOf(context.hasBlePermissions())

    val granted: Boolean get() = grantedState.value

    fun requestIfNeeded() {
        // Re-checked first, so a grant made outside the app does not open a needless dialog.
        grantedState.value = context.hasBlePermissions()
        if (!granted) {
            launcher.launch(requiredBlePermissions())
        }
    }

    /**
     * Called after the dialog returns, so the grant is re-read from the system.
     */
    fun refresh() {
        grantedState.value = context.hasBlePermissions()
    }
}
