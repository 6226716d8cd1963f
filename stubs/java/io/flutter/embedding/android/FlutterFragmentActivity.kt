// Stand-in for the Flutter engine's FlutterFragmentActivity (the Flutter engine is not on this
// machine). Like the real one, onCreate makes the engine, applies the background mode to the window
// and calls configureFlutterEngine; where Flutter would draw Dart's UI it shows a plain frame that
// holds the platform views.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { opaque, transparent }
}

/**
 * Extends Activity, not FragmentActivity as Flutter's does.
 */
open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val frame = FrameLayout(this)
        setContentView(frame)
        flutterEngine = FlutterEngine(this).also {
            it.platformViewsController.frame = frame
            configureFlutterEngine(it)
        }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    /**
     * Always opaque here; Flutter's reads the mode from the launching intent, defaulting to
     * opaque.
     */
    protected open fun getBackgroundMode() = FlutterActivityLaunchConfigs.BackgroundMode.opaque
}
