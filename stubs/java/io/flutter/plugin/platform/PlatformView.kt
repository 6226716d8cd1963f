// Stand-in for the Flutter engine's platform views (the Flutter engine is not on this machine).
// Where Flutter would composite a platform view into Dart's UI, the controller adds its view to the
// activity's frame; createView is what Dart asks of it.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = mutableMapOf<String, PlatformViewFactory>()

    /**
     * Here a second factory for a type replaces the first and false is returned; Flutter keeps the
     * first factory and returns false.
     */
    fun registerViewFactory(viewType: String, factory: PlatformViewFactory) = factories.put(viewType, factory) == null
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
    internal var frame: FrameLayout? = null

    fun createView(viewType: String, id: Int, creationParams: Any?): PlatformView {
        val frame = frame!!
        val view = registry.factories.getValue(viewType).create(frame.context, id, creationParams)
        frame.addView(view.getView())
        return view
    }
}
