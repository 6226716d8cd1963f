/*
 * Builds one platform view for each creation request from Dart. It hands the decoded creation
 * params, the hosting activity and the engine to a new PlayerPlatformView.
 */
package video.player

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Registered under "video_player_view": each view that Dart creates is a PlayerPlatformView, given
 * the creation params that Dart sends.
 */
class PlayerViewFactory(
    private val activity: Activity,
    private val flutterEngine: FlutterEngine
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Only the Map type itself is checked at runtime. Null args pass on as a null map, and the key
     * and value types go unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        PlayerPlatformView(context, viewId, args as Map<String, Any?>?, activity, flutterEngine)
}
