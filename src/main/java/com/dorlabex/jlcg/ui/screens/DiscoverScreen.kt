/*
 * The discover tab, drawn from ContentRepository.state: a dark hero with the intro (the bundled
 * hero image when loadAssetBitmap finds it), four quick entries, the content source with its
 * message and a forced refresh, then series, notices, manuals and support texts. Each manual opens
 * Routes.docsRoute. While shown, the status bar uses light icons over the hero;
 * LightStatusBarIconsOnDispose restores dark icons when the screen leaves. Entering the tab asks
 * for an unforced refresh, which the repository's TTL may skip.
 */
package com.dorlabex.jlcg.ui.screens

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.dorlabex.jlcg.content.ContentRepository
import com.dorlabex.jlcg.content.SupportInfo
import com.dorlabex.jlcg.ui.nav.Routes
import com.dorlabex.jlcg.ui.theme.Brand
import com.dorlabex.jlcg.ui.theme.Design
import kotlinx.coroutines.launch

/** 发现页：品牌介绍、快捷入口、产品系列、公告、资料与售后。 */
@Composable
fun DiscoverScreen(navController: NavHostController) {
    // Both flows are collected here, so any change to the repository's content or refresh flag
    // recomposes the whole screen.
    val state by ContentRepository.state.collectAsState()
    val refreshing by ContentRepository.refreshing.collectAsState()
    // The scope belongs to this composition, so a refresh started by the button is cancelled if
    // the screen leaves before it finishes.
    val scope = rememberCoroutineScope()
    // Held outside the effect so recompositions keep the decoded bitmap; it stays null until a
    // load succeeds, and the gradient shows alone until then.
    var hero by remember { mutableStateOf<ImageBitmap?>(null) }
    // A missing or undecodable hero leaves the gradient alone.
    LaunchedEffect(state.heroImage) { hero = state.heroImage?.let { loadAssetBitmap(true, it) } }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ContentRepository.refresh() }

    // 深色 hero 上用浅色状态栏图标，离开时恢复深色图标
    val view = LocalView.current
    // Keyed on the view, so the status bar change runs once per view and is undone when the screen
    // is disposed or the view changes.
    DisposableEffect(view) {
        // When the context is not an Activity, window and controller are both null and the status
        // bar is left untouched.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightStatusBars = false
        // Must be the last expression, because DisposableEffect needs a DisposableEffectResult; a
        // null controller is passed through as is.
        LightStatusBarIconsOnDispose(controller)
    }

    val intro = state.intro
    // Read on every recomposition and captured by the manual entry's lambda, so that entry always
    // opens whatever manual currently comes first.
    val manual = state.manuals.firstOrNull()
    // Each quick entry is paired with its action; the manual entry opens the first manual and does
    // nothing when the content lists none.
    val entries: List<Pair<QuickEntryV2, () -> Unit>> = listOf(
        QuickEntryV2(Icons.Filled.Inventory2, Design.iconBgGreen, Design.primary, "产品选型") to
            { navController.navigate(Routes.PRODUCTS) },
        QuickEntryV2(Icons.Filled.ReportProblem, Design.iconBgRed, Design.accentRed, "故障自查") to
            { navController.navigate(Routes.FAULT) },
        QuickEntryV2(Icons.AutoMirrored.Filled.MenuBook, Design.iconBgBlue, Design.accentBlue, "使用说明") to
            { if (manual != null) navController.navigate(Routes.docsRoute(manual.id)) },
        // The device entry switches tabs the same way the bottom bar does.
        QuickEntryV2(Icons.Filled.Bluetooth, Design.iconBgOrange, Design.accentOrange, "连接设备") to {
            // Standard tab switch: back stack entries above the start destination are popped with
            // their state saved, launchSingleTop avoids stacking a second device screen, and
            // restoreState brings back that tab's saved state.
            navController.navigate(Routes.DEVICE) {
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
    )

    // The hero and every section scroll together as one column.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // ---- Hero ----
        Box(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Brand.dark, Brand.darkMid, Brand.darkEnd)))) {
            // Drawn before the text column, so the text sits on top. matchParentSize makes the
            // image take the Box size that the text sets instead of adding height, and Crop fills
            // that area.
            hero?.let {
                Image(it, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize())
            }
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
                // Pushes the text down by the status bar height, so the intro starts below the
                // status bar.
                Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
                Spacer(Modifier.height(20.dp))
                // The brand, slogan and description lines are skipped when blank, but the company
                // line is always drawn, even when empty.
                if (intro.brand.isNotBlank()) {
                    Text(intro.brand, color = Brand.green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Text(intro.company, color = Brand.onDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (intro.slogan.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(intro.slogan, color = Brand.onDark, fontSize = 15.sp)
                }
                if (intro.description.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(intro.description, color = Brand.onDarkMuted, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        }

        // Everything below the hero shares 16 dp padding.
        Column(Modifier.padding(16.dp)) {
            // ---- 快捷入口 ----
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry takes weight 1f, so the four entries split the row width equally,
                // with 8 dp gaps between them.
                for ((entry, onClick) in entries) {
                    Column(
                        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Icon sits on a 44 dp tile with 12 dp rounded corners, using that entry's
                        // background colour.
                        Box(Modifier.size(44.dp).background(entry.iconBg, RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center) {
                            Icon(entry.icon, contentDescription = null, tint = entry.iconTint)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(entry.title, color = Design.textPrimary, fontSize = 12.sp)
                    }
                }
            }

            // ---- 内容来源 ----
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The text column takes the remaining width, so the refresh button stays at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    // With a blank updatedAt, only the prefix and the source label appear;
                    // otherwise the update time follows after " · ".
                    Text("内容来源：${state.source.label}" +
                        (if (state.updatedAt.isNotBlank()) " · ${state.updatedAt}" else ""),
                        color = Design.textSecondary, fontSize = 12.sp)
                    if (state.message.isNotBlank()) {
                        Text(state.message, color = Design.textTertiary, fontSize = 11.sp)
                    }
                }
                // Disabled while a refresh is running, so repeated taps cannot start overlapping
                // refreshes; the label switches to the updating text at the same time.
                TextButton(enabled = !refreshing,
                    onClick = { scope.launch { ContentRepository.refreshContentRepository() } }) {
                    Text(if (refreshing) "更新中…" else "刷新")
                }
            }

            // ---- 产品系列 ----
            if (intro.series.isNotEmpty()) {
                SectionTitle("产品系列")
                for (s in intro.series) {
                    // Every series card opens the same products screen; the series does not travel
                    // with the navigation.
                    AppCard(Modifier.padding(bottom = 10.dp).clickable { navController.navigate(Routes.PRODUCTS) }) {
                        Column(Modifier.padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The label takes the free width, pushing the spec text to the
                                // right edge.
                                Text(s.label, color = Design.textPrimary, fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                Text(s.spec, color = Design.primary, fontSize = 12.sp)
                            }
                            if (s.desc.isNotBlank()) Text(s.desc, color = Design.textSecondary, fontSize = 12.sp)
                            if (s.tags.isNotEmpty()) {
                                // Tags are joined with " · ", so ["A", "B"] reads "A · B".
                                Text(s.tags.joinToString(" · "), color = Design.primaryDark, fontSize = 11.sp,
                                    modifier = Modifier.padding(top = 6.dp))
                            }
                        }
                    }
                }
            }

            // ---- 公告 ----
            if (state.notices.isNotEmpty()) {
                SectionTitle("公告")
                // All notices share one card, one row each, with publishedAt shown exactly as it
                // arrives.
                AppCard {
                    for (n in state.notices) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                            Text(n.title, color = Design.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Text(n.publishedAt, color = Design.textTertiary, fontSize = 11.sp)
                        }
                    }
                }
            }

            // ---- 资料 ----
            if (state.manuals.isNotEmpty()) {
                SectionTitle("资料")
                for (m in state.manuals) {
                    // Each manual card opens the docs route for its own id.
                    AppCard(Modifier.padding(bottom = 10.dp).clickable { navController.navigate(Routes.docsRoute(m.id)) }) {
                        Column(Modifier.padding(14.dp)) {
                            // When the title is blank, the manual's id is shown instead.
                            Text(m.title.ifBlank { m.id }, color = Design.textPrimary, fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold)
                            // A blank version becomes "" and is dropped by the filter. For
                            // example, subtitle "S", version "2" and a blank sizeText give "S ·
                            // v2".
                            val meta = listOf(m.subtitle, m.version.takeIf { it.isNotBlank() }?.let { "v$it" } ?: "", m.sizeText)
                                .filter { it.isNotBlank() }
                            if (meta.isNotEmpty()) {
                                Text(meta.joinToString(" · "), color = Design.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            // ---- 售后支持 ----
            SupportCard(state.support)
            // Bottom space after the last section, whether or not the support card was drawn.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 售后支持卡片（发现页与我的页共用）；没有非空字段时不显示。 */
@Composable
internal fun SupportCard(support: SupportInfo) {
    // Returning before SectionTitle means that with no lines, the whole support section, title
    // included, is missing. Lines follow a fixed order: phone, email, address, then hours.
    val lines = supportLines(support)
    if (lines.isEmpty()) return
    SectionTitle("售后支持")
    AppCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            lines.forEach { Text(it, color = Design.textSecondary, fontSize = 13.sp) }
        }
    }
}

/** 售后信息文案：只列出清理后非空的字段（电话、邮箱、地址、服务时间）。 */
internal fun supportLines(support: SupportInfo): List<String> = listOfNotNull(
    support.phoneText?.let { "电话：$it" },
    support.emailText?.let { "邮箱：$it" },
    support.addressText?.let { "地址：$it" },
    support.hoursText?.let { "服务时间：$it" },
)
