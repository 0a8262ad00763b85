/*
 * Runs ContentRepository against a FakePortal that serves a per-test copy of stubs/portal/files,
 * and checks what each refresh shows and where details and manuals come from. A delivered bundle
 * and its ETag are stored under filesDir/content, and a 304 keeps the shown content. When the
 * portal is unreachable, content falls back to the disk copy, then to the bundled asset. Details
 * come from memory, then disk, then portal, then bundled, and loadDoc asks the portal only within
 * an hour. ContentRepository is a single object, so every test starts with a forced refresh.
 */
package com.dorlabex.jlcg.content

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorlabex.jlcg.stubs.portal.FakePortal
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var dir: File
    private lateinit var portal: FakePortal
    /**
     * This is the repository's on-disk cache: bundle.json, bundle.etag, detail-<model>.json and
     * doc-<id>.md.
     */
    private val cache get() = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "content")
    private val state get() = ContentRepository.state.value

    /** Portal gone: its port refuses connections. */
    private fun portalDown() {
        portal.stop()
        // Pointing the property back at the stopped portal's origin keeps requests aimed at a port
        // that now refuses connections.
        System.setProperty(FakePortal.PROPERTY, portal.origin)
    }

    /**
     * Every refresh here is forced. The back-to-back calls in one test each reach the portal, as
     * the 304 and fallback checks rely on.
     */
    private fun refresh() = runBlocking { ContentRepository.refresh(force = true) }

    @Before
    fun setUp() {
        // Tests edit and delete portal files, so each one works on a copy in a temporary folder
        // rather than on stubs/portal/files.
        dir = tmp.newFolder("portal").also { File("stubs/portal/files").copyRecursively(it) }
        portal = FakePortal.start(dir)
    }

    @After
    fun tearDown() {
        portal.stop()
        // This clears the property left set by portalDown so it cannot leak into the next test.
        System.clearProperty(FakePortal.PROPERTY)
    }

    @Test
    fun refreshStoresBundleAndEtagThen304KeepsContent() {
        refresh()
        assertEquals(ContentSource.REMOTE, state.source)
        assertEquals("n2", state.notices.first().id)
        assertEquals(File(dir, "content.json").readText(), File(cache, "bundle.json").readText())
        // The ETag is stored as the header value with its quotes.
        assertTrue(File(cache, "bundle.etag").readText().startsWith("\""))
        assertTrue(ContentRepository.remoteReachable.value)
        // 304: nothing is rewritten, the shown content stays.
        File(cache, "bundle.json").writeText("{}")
        refresh()
        assertEquals("{}", File(cache, "bundle.json").readText())
        assertEquals(ContentSource.REMOTE, state.source)
        assertEquals("n2", state.notices.first().id)
    }

    @Test
    fun notModifiedAfterRestartShowsTheDiskCopy() {
        refresh()
        // A new process: state holds the bundled asset again, while disk keeps bundle and ETag.
        val bundled = ContentRepository::class.java.getDeclaredMethod("loadBundled").apply { isAccessible = true }.invoke(ContentRepository)
        @Suppress("UNCHECKED_CAST")
        (ContentRepository::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(ContentRepository)
            as MutableStateFlow<DiscoverContent>).value = bundled as DiscoverContent
        assertEquals("n1", state.notices.first().id)
        // The disk ETag earns a 304, yet the state must switch to the portal's n2 notices, so the
        // 304 path has to load bundle.json from disk.
        refresh()
        assertEquals(ContentSource.REMOTE, state.source)
        assertEquals("n2", state.notices.first().id)
    }

    @Test
    fun failedRefreshFallsBackToCacheThenBundled() {
        refresh()
        portalDown()
        refresh()
        assertEquals(ContentSource.CACHE, state.source)
        assertTrue(state.message, state.message.startsWith("未能连接官网，显示本地缓存内容（"))
        assertFalse(ContentRepository.remoteReachable.value)
        // With the disk bundle gone, the next fallback is the bundled asset.
        File(cache, "bundle.json").delete()
        refresh()
        assertEquals(ContentSource.BUNDLED, state.source)
        assertTrue(state.message, state.message.startsWith("未能连接官网，显示 APP 内置内容（"))
        // The message is longer than its prefix with empty parentheses, so something is filled in
        // inside them.
        assertTrue(state.message, state.message.length > "未能连接官网，显示 APP 内置内容（）".length)
    }

    @Test
    fun detailComesFromMemoryThenDiskThenPortalThenBundled() = runBlocking {
        refresh() // a delivered bundle empties the memory cache
        // The portal's LX-7230 file is deleted before asking, so the tagline cannot come from the
        // portal.
        File(dir, "details/LX-7230.json").delete()
        assertEquals("72V 30A 固定电压", ContentRepository.detail("LX-7230")!!.brief.tagline)
        val onDisk = File(dir, "details/BX-4820.json").readText().replace("48V 20A，电压可在 APP 内调节", "磁盘详情")
        // BX-4820 is still on the portal, but an edited copy on disk wins.
        File(cache, "detail-BX-4820.json").writeText(onDisk)
        assertEquals("磁盘详情", ContentRepository.detail("BX-4820")!!.brief.tagline)
        // T-1 exists only on the portal; fetching it also writes detail-T-1.json.
        File(dir, "details/T-1.json").writeText("""{"model":"T-1","tagline":"门户详情"}""")
        assertEquals("门户详情", ContentRepository.detail("T-1")!!.brief.tagline)
        assertTrue(File(cache, "detail-T-1.json").readText().contains("门户详情"))
        portalDown()
        File(cache, "detail-T-1.json").delete()
        File(cache, "detail-BX-4820.json").delete()
        // With the portal down and both disk copies deleted, these answers can only come from the
        // in-memory copies made by the earlier calls.
        assertEquals("门户详情", ContentRepository.detail("T-1")!!.brief.tagline)
        assertEquals("磁盘详情", ContentRepository.detail("BX-4820")!!.brief.tagline)
        // An unknown model with no source gives null.
        assertEquals(null, ContentRepository.detail("NONE"))
    }

    @Test
    fun newBundleDropsDetailsCachedOnDisk() = runBlocking {
        refresh()
        assertEquals("72V 30A 固定电压", ContentRepository.detail("LX-7230")!!.brief.tagline)
        // The portal's LX-7230 detail changes, and the bundle gets an extra newline so the next
        // refresh delivers it as a new bundle rather than a 304.
        File(dir, "details/LX-7230.json").writeText("{\"model\":\"LX-7230\",\"tagline\":\"新版详情\"}")
        File(dir, "content.json").appendText("\n")
        refresh()
        // The new bundle drops the cached LX-7230 detail, so the changed portal copy is fetched.
        assertEquals("新版详情", ContentRepository.detail("LX-7230")!!.brief.tagline)
    }

    @Test
    fun loadDocPrefersRecentPortalThenDiskThenBundledAsset() = runBlocking {
        refresh()
        val manual = state.manuals.single()
        // The first load of the manual comes from the portal and is also kept on disk as
        // doc-user-manual.md.
        val online = ContentRepository.loadDoc(manual)
        assertTrue(online.fromPortal)
        assertTrue(online.text.contains("门户版"))
        // Past the one-hour window the portal is not asked, even though its copy changed.
        File(dir, "manuals/user-manual.md").writeText("新版")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        val disk = ContentRepository.loadDoc(manual)
        assertFalse(disk.fromPortal)
        // The disk copy is the earlier portal text, not "新版".
        assertEquals(online.text, disk.text)
        // With the disk copy removed, loadDoc falls back to the bundled manual asset.
        File(cache, "doc-user-manual.md").delete()
        val bundled = ContentRepository.loadDoc(manual)
        assertTrue(bundled.text.contains("## 安全须知") && !bundled.text.contains("门户版"))
        // An id with no source gives empty text, not an exception.
        assertEquals("", ContentRepository.loadDoc(ManualRef(id = "none")).text)
    }
}
