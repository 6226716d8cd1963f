// Stand-in for the Flutter engine's method channels (the Flutter engine and its Dart side are not
// on this machine). No bytes cross: the messenger keeps one handler per channel name, as Flutter
// does, and plays Dart's part: send() makes a call from Dart and toDart keeps each call that the
// app makes to Dart, with its channel's name.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    /** Dart calls [method] on [channel]; with no handler there, Dart is told it is not implemented. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        // A handler that throws lets the exception escape here, whereas Flutter catches it and
        // answers Dart with an error whose code is "error".
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.toDart += name to MethodCall(method, arguments)
    }
}

class StandardMessageCodec {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

/** What Dart's awaited call gets back: [answer] is null until the app answers. */
class DartReply : MethodChannel.Result {
    var answer: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
        value = result
        answer = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer = "error $errorCode $errorMessage"
    }

    override fun notImplemented() {
        answer = "notImplemented"
    }
}
