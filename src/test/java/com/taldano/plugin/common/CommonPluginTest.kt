/*
 * Robolectric tests that drive each plugin method over the channel through Host and check what is
 * visible afterwards: started intents, files in the app cache dir, media scanner paths and
 * dialogs. JUnit makes a new instance for each test, so each test gets a fresh Host and plugin.
 * The helper images take their colour only from the column, so crops and watermarks can be checked
 * by sampling a few pixels.
 */
package com.taldano.plugin.common

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.ads.identifier.AdvertisingIdService
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class CommonPluginTest {
  private val host = Host()
  private val dir = host.app.cacheDir

  /**
   * Removes the intent it returns, so each call sees only starts made after the previous one.
   */
  private fun started() = shadowOf(host.app).nextStartedActivity

  private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, color: (Int) -> Int): String {
    val bitmap = Bitmap.createBitmap(IntArray(width * height) { color(it % width) }, width, height, Bitmap.Config.ARGB_8888)
    File(dir, name).outputStream().use { bitmap.compress(format, 100, it) }
    return "$dir/$name"
  }

  /**
   * Columns 0 to 19 are red and the rest blue, splitting a 40-wide image in half.
   */
  private fun halves(x: Int) = if (x < 20) Color.RED else Color.BLUE

  /**
   * left is always 0.0, and every crop overwrites the same crop.png.
   */
  private fun crop(source: String, top: Double, right: Double, bottom: Double) = host.call("cropImage", mapOf(
    "left" to 0.0, "top" to top, "right" to right, "bottom" to bottom, "sourcePath" to source, "targetPath" to "$dir/crop.png"))

  /**
   * Pixels are classed by their stronger channel, so JPEG colour noise does not change the answer.
   */
  private fun cropped(x: Int, y: Int) =
    BitmapFactory.decodeFile("$dir/crop.png").getPixel(x, y).let { if (Color.red(it) > Color.blue(it)) Color.RED else Color.BLUE }

  @Test
  fun getPackageInfoRepliesPackageName() {
    assertEquals(host.app.packageName, (host.call("getPackageInfo").getOrThrow() as Map<*, *>)["packageName"])
  }

  @Test
  fun getDeviceInfoRepliesSdkInt() {
    assertEquals(35, (host.call("getDeviceInfo").getOrThrow() as Map<*, *>)["androidSdkInt"])
  }

  @Test
  fun sendSmsOpensSmsApp() {
    host.call("sendSms", mapOf("phone" to "123", "message" to "hi"))
    val intent = started()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("smsto:123", intent.dataString)
    assertEquals("hi", intent.getStringExtra("sms_body"))
    // With no arguments, the intent data must be the bare sms: scheme.
    host.call("sendSms")
    assertEquals("sms:", started().dataString)
  }

  @Test
  fun gotoAppStoreOpensStorePage() {
    host.call("gotoAppStore", mapOf("applicationId" to "com.example"))
    val intent = started()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertTrue(intent.dataString!!.endsWith("id=com.example"))
  }

  @Test
  fun cropImageCropsAsDisplayed() {
    // Orientation 6 turns the image 90° clockwise for display, so the red left half of the 40×20
    // JPEG becomes the top half of a 20×40 picture.
    val jpeg = image("a.jpg", 40, 20, Bitmap.CompressFormat.JPEG, ::halves)
    ExifInterface(jpeg).run {
      setAttribute(ExifInterface.TAG_ORIENTATION, "6")
      saveAttributes()
    }
    // The top half of that displayed picture is a 20×20 square that is all red.
    assertEquals("$dir/crop.png", crop(jpeg, 0.0, 1.0, 0.5).getOrThrow())
    assertEquals(20, BitmapFactory.decodeFile("$dir/crop.png").height)
    assertEquals(Color.RED, cropped(10, 10))
    // PNG carries no orientation, so the fractions apply directly: 0.75 × 40 gives width 30, red
    // at column 5 and blue at column 25.
    crop(image("b.png", 40, 20, color = ::halves), 0.0, 0.75, 1.0)
    assertEquals(30, BitmapFactory.decodeFile("$dir/crop.png").width)
    assertEquals(listOf(Color.RED, Color.BLUE), listOf(cropped(5, 10), cropped(25, 10)))
    assertTrue(crop("$dir/none.jpg", 0.0, 1.0, 1.0).isFailure)
  }

  @Test
  fun rotateRectTurnsDisplayedRectBackToStored() {
    // Traced for 90°: the displayed rect (0, 0, 0.5, 0.25) becomes (top, 1 − right, bottom, 1 −
    // left) = (0, 0.5, 0.25, 1).
    for ((degrees, stored) in mapOf(90 to RectF(0f, .5f, .25f, 1f), 180 to RectF(.5f, .75f, 1f, 1f), 270 to RectF(.75f, 0f, 1f, .5f))) {
      val rect = RectF(0f, 0f, .5f, .25f)
      RectUtils.rotateRect(degrees, RectF(0f, 0f, 1f, 1f), rect)
      assertEquals(stored, rect)
    }
  }

  @Test
  fun addImageWatermarkDrawsAtLocation() {
    val args = mapOf(
      "srcPath" to image("src.png", 100, 50) { Color.WHITE },
      "watermarkPath" to image("mark.png", 10, 10) { Color.RED },
      "ratio" to 0.2, "location" to "bottomRight", "offset" to 5, "targetPath" to "$dir/out.png")
    assertEquals(0, host.call("addImageWatermark", args).getOrThrow())
    val out = BitmapFactory.decodeFile("$dir/out.png")
    for (x in 0 until 100) for (y in 0 until 50) {
      // A 20×20 mark set 5 px from the bottom-right of a 100×50 image covers columns 75 to 94 and
      // rows 25 to 44.
      assertEquals(if (x in 75..94 && y in 25..44) Color.RED else Color.WHITE, out.getPixel(x, y))
    }
    assertTrue(host.call("addImageWatermark", args + ("location" to "middle")).isFailure)
  }

  @Test
  fun saveAlbumCopiesIntoAlbum() {
    // The copy is byte for byte, so the bytes need not form a real image.
    val file = File(dir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    val saved = host.call("saveAlbum", mapOf("albumName" to "Trips", "filePath" to file.path)).getOrThrow() as String
    assertTrue(saved.endsWith("Pictures/Trips/photo.png"))
    assertArrayEquals(file.readBytes(), File(saved).readBytes())
    assertTrue(saved in ShadowMediaScannerConnection.getSavedPaths())
    // Without albumName the target is Pictures itself, and the missing source still makes the call
    // fail.
    assertTrue(host.call("saveAlbum", mapOf("filePath" to "$dir/none")).isFailure)
  }

  @Test
  fun getAdvertisingIdAsksPlayServices() {
    val service = AdvertisingIdService()
    shadowOf(host.app).setComponentNameAndServiceForBindService(null, service)
    assertEquals(service.id, host.call("getAdvertisingId").getOrThrow())
    // With no service registered for binding, the call must reply with an error rather than an ID.
    shadowOf(host.app).setComponentNameAndServiceForBindService(null, null)
    assertTrue(host.call("getAdvertisingId").isFailure)
  }

  @Test
  fun isGooglePlayServicesAvailableShowsDialogOnlyWhenMissing() {
    // Play services is not installed at first, so the check reports false and the dialog is shown;
    // reset clears it so the null check below sees only new dialogs.
    assertEquals(false, host.call("isGooglePlayServicesAvailable", mapOf("showDialog" to true)).getOrThrow())
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    ShadowDialog.reset()
    shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    assertEquals(true, host.call("isGooglePlayServicesAvailable", mapOf("showDialog" to true)).getOrThrow())
    assertNull(ShadowDialog.getLatestDialog())
  }
}
