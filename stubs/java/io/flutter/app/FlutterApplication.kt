// Stand-in for the Flutter engine's FlutterApplication (the Flutter engine is not on this
// machine): the Application that a Flutter app extends. It starts nothing of its own.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
