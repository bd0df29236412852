/*
 * Exposes Android services to Flutter over one method channel: app and device details, the
 * advertising ID, SMS and Play Store intents, Play services status, and image crop, watermark and
 * album save. Registration in onAttachedToEngine stores the application context, which every
 * handler needs, so no call can be served before it. Slow work (advertising ID, cropping,
 * watermarking, album saving) runs in GlobalScope coroutines, and the result is posted back
 * through mainHandler. Only the Play services dialog needs the activity, which the ActivityAware
 * callbacks set and clear.
 */
package com.taldano.plugin.common

import advertising.AdvertisingIdLoader

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.WebSettings

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Flutter bridge. Each method-channel call is dispatched by name in onMethodCall, and every
 * handler answers through the Result it is handed, on the main thread.
 */
class CommonPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * The application context, not an activity, which is why started activities need
   * FLAG_ACTIVITY_NEW_TASK.
   */
  private lateinit var context: Context

  /**
   * Null whenever no activity is attached; only the Play services dialog reads it.
   */
  private var activity: Activity? = null

  /**
   * Background coroutines reply through this handler so that every Result call happens on the main
   * looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  companion object {
    // The Dart side must create its MethodChannel with this exact name, or its calls never reach
    // this handler.
    private val channelName = "com.taldano.plugin/common"
    // Passed to the Play services error dialog, which reports back to the activity with this code.
    private val requestCode = 1000
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    MethodChannel(binding.binaryMessenger, channelName).setMethodCallHandler(this)
  }

  private fun getAdvertisingId(result: Result) {
    // The lookup runs on the IO dispatcher, off the caller's thread, and the reply is posted back
    // on the main thread.
    GlobalScope.launch(Dispatchers.IO) {
      try {
        // Any failure inside load is caught below and sent as an error whose code is the
        // exception's simple class name.
        val id = AdvertisingIdLoader.load(context).id
        mainHandler.post {
          result.success(id)
        }
      } catch (e: Exception) {
        mainHandler.post { result.error(e::class.java.simpleName, e.message, null) }
      }
    }
  }

  /**
   * With phone "123" the URI is "smsto:123"; with no phone it is a bare "sms:", which opens the
   * composer without a recipient.
   */
  private fun sendSms(call: MethodCall, result: Result) {
    val phone = call.argument<String>("phone")
    val message = call.argument<String>("message")
    try {
      val intent = Intent(Intent.ACTION_VIEW)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      intent.data = Uri.parse(phone?.let { "smsto:$it" } ?: "sms:")
      intent.putExtra("sms_body", message)
      // Failures such as no app able to handle the intent are returned as an error instead of
      // being thrown to the caller.
      context.startActivity(intent)
      result.success(null)
    } catch (e: Exception) {
      result.error(e::class.java.simpleName, e.message, null)
    }
  }

  private fun gotoAppStore(call: MethodCall, result: Result) {
    try {
      val appId = call.argument<String>("applicationId")
      // Opens the Play Store web URL, and the system picks which app handles it.
      val uri = Uri.parse("https://play.google.com/store/apps/details?id=$appId")
      val intent = Intent(Intent.ACTION_VIEW, uri)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      context.startActivity(intent)
      result.success(null)
    } catch (e: Exception) {
      result.error(e::class.java.simpleName, e.message, null)
    }
  }

  /**
   * On API 28 and above buildNumber is longVersionCode; older devices widen the int versionCode to
   * Long, so Dart always gets a 64-bit number.
   */
  private fun getPackageInfo(result: Result) {
    val packageManager = context.packageManager
    val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
    result.success(mapOf(
      "appName" to packageInfo.applicationInfo?.loadLabel(packageManager),
      "packageName" to packageInfo.packageName,
      "versionName" to packageInfo.versionName,
      "buildNumber" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()))
  }

  /**
   * Reading ANDROID_ID triggers the HardwareIds lint check, which is suppressed here.
   */
  @SuppressLint("HardwareIds")
  private fun getDeviceInfo(result: Result) {
    result.success(
      mapOf(
        "deviceId" to Settings.Secure.getString(
          context.contentResolver, Settings.Secure.ANDROID_ID),
        "userAgent" to System.getProperty("http.agent"),
        "webViewUserAgent" to WebSettings.getDefaultUserAgent(context),
        "androidSdkInt" to Build.VERSION.SDK_INT))
  }
  
  /**
   * The four edges must be present: a missing one throws at once on the calling thread, before any
   * background work starts.
   */
  private fun cropImage(call: MethodCall, result: Result) {
    val left = call.argument<Double>("left")!!
    val top = call.argument<Double>("top")!!
    val right = call.argument<Double>("right")!!
    val bottom = call.argument<Double>("bottom")!!
    val sourcePath = call.argument<String>("sourcePath")
    val targetPath = call.argument<String>("targetPath")
    val rect = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
    GlobalScope.launch(Dispatchers.IO) {
      // The output is PNG, so the quality of 90 has no effect on the encoded result.
      val cropResult = ImageCropper(
        context,
        Uri.fromFile(File(sourcePath!!)),
        rect,
        Uri.fromFile(File(targetPath!!)),
        Bitmap.CompressFormat.PNG,
        90).crop()
      if (cropResult.uri != null) {
        // Replies with the target path string, not the Uri returned by the cropper.
        mainHandler.post { result.success(targetPath) }
      } else {
        cropResult.exception?.let { mainHandler.post { result.error(it::class.java.simpleName, it.message, null) } }
      }
    }
  }

  private fun addImageWatermark(call: MethodCall, result: Result) {
    val srcPath = call.argument<String>("srcPath")
    val watermarkPath = call.argument<String>("watermarkPath")
    val ratio = call.argument<Double>("ratio")
    val location = call.argument<String>("location")
    val offset = call.argument<Int>("offset")
    val targetPath = call.argument<String>("targetPath")
    // Launched without a dispatcher argument, so it runs on the default dispatcher.
    GlobalScope.launch {
      val addWatermarkResult = ImageWatermarker(
        context,
        Uri.fromFile(File(srcPath!!)),
        Uri.fromFile(File(watermarkPath!!)),
        ratio!!.toFloat(),
        location!!,
        offset!!,
        Uri.fromFile(File(targetPath!!))).addWatermark()
      if (addWatermarkResult.success) {
        // Success is signalled with the constant 0, not with a path.
        mainHandler.post { result.success(0) }
      } else {
        addWatermarkResult.exception?.let { mainHandler.post { result.error(it::class.java.simpleName, it.message, null) } }
      }
    }
  }

  private fun isGooglePlayServicesAvailable(call: MethodCall, result: Result) {
    val showDialog = call.argument<Boolean>("showDialog")
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    val status = googleApiAvailability.isGooglePlayServicesAvailable(context)
    // The field is copied into a local so that the null check and the dialog call use the same
    // value.
    val activity = this.activity
    if (status != ConnectionResult.SUCCESS && showDialog == true && activity != null) {
      googleApiAvailability.showErrorDialogFragment(activity, status, requestCode)
    }
    // Replies at once, whether or not a dialog was shown; with showDialog false only the boolean
    // comes back.
    result.success(status == ConnectionResult.SUCCESS)
  }

  private fun saveAlbum(call: MethodCall, result: Result) {
    val albumName = call.argument<String>("albumName")
    val filePath = call.argument<String>("filePath")
    GlobalScope.launch(Dispatchers.IO) {
      val saveResult = AlbumSaver(
        context,
        albumName,
        filePath)
        .save()
      if (saveResult.success) {
        // The reply is the path chosen by AlbumSaver, which can differ from filePath.
        mainHandler.post { result.success(saveResult.savedPath) }
      } else {
        saveResult.exception?.let { mainHandler.post { result.error(it::class.java.simpleName, it.message, null) } }
      }
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getAdvertisingId" -> getAdvertisingId(result)
      "sendSms" -> sendSms(call, result)
      "gotoAppStore" -> gotoAppStore(call, result)
      "getPackageInfo" -> getPackageInfo(result)
      "getDeviceInfo" -> getDeviceInfo(result)
      "cropImage" -> cropImage(call, result)
      "addImageWatermark" -> addImageWatermark(call, result)
      "isGooglePlayServicesAvailable" -> isGooglePlayServicesAvailable(call, result)
      "saveAlbum" -> saveAlbum(call, result)
    }
  }
  
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }

  /**
   * The activity is only replaced here and cleared in onDetachedFromActivity; the config-change
   * callbacks leave it unchanged.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
