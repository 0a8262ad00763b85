/*
 * The app's start: launches MainActivity under Robolectric with the portal and charger stand-ins in
 * place, grants the Bluetooth permissions as the user would, then performs the steps of the file
 * given with -Dsteps=FILE, one per line, printing what the screen shows after each.
 *   tap TEXT | input LABEL TEXT | pick FILE | wait MS | back | shot NAME
 * Run: mvn -q test -Dtest=AppRun -Dsteps=examples/tour.txt (not part of the plain test run).
 */
package com.dorlabex.jlcg

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorlabex.jlcg.stubs.charger.FakeCharger
import com.dorlabex.jlcg.stubs.portal.FakePortal
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppRun {
    // Effects run on the main thread, as in the app, not on the rule's test dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    private var toasts = 0
    private lateinit var activity: Activity

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("give the steps file with -Dsteps=FILE"))
        val app = ApplicationProvider.getApplicationContext<App>()
        // A phone has been up for a while: uptime-based timers (the content TTL) start from there.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        val portal = FakePortal.start()
        FakeCharger.install(app)
        shadowOf(app).grantPermissions(*com.dorlabex.jlcg.perm.requiredBlePermissions())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.pass(500, realStepMs = 50)
        report("start")
        for (line in steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (cmd, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            runCatching {
                when (cmd) {
                    "tap" -> tap(rest)
                    "input" -> {
                        val (label, text) = rest.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        val node = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
                        runCatching { node.performScrollTo() }
                        node.performTextReplacement(text)
                    }
                    "pick" -> pick(File(rest))
                    "wait" -> rule.pass(rest.toLong(), realStepMs = 50)
                    "back" -> activity.runOnUiThread { (activity as MainActivity).onBackPressedDispatcher.onBackPressed() }
                    "shot" -> shot(rest)
                    else -> error("unknown step")
                }
            }.onFailure { println("  ! $line: ${it.message?.lineSequence()?.first()}") }
            rule.pass(300, realStepMs = 50)
            report(line)
        }
        portal.stop()
    }


    /**
     * Clicks the clickable node showing exactly [text], else one containing it, else any node showing
     * it; while a dialog is open, its nodes come first. The node is scrolled into view before the click.
     */
    private fun tap(text: String) {
        val clickable = listOf(hasText(text) and hasClickAction(), hasText(text, substring = true) and hasClickAction())
        val matchers = clickable.map { it and hasAnyAncestor(isDialog()) } + clickable
        val matcher = matchers.firstOrNull { rule.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        val node = (if (matcher != null) rule.onAllNodes(matcher) else rule.onAllNodes(hasText(text), useUnmergedTree = true)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no file picker is open")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    }

    private fun shot(name: String) {
        val dir = File("target/screens").apply { mkdirs() }
        // The activity's window drawn on the main thread (the test's own); dialogs have windows of their own.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun report(step: String) {
        println("== $step")
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("  screen: " + texts.joinToString(" | "))
        fun pages(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { pages(view.getChildAt(it)) }
            else -> emptyList()
        }
        pages(activity.window.decorView).mapNotNull { shadowOf(it).lastLoadDataWithBaseURL?.data }.forEach {
            println("  page: " + it.substringAfter("<body").substringAfter(">").replace(Regex("<[^>]*>|\\s+"), " ").take(300).trim())
        }
        val app = shadowOf(ApplicationProvider.getApplicationContext<App>())
        while (true) {
            val started = app.nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: break
            println("  intent: $started")
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
