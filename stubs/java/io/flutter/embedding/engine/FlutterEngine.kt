// Stand-in for the Flutter engine's FlutterEngine (the Flutter engine is not on this machine): it
// holds the messenger to Dart and the platform views controller, and runs no Dart code.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
