/*
 * Zero-argument callback that captures a confirm handler, three values and a state holder, and
 * forwards all five to deviceDialogAction.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState

class DeviceDialogConfirmCall(val onConfirm: (Double?, Boolean, Int?) -> Unit, val value: Double?, val checked: Boolean, val index: Int?, val state: MutableState<*>) : () -> Unit {
  override fun invoke() =
    deviceDialogAction(
      onConfirm,
      value,
      checked,
      index,
      state)
}
