/*
 * Reads images from APK assets or from PortalApi, downsamples them through one shared decode step
 * and memoizes the bitmaps by file name or URL; failures are not cached, so they are retried on
 * the next call.
 */
package com.dorlabex.jlcg.content

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dorlabex.jlcg.App

/**
 * Loads product photos both ways:
 *  - bundled:   decoded from APK assets
 *  - on-demand: fetched from the portal
 *
 * Both are cached in memory as decoded [Bitmap]s.
 */
object ProductImages {

    private val context get() = App.instance.applicationContext

    /**
     * Shared by bundled and bundledImage, keyed only by the file name.
     */
    private val bundledCache = HashMap<String, Bitmap>()
    private val remoteCache = HashMap<String, Bitmap>()

    /** A bundled product cover from `assets/img/products/<file>`. */
    fun bundled(file: String?): Bitmap? {
        if (file.isNullOrBlank()) return null
        bundledCache[file]?.let { return it }
        val bytes = runCatching {
            context.assets.open("img/products/$file").use { it.readBytes() }
        }.getOrNull() ?: return null
        return decode(bytes)?.also { bundledCache[file] = it }
    }

    /** A bundled non-product image from `assets/img/<file>`. */
    fun bundledImage(file: String?): Bitmap? {
        if (file.isNullOrBlank()) return null
        bundledCache[file]?.let { return it }
        val bytes = runCatching {
            context.assets.open("img/$file").use { it.readBytes() }
        }.getOrNull() ?: return null
        return decode(bytes)?.also { bundledCache[file] = it }
    }

    /** A remote image fetched from the portal. */
    suspend fun remote(url: String?, maxPx: Int = 720): Bitmap? {
        if (url.isNullOrBlank()) return null
        remoteCache[url]?.let { return it }
        // Relative URLs are resolved by PortalApi.absoluteUrl before fetching; the cache key stays
        // the url as passed.
        val bytes = PortalApi.fetchDoc(PortalApi.absoluteUrl(url)).getOrNull() ?: return null
        return decode(bytes, maxPx)?.also { remoteCache[url] = it }
    }

    private fun decode(bytes: ByteArray, maxPx: Int = 720): Bitmap? {
        // First pass reads only the dimensions; a width of zero or less means the bytes are not a
        // decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeOf(bounds.outWidth, bounds.outHeight, maxPx)
        }
        return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }.getOrNull()
    }

    /**
     * Returns a power-of-two factor: for 3000x2000 and maxPx 720, the halved widths 1500 and 750
     * stay at or above 720, so the size stops at 4 and the image decodes to 750x500.
     */
    private fun sampleSizeOf(w: Int, h: Int, maxPx: Int): Int {
        var size = 1
        // Keep doubling until both halved dimensions fall below maxPx.
        while (w / (size * 2) >= maxPx || h / (size * 2) >= maxPx) size *= 2
        return size.coerceAtLeast(1)
    }
}
