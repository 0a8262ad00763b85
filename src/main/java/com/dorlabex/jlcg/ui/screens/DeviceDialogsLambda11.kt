/*
 * Holds the eleven arguments of a device dialog so they can be replayed later as a two-argument
 * composable call. When invoked with a composer and change value, it passes every stored field,
 * then those two values, to deviceDialogContent.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class DeviceDialogsLambda11(val title: String, val subtitle: String?, val onDismiss: () -> Unit, val label: String?, val enabled: Boolean, val required: Boolean, val loading: Boolean, val onConfirm: () -> Unit, val body: @Composable ColumnScope.() -> Unit, val changedFlags: Int, val defaultFlags: Int) : Function2<Composer?, Int?, Unit> {
    /**
     * Stored fields go in declaration order, with composer and changed last, so this order must
     * match deviceDialogContent's parameter list.
     */
    override fun invoke(composer: Composer?, changed: Int?): Unit =
        deviceDialogContent(
            title,
            subtitle,
            onDismiss,
            label,
            enabled,
            required,
            loading,
            onConfirm,
            body,
            changedFlags,
            defaultFlags,
            composer,
            changed)
}
