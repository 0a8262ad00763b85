/*
 * Zero-argument callback that captures a confirm handler, three values and a state holder, and
 * forwards all five to deviceDialogAction.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.MutableState

class DeviceDialogsLambda6(val onConfirm: (Double?, Boolean, Int?) -> Unit, val value: Double?, val checked: Boolean, val index: Int?, val state: MutableState<*>) : Function0<Unit> {
  override fun invoke(): Unit =
    deviceDialogAction(
      onConfirm,
      value,
      checked,
      index,
      state)
}
