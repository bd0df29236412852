// The start: does the Flutter engine's part under Robolectric, Android's host here, for one call:
// mvn test -Dtest=Example -Dcall=NAME -Dargs='{"key": value}'
package com.taldano.plugin.common

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** CommonPlugin attached to an Activity as the engine attaches it. */
class Host {
  val app = RuntimeEnvironment.getApplication()
  private val messenger = BinaryMessenger()

  init {
    // Every bindService call from the app now connects to this stub binder, so getAdvertisingId
    // reaches a service without Play services being installed.
    shadowOf(app).setComponentNameAndServiceForBindService(null, AdvertisingIdService())
    val plugin = CommonPlugin()
    // Engine attachment gives the plugin messenger, where call later finds its handler by channel
    // name; setup() runs the Activity through create, start and resume before binding.
    plugin.onAttachedToEngine(FlutterPluginBinding(app, messenger))
    plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))
  }

  /** Hands the call over the channel; runs the main looper until the reply, which must come on it. */
  fun call(method: String, args: Map<String, Any?> = emptyMap()): Result<Any?> {
    val replies = LinkedBlockingQueue<Result<Any?>>()
    // A reply made off the main thread fails check, so a handler that answers from a worker must
    // post back to the main looper first.
    fun reply(r: Result<Any?>) { check(Looper.getMainLooper().isCurrentThread); replies.add(r) }
    messenger.handlers["com.taldano.plugin/common"]!!.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
      override fun success(result: Any?) {
        reply(Result.success(result))
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Error details are dropped, and the failure message is the code and message joined by a
        // colon.
        reply(Result.failure(Exception("$errorCode: $errorMessage")))
      }
    })
    // Each round takes a queued reply if there is one, else runs tasks posted to the main looper
    // and sleeps 10 ms, which allows about 10 seconds before the AssertionError.
    repeat(1000) {
      replies.poll()?.let { return it }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    throw AssertionError("no reply to $method")
  }
}

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    // Missing args give an empty map; values keep their org.json types, so {"x": 1} passes an
    // Integer.
    val json = JSONObject(System.getProperty("args") ?: "{}")
    val reply = host.call(System.getProperty("call"), json.keys().asSequence().associateWith { json[it] })
    println("reply: " + reply.getOrElse { "error ${it.message}" })
    // The intent is removed once read, and nothing is printed when no activity was started.
    shadowOf(host.app).nextStartedActivity?.let { intent ->
      println("started: ${intent.action} ${intent.data} ${intent.extras}")
    }
    (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { println("dialog: ${shadowOf(it).message}") }
  }
}
