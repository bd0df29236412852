/*
 * Draws a watermark image onto a copy of a source image and writes the result to targetUri as PNG.
 * The watermark is scaled to a fraction of the source width, keeping its aspect ratio, and is
 * placed at one of five named spots inset by offset pixels. addWatermark never throws: any
 * failure, including an unknown location, comes back in WatermarkResult.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri

import kotlin.math.roundToInt

class ImageWatermarker(
  private val context: Context,
  private val srcUri: Uri,
  private val watermarkUri: Uri,
  private val ratio: Float,
  private val location: String,
  private val offset: Int,
  private val targetUri: Uri) {

  fun addWatermark(): WatermarkResult {
    try {
      // Canvas needs a mutable bitmap, so the decoded source is copied into a mutable ARGB_8888
      // one before drawing.
      val source = decode(srcUri).copy(Bitmap.Config.ARGB_8888, true)
      val watermark = decode(watermarkUri)
      // Example: a 100×50 source with ratio 0.2 gives width 20; a 10×10 watermark gives height 20
      // by integer division; offset 5 then gives right 75 and bottom 25.
      val width = (source.width * ratio).roundToInt()
      val height = width * watermark.height / watermark.width
      val right = source.width - width - offset
      val bottom = source.height - height - offset
      // offset insets only the named edges, and center ignores it.
      val (left, top) = when (location) {
        "topLeft" -> offset to offset
        "topRight" -> right to offset
        "bottomLeft" -> offset to bottom
        "bottomRight" -> right to bottom
        "center" -> (source.width - width) / 2 to (source.height - height) / 2
        else -> throw IllegalArgumentException("Unknown location: $location")
      }
      Canvas(source).drawBitmap(watermark, null, Rect(left, top, left + width, top + height), null)
      BitmapUtils.writeBitmapToUri(context, source, targetUri, Bitmap.CompressFormat.PNG, 100)
      return WatermarkResult()
    } catch (e: Exception) {
      return WatermarkResult(e)
    }
  }

  /**
   * A stream that does not decode gives null, and !! turns that into an exception reported as a
   * failed result.
   */
  private fun decode(uri: Uri) = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it)!! }

  class WatermarkResult {

    val success: Boolean

    val exception: Exception?

    constructor() {
      this.success = true
      this.exception = null
    }

    constructor(exception: Exception?) {
      this.success = false
      this.exception = exception
    }

  }

}
