/*
 * Starts the app's Compose UI: the activity turns on edge-to-edge drawing, then sets its whole
 * content to AppRoot, wrapped in JlcgTheme.
 */
package com.dorlabex.jlcg

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dorlabex.jlcg.ui.nav.AppRoot
import com.dorlabex.jlcg.ui.theme.JlcgTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            JlcgTheme {
                AppRoot()
            }
        }
    }
}
