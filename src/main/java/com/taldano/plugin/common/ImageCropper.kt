/*
 * Crops an image file to a rectangle, turns the result to match the image's EXIF orientation, and
 * either hands back the bitmap or writes it to an output Uri. Every outcome, including any
 * exception, comes back as a CropResult rather than being thrown, and CommonPlugin tells success
 * from failure by whether uri is set.
 */
package com.taldano.plugin.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

class ImageCropper(
  private val context: Context,
  private val uri: Uri,
  private val fittedCropRect: RectF,
  private val outputUri: Uri?,
  private val compressFormat: Bitmap.CompressFormat,
  private val quality: Int) {

  fun crop(): CropResult {
    try {
      // Only the bounds are read here; outWidth and outHeight are later given to cropBitmap as the
      // full image size.
      val options = BitmapUtils.decodeBoundsOptions(context.contentResolver, uri)
      // Read the EXIF rotation and rotate the normalized crop rect to match it
      val degrees = context.contentResolver.openInputStream(uri).use { s ->
        ExifInterface(s!!).rotationDegrees.also {
          // The also block returns the angle, so degrees holds the EXIF rotation, while the rect
          // call runs only for its effect on fittedCropRect before cropping.
          RectUtils.rotateRect(it, RectF(0f, 0f, 1f, 1f), fittedCropRect)
        }
      }
      var resultBitmap = BitmapUtils.cropBitmap(context, uri, fittedCropRect, options.outWidth, options.outHeight)
      // EXIF gives 0, 90, 180 or 270; 0 skips the extra copy, while 90 rotates the cropped bitmap
      // a quarter turn.
      if (degrees % 360 != 0) {
        val matrix = Matrix().apply { setRotate(degrees.toFloat()) }
        // The sample size from decoding is kept, so callers can still scale back to the original
        // resolution.
        resultBitmap = BitmapUtils.SampledBitmap(
          Bitmap.createBitmap(
            resultBitmap.bitmap,
            0,
            0,
            resultBitmap.bitmap.width,
            resultBitmap.bitmap.height,
            matrix,
            false),
          resultBitmap.sampleSize)
      }
      if (outputUri == null) {
        return CropResult(resultBitmap.bitmap, resultBitmap.sampleSize)
      } else {
        BitmapUtils.writeBitmapToUri(
          context,
          resultBitmap.bitmap,
          outputUri,
          compressFormat,
          quality)
        // The bitmap is freed after writing because this result carries only the Uri.
        resultBitmap.bitmap.recycle()
        return CropResult(outputUri, resultBitmap.sampleSize)
      }
    } catch (e: Exception) {
      // savedToFile records whether a file output was requested, even though nothing was written.
      return CropResult(e, outputUri != null)
    }
  }

  /**
   * Each constructor sets exactly one of bitmap, uri or exception; a failure always reports a
   * sampleSize of 1.
   */
  class CropResult {

    val uri: Uri?

    private val bitmap: Bitmap?

    private val savedToFile: Boolean

    val exception: Exception?

    private val sampleSize: Int

    constructor(bitmap: Bitmap?, sampleSize: Int) {
      this.uri = null
      this.bitmap = bitmap
      this.savedToFile = false
      this.exception = null
      this.sampleSize = sampleSize
    }

    constructor(uri: Uri?, sampleSize: Int) {
      this.uri = uri
      this.bitmap = null
      this.savedToFile = true
      this.exception = null
      this.sampleSize = sampleSize
    }

    constructor(exception: Exception?, savedToFile: Boolean) {
      this.uri = null
      this.bitmap = null
      this.savedToFile = savedToFile
      this.exception = exception
      this.sampleSize = 1
    }

  }

}
