/*
 * Small building blocks shared by the content and tool screens: a white rounded card, a section
 * title, the header of a scrolling sub page, the app bar of the fault page, a search bar that
 * hands a tap to its caller, and the row of LED dots that shows one blink sequence.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.content.FaultLed
import com.dorlabex.jlcg.ui.theme.Brand
import com.dorlabex.jlcg.ui.theme.Design

/** 白底圆角卡片，内容按列排布。 */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Design.surface),
        border = BorderStroke(1.dp, Design.border),
        content = content,
    )
}

/** 分节标题。 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = Design.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 8.dp),
    )
}

/** 子页面页头：返回 + 标题，副标题为空时不显示。 */
@Composable
fun SubPageHeader(title: String, subtitle: String?, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Design.textPrimary,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(4.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = Design.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = Design.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/** 顶部栏：返回 + 居中标题。 */
@Composable
fun SubAppBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = Brand.ink,
            modifier = Modifier.clip(CircleShape).clickable(onClick = onBack).padding(6.dp),
        )
        Text(
            title,
            color = Brand.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f).padding(end = 36.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/** 搜索框外观，点击交给 [onSearch]。 */
@Composable
fun SearchBarV2(hint: String, onSearch: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.card)
            .clickable(onClick = onSearch).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = Brand.ink3, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(hint, color = Brand.ink3, fontSize = 13.sp)
    }
}

/** 指示灯序列：前 seq.size 个按红/绿着色，其余到 [slots] 个为熄灭灯。 */
@Composable
fun LedSequenceRow(seq: List<FaultLed>, slots: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until maxOf(slots, seq.size)) {
            val color = when (seq.getOrNull(i)) {
                FaultLed.RED -> Brand.ledRed
                FaultLed.GREEN -> Brand.ledGreen
                null -> Brand.ledOff
            }
            Spacer(Modifier.size(14.dp).clip(CircleShape).background(color))
        }
    }
}
