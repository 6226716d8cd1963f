// Stand-in for the file that the Flutter tool writes from the app's pubspec: it registers each
// Flutter plugin's Android part with the engine. No plugin's Android code is in this project, so it
// registers none.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
