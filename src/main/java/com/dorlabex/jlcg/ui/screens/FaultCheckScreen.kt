/*
 * Draws a scrolling fault-lookup screen from the current content snapshot in ContentRepository's
 * state. It shows one card per fault entry, with the entry's LED sequence, its name and an
 * optional remedy. Because the state is collected as Compose state, each new emission recomposes
 * the screen and rebuilds the cards from the new fault list.
 */
package com.dorlabex.jlcg.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.content.ContentRepository
import com.dorlabex.jlcg.content.FaultCatalog
import com.dorlabex.jlcg.ui.theme.Brand

@Composable
fun FaultCheckScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // collectAsState keeps this subscription for as long as the composable stays in composition,
    // and reading content here ties recomposition to each new value.
    val content by ContentRepository.state.collectAsState()
    val faultList = content.faultList
    Column(Modifier.fillMaxSize().background(Brand.mist)) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        SubAppBar("故障自查", onBack)
        // Only this inner column scrolls, so the status-bar spacer and the app bar above it stay
        // fixed while the intro text, search bar and cards move.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("对照充电器外壳指示灯的红绿闪烁顺序（每次闪烁间隔约 1 秒），找到匹配项：",
            fontSize = 12.5.sp, color = Brand.ink2, lineHeight = 20.sp,
            modifier = Modifier.padding(start = 18.dp, top = 4.dp, end = 18.dp, bottom = 12.dp))
        SearchBarV2(
            hint = "按现象搜索，如「不充电」「过热」",
            onSearch = {
                Toast.makeText(context, "搜索功能开发中，敬请期待", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 12.dp))
        // A plain loop composes every entry at once rather than lazily; with an empty list, only
        // the intro text and the search bar appear.
        for (f in faultList) {
            // Modifier order shapes the card: the first padding sits outside the clip and
            // background as the gap between cards, and the last padding insets the content inside
            // the border.
            Column(
                Modifier.padding(horizontal = 18.dp).padding(bottom = 10.dp)
                    .fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Brand.card).border(1.dp, Brand.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 15.dp, vertical = 13.dp)
            ) {
                LedSequenceRow(f.seq, FaultCatalog.SEQUENCE_LENGTH)
                Spacer(Modifier.height(8.dp))
                Text(f.name, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = Brand.ink)
                // When fix is empty or only whitespace, both the remedy box and its spacer are
                // left out, so the card ends at the name.
                if (f.fix.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
                            .background(Brand.greenSoft).padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("处理：" + f.fix, fontSize = 11.5.sp, color = Brand.greenDark, lineHeight = 18.sp)
                    }
                }
            }
        }
            // This spacer sits inside the scrolling column, so it adds room after the last card.
            Spacer(Modifier.height(20.dp))
        }
    }
}
