/*
 * Holds the arguments of a device dialog so they can be replayed later as a composable call. When
 * invoked, it passes every stored field to deviceDialogContent.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class DeviceDialogContentCall(val title: String, val subtitle: String?, val onDismiss: () -> Unit, val label: String?, val enabled: Boolean, val required: Boolean, val loading: Boolean, val onConfirm: () -> Unit, val body: @Composable ColumnScope.() -> Unit) : @Composable () -> Unit {
    /**
     * Stored fields go in declaration order, so this order must match deviceDialogContent's
     * parameter list.
     */
    @Composable
    override fun invoke() =
        deviceDialogContent(
            title,
            subtitle,
            onDismiss,
            label,
            enabled,
            required,
            loading,
            onConfirm,
            body)
}
