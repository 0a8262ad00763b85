/*
 * The charge-setting dialogs on their own: what confirm sends after the user changes the battery
 * type, types a power above the cap, or clears the current field and types a new value.
 */
package com.dorlabex.jlcg.ui.device

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorlabex.jlcg.registerComponentActivity
import com.dorlabex.jlcg.ui.screens.CurrentDialog
import com.dorlabex.jlcg.ui.screens.VoltageDialog
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDialogsTest {
    @OptIn(ExperimentalTestApi::class)
    private val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = registerComponentActivity(rule)

    /** The sheet scrolls: the node is scrolled into the window before the click. */
    private fun tap(text: String) {
        rule.onNode(hasText(text, substring = true)).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun voltagePresetFollowsBatteryTypeAndPowerStaysUnderCap() {
        var sent: Triple<String, Double, Int?>? = null
        rule.setContent { VoltageDialog(84.0, 20, null, true, 1000, 2000L, {}) { type, volt, power -> sent = Triple(type, volt, power) } }
        // 84.0 V opens on the NMC 20S preset; LFP has no 20S, so nothing is picked until a preset is.
        tap("磷酸铁锂")
        tap("确定")
        assertNull(sent)
        tap("22S")
        val power = rule.onNode(hasSetTextAction())
        power.performTextReplacement("3000")
        tap("确定")
        assertNull(sent)
        power.performTextReplacement("1500")
        tap("确定")
        assertEquals(Triple("lfp", 80.3, 1500), sent)
    }

    @Test
    fun currentFieldClearsAndTakesTypedDigits() {
        var sent: Double? = null
        rule.setContent { CurrentDialog(30.0, 30.0, {}) { sent = it } }
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput("15")
        tap("确定")
        assertEquals(15.0, sent)
    }
}
