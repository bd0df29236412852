// Stand-in for the Flutter engine's method channel (a host, not served): the messenger keeps each
// channel's handler under its name, where a host finds it and hands it a MethodCall.
package io.flutter.plugin.common

class BinaryMessenger {
  /**
   * Holds handlers directly. The real BinaryMessenger is an interface.
   */
  val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<String, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.handlers[name] = handler
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }
}
