/*
 * Renders a product catalog as a grouped list of models and a per-model detail page, both driven
 * by ContentRepository's shared state flow. The list groups the intro's briefs by series label and
 * passes the tapped model string to onOpen. The detail screen looks up the same string in the
 * intro for its header, then fetches a ProductDetail in an effect keyed on that model. Both
 * screens draw images through ModelThumbnail, which decodes a bundled asset first and swaps in a
 * remote cover once the repository reports the remote as reachable. Each detail section appears
 * only when its data is non-blank or non-empty.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.content.ContentRepository
import com.dorlabex.jlcg.content.ProductBrief
import com.dorlabex.jlcg.content.ProductDetail
import com.dorlabex.jlcg.content.ProductImages
import com.dorlabex.jlcg.content.displayItemsOf
import com.dorlabex.jlcg.ui.theme.Design

/**
 * Model thumbnail: the bundled image first, replaced by the remote cover when the remote is reachable.
 */
@Composable
fun ModelThumbnail(brief: ProductBrief, size: Dp, modifier: Modifier = Modifier, remoteMaxPx: Int = 720) {
    // Collected as state so that the remote effect below restarts whenever reachability flips, for
    // example from false to true once a connection appears.
    val remote by ContentRepository.remoteReachable.collectAsState()
    // Holds the decoded bitmap shown in the box; while it is null, the model code is drawn as text
    // instead.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // This effect is keyed only on the model, so it reruns when a different brief is shown. When
    // brief.image is null, the asset name is built from the model: "X1" becomes "x1.webp".
    LaunchedEffect(brief.model) {
        image = ProductImages.bundled(brief.image ?: "${brief.model.lowercase()}.webp")?.asImageBitmap()
    }
    // Also keyed on cover and reachability, so a new cover URL or a regained connection triggers a
    // fresh download. A null result from the remote call leaves the current bitmap untouched, so a
    // failed download never blanks an already loaded bundled image.
    LaunchedEffect(brief.model, brief.cover, remote) {
        if (remote) ProductImages.remote(brief.cover, remoteMaxPx)?.let { image = it.asImageBitmap() }
    }
    Box(
        modifier = modifier
            .size(size)
            .background(Design.inputBg, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Copied into a local so the delegated state can be smart-cast to non-null for Image.
        val bmp = image
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = brief.name.ifBlank { brief.model },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            // Text placeholder shown until either effect yields a bitmap, and kept if neither
            // does.
            Text(
                brief.model,
                color = Design.textTertiary,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Rebuilds the grouping on every recomposition from the latest repository state, so a change of
 * content source regroups the list without extra bookkeeping.
 */
@Composable
fun ProductListScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit
) {
    val state by ContentRepository.state.collectAsState()
    val intro = state.intro
    val models = intro.models
    // A linked map keeps series in the order they first appear in the models list. Blank labels
    // share one bucket: labels "A", "", "A" produce A with the first and third models, then "其它"
    // with the second.
    val groups: LinkedHashMap<String, MutableList<ProductBrief>> = linkedMapOf()
    for (m in models) {
        groups.getOrPut(m.seriesLabel.ifBlank { "其它" }) { mutableListOf() }.add(m)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // The subtitle combines the model count with the label of the state's current source.
        SubPageHeader(
            title = "产品选型",
            subtitle = "在售型号 ${models.size} 款 · ${state.source.label}",
            onBack = onBack
        )
        // With no models, a single placeholder card is shown, and the early return also skips the
        // bottom spacer.
        if (models.isEmpty()) {
            AppCard(content = ProductPlaceholderCards.noModels)
            return@Column
        }
        for ((seriesName, items) in groups) {
            SectionTitle(seriesName)
            for (m in items) {
                AppCard(
                    modifier = Modifier
                        .padding(bottom = 10.dp)
                        .clickable { onOpen(m.model) }
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A 56dp thumbnail with the default 720px cap for the remote fetch.
                        ModelThumbnail(m, 56.dp, Modifier.padding(end = 12.dp))
                        // Weight gives this column all width left over after the thumbnail and the
                        // chevron, which keeps the chevron pinned to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                m.name.ifBlank { m.model },
                                color = Design.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (m.tagline.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                // The tagline is capped at two lines so that long taglines keep
                                // list rows compact.
                                Text(m.tagline, color = Design.textSecondary, fontSize = 12.sp, lineHeight = 17.sp, maxLines = 2)
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // All chips are joined into one pill with " · " rather than drawn
                                // as separate chips.
                                if (m.chips.isNotEmpty()) {
                                    Text(
                                        m.chips.joinToString(" · "),
                                        color = Design.primaryDark,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier
                                            .background(Design.primaryBg, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 8.dp, vertical = 4.dp)
                                    )
                                }
                                if (m.application.isNotBlank()) {
                                    Text(
                                        m.application,
                                        color = Design.textSecondary,
                                        fontSize = 11.sp,
                                        modifier = Modifier
                                            .background(Design.grayContainer, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 8.dp, vertical = 4.dp)
                                    )
                                }
                            }
                        }
                        // Chevron drawn after the weighted column, so it takes only its own width.
                        Text("›", color = Design.textTertiary, fontSize = 18.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Model detail: card intro plus the spec parameters fetched from the repository.
 */
@Composable
fun ProductDetailScreen(
    model: String,
    onBack: () -> Unit
) {
    val state by ContentRepository.state.collectAsState()
    // Null when the model is not in the intro; the header then falls back to the raw model string
    // and shows no subtitle.
    val fromIntro = state.intro.models.find { it.model == model }
    // Fetch details right after navigating here; remember them with the model.
    var detail by remember(model) { mutableStateOf<ProductDetail?>(null) }
    // Keyed on model like detail, so switching models shows the spinner again instead of the
    // previous model's state.
    var loading by remember(model) { mutableStateOf(true) }
    // Clears the loading flag after the fetch returns; a null result ends in the "no detail" card
    // rather than the spinner.
    LaunchedEffect(model) {
        loading = true
        detail = ContentRepository.detail(model)
        loading = false
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // A missing entry or a blank name both fall back to the model string.
        val titleName = fromIntro?.name?.ifBlank { model } ?: model
        SubPageHeader(
            title = titleName,
            subtitle = fromIntro?.application,
            onBack = onBack
        )
        // The spinner shows only while the fetch is running and nothing has loaded yet.
        if (loading && detail == null) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.width(18.dp).height(18.dp), strokeWidth = 2.dp, color = Design.primary)
                Spacer(Modifier.width(10.dp))
                Text("加载规格参数…", color = Design.textSecondary, fontSize = 13.sp)
            }
        }
        // Local copy so the remaining sections can use detail as non-null.
        val d = detail
        if (d == null) {
            // While loading, only the spinner above and this spacer show. The return skips every
            // section below until a detail exists.
            if (!loading) AppCard(content = ProductPlaceholderCards.noDetail)
            Spacer(Modifier.height(32.dp))
            return@Column
        }

        // Product image: the local bundled asset first, then the remote cover.
        AppCard {
            // ModelThumbnail applies size(150.dp) after this chain, and the incoming constraints
            // win. The width is fixed to the card width minus 28dp, and the height is 170dp minus
            // 28dp of padding, which is 142dp.
            ModelThumbnail(
                brief = d.brief,
                size = 150.dp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(170.dp)
                    .padding(14.dp)
            )
        }
        Spacer(Modifier.height(4.dp))
        if (d.brief.tagline.isNotBlank()) {
            Text(d.brief.tagline, color = Design.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
        }

        // Key parameters from the brief's chips.
        if (d.brief.chips.isNotEmpty()) {
            SectionTitle("关键参数")
            AppCard {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // Each chip gets its own line, which differs from the list screen's single
                    // joined pill; a spacer also follows the last chip.
                    for (chip in d.brief.chips) {
                        Text(chip, color = Design.textSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
        if (d.brief.highlights.isNotEmpty()) {
            SectionTitle("核心亮点")
            AppCard {
                // spacedBy puts the 8dp gap only between highlight rows.
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (hl in d.brief.highlights) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text("· ", color = Design.primary, fontSize = 14.sp)
                            Text(hl, color = Design.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                        }
                    }
                }
            }
        }

        // Product features.
        if (d.features.isNotEmpty()) {
            SectionTitle("产品特性")
            for (f in d.features) {
                AppCard(modifier = Modifier.padding(bottom = 10.dp)) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(f.title, color = Design.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The metric, description and tags each add their own leading spacer only
                        // when present, so empty fields leave no gaps.
                        if (f.promoMetric.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(f.promoMetric, color = Design.primary, fontSize = 12.sp)
                        }
                        if (f.desc.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(f.desc, color = Design.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                        }
                        if (f.tags.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(f.tags.joinToString("  "), color = Design.textTertiary, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // Full specification parameters.
        if (d.specs.isNotEmpty()) {
            SectionTitle("规格参数")
            // The series comparison ignores case, so "BX" and "bx" both set the flag passed to
            // displayItemsOf.
            val isBx = d.brief.series.equals("bx", ignoreCase = true)
            for (g in d.specs) {
                val items = displayItemsOf(g, isBx)
                // Groups that yield no display items are skipped entirely, header included, so no
                // empty cards appear.
                if (items.isEmpty()) continue
                AppCard(modifier = Modifier.padding(bottom = 10.dp)) {
                    Column(modifier = Modifier.padding(vertical = 12.dp)) {
                        Text(
                            g.group,
                            color = Design.primaryDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        )
                        Spacer(Modifier.height(6.dp))
                        // A divider is drawn only before rows after the first, so it separates
                        // rows without framing the group.
                        items.forEachIndexed { idx, spec ->
                            if (idx > 0) HorizontalDivider(color = Design.border)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A fixed 104dp label column lines up the values across rows; the
                                // weighted value text takes the rest of the width and wraps.
                                Text(spec.label, color = Design.textSecondary, fontSize = 13.sp, modifier = Modifier.width(104.dp))
                                Text(spec.value, color = Design.textPrimary, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // The footer note is shown whenever a detail exists, whichever sections above were
        // present.
        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.ElectricBolt,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Design.textTertiary
            )
            Text(
                " 参数以产品铭牌与官网为准",
                color = Design.textTertiary,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(32.dp))
    }
}
