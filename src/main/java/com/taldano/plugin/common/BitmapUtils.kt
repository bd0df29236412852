/*
 * Reads and writes images through the context's ContentResolver. Each helper opens its own stream
 * and closes it with use, so the caller never owns a stream.
 */
package com.taldano.plugin.common

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri

object BitmapUtils {

  class SampledBitmap(val bitmap: Bitmap, val sampleSize: Int)

  /**
   * Only outWidth and outHeight are filled and no pixels are decoded, which gives cropBitmap the
   * width and height it needs.
   */
  fun decodeBoundsOptions(resolver: ContentResolver, uri: Uri): BitmapFactory.Options {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    return options
  }

  /** Decodes the region that rect names in fractions of width and height, at full size. */
  fun cropBitmap(context: Context, uri: Uri, rect: RectF, width: Int, height: Int): SampledBitmap {
    // Fractions are scaled and rounded per side, e.g. (0, 0, 0.75, 1) on a 40×20 image gives
    // Rect(0, 0, 30, 20).
    val region = Rect().also { RectF(rect.left * width, rect.top * height, rect.right * width, rect.bottom * height).round(it) }
    val decoder = context.contentResolver.openInputStream(uri).use { BitmapRegionDecoder.newInstance(it!!)!! }
    try {
      // sampleSize is fixed at 1 because the region is decoded at full size; the decoder is
      // recycled even if decoding throws.
      return SampledBitmap(decoder.decodeRegion(region, null), 1)
    } finally {
      decoder.recycle()
    }
  }

  fun writeBitmapToUri(
    context: Context,
    bitmap: Bitmap,
    uri: Uri,
    compressFormat: Bitmap.CompressFormat,
    quality: Int) {
    // For PNG the quality argument does not change the output, since PNG is lossless.
    context.contentResolver.openOutputStream(uri).use { bitmap.compress(compressFormat, quality, it!!) }
  }
}
