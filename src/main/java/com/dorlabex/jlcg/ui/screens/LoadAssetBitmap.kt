/*
 * Loads a bundled product image as an ImageBitmap, using the banner loader when isBanner is true;
 * a null result passes through.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dorlabex.jlcg.content.ProductImages

internal suspend fun loadAssetBitmap(isBanner: Boolean, file: String): ImageBitmap? = (if (isBanner) ProductImages.bundledImage(file) else ProductImages.bundled(file))?.asImageBitmap()
