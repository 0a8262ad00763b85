/*
 * When the effect is disposed, sets the status bar back to its light appearance, meaning dark
 * icons; a null controller skips this.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class LightStatusBarIconsOnDispose(private val controller: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        controller?.isAppearanceLightStatusBars = true
    }
}
