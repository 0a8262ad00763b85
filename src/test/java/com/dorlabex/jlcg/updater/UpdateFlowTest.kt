/*
 * The in-app update (job 14) against the portal stand-in: the check at app start shows
 * UpdateDialog for a newer version and nothing otherwise, a min version above the installed one
 * makes the update mandatory, and the download reports progress and ends in the install intent.
 */
package com.dorlabex.jlcg.updater

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.dorlabex.jlcg.App
import com.dorlabex.jlcg.MainActivity
import com.dorlabex.jlcg.stubs.portal.FakePortal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test serves a manifest and an APK from a TemporaryFolder through FakePortal. The manifest
 * sits at api/v1/app/update, and its apkUrl points to /apk/jlcg.apk.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule val folder = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * The APK is 40,000 bytes of (index × 31) cut to a byte, so the downloaded file can be
     * compared byte for byte.
     */
    private val apk = ByteArray(40_000) { (it * 31).toByte() }
    private lateinit var portal: FakePortal

    /**
     * The portal is started before each test and stopped after it; TemporaryFolder then deletes
     * the files.
     */
    @Before fun startPortal() { portal = FakePortal.start(folder.root) }
    @After fun stopPortal() = portal.stop()

    /** Puts the update manifest (installed versionCode is 1) and the APK on the stand-in. */
    private fun publish(versionCode: Int, minVersionCode: Int = 0) {
        File(folder.root, "apk").mkdirs()
        File(folder.root, "apk/jlcg.apk").writeBytes(apk)
        File(folder.root, "api/v1/app").mkdirs()
        // versionName is built as 1.<code>.0, so version code 2 shows as 1.2.0 and 3 as 1.3.0.
        // forceUpdate is false, so only minVersionCode can make an update mandatory.
        File(folder.root, "api/v1/app/update").writeText(
            """{"versionCode":$versionCode,"versionName":"1.$versionCode.0","minVersionCode":$minVersionCode,""" +
                """"forceUpdate":false,"changelog":"修复若干问题","apkUrl":"/apk/jlcg.apk"}"""
        )
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * nextStartedActivity removes the intent it returns, so successive calls yield successive
     * started intents, or null once none are left.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun newerVersionShowsDialogAndUpdateEndsInInstall() {
        publish(versionCode = 2)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { shows("发现新版本 1.2.0") }
        rule.onNodeWithText("建议在 Wi-Fi 环境下更新").assertExists()
        rule.onNodeWithText("取消").assertExists()

        // Without the install permission the tap opens its settings page and downloads nothing.
        rule.onNodeWithText("立即更新").performClick()
        // The package manager does not yet allow package installs, so the tap starts the
        // unknown-sources settings page and the dialog stays up.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted()?.action)
        assertTrue(shows("发现新版本"))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("立即更新").performClick()
        var install: Intent? = null
        // The download's callbacks are posted to the main looper, which the wait has to run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); install = nextStarted(); install != null }
        // The install intent views the APK MIME type with a read grant on a content URI from the
        // app's fileprovider authority. Its path /update/jlcg-2.apk matches the cache file named
        // after version code 2.
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("${app.packageName}.fileprovider", install!!.data!!.authority)
        assertEquals("/update/jlcg-2.apk", install!!.data!!.path)
        assertArrayEquals(apk, File(app.cacheDir, "update/jlcg-2.apk").readBytes())
        assertTrue(!shows("发现新版本"))
    }

    @Test
    fun minVersionAboveInstalledMakesUpdateMandatory() {
        // The installed version 1 is below minVersionCode 2, so the dialog has no cancel button,
        // and back does not dismiss it.
        publish(versionCode = 3, minVersionCode = 2)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { shows("发现新版本 1.3.0") }
        rule.onNodeWithText("本次为必要更新，请升级后继续使用").assertExists()
        rule.onNodeWithText("取消").assertDoesNotExist()
        // pressBackUnconditionally does not throw even if back would leave the app, so the
        // dialog's reaction can be checked afterwards.
        Espresso.pressBackUnconditionally()
        rule.waitForIdle()
        assertTrue(shows("发现新版本 1.3.0"))
    }

    @Test
    fun downloadReportsProgressThenGivesTheFile() {
        publish(versionCode = 2)
        // checkUpdate returns a Result, and version 2 yields Available. Its info drives
        // downloadApk directly, without the dialog.
        val info = (runBlocking { checkUpdate(app) }.getOrThrow() as UpdateUiState.Available).info
        val progress = mutableListOf<Int>()
        var result: Pair<File?, String?>? = null
        downloadApk(app, info, { progress += it }) { file, err -> result = file to err }
        // The download's callbacks arrive on the main looper, so the loop idles it until the
        // completion callback has set the result.
        while (result == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // Progress must be reported more than once, never decrease and end at 100.
        assertTrue(progress.size > 1 && progress == progress.sorted() && progress.last() == 100)
        assertNull(result!!.second)
        assertArrayEquals(apk, result!!.first!!.readBytes())

        // A missing APK ends in an error and leaves no file behind.
        File(folder.root, "apk/jlcg.apk").delete()
        result = null
        downloadApk(app, info, {}) { file, err -> result = file to err }
        while (result == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // With the APK deleted, the server answers 404, so the callback gets no file and the text
        // HTTP 404.
        assertEquals(null to "HTTP 404", result)
        assertTrue(!File(app.cacheDir, "update/jlcg-2.apk").exists())
    }

    @Test
    fun noNewerVersionShowsNothing() {
        publish(versionCode = 1)
        ActivityScenario.launch(MainActivity::class.java)
        // Nothing is expected to appear, so there is no text to wait for. Two seconds of idling
        // give the start-up check time to finish before its absence is asserted.
        val until = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < until) { Thread.sleep(50); rule.waitForIdle() }
        assertTrue(!shows("发现新版本"))
        // Version code 1 equals the installed one, so checkUpdate reports Idle rather than
        // Available.
        assertEquals(UpdateUiState.Idle, runBlocking { checkUpdate(app) }.getOrThrow())
    }
}
