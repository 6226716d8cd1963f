/*
 * Robolectric tests of what MainActivity sets up at launch: the MoEngage configuration held by the
 * Application, the platform-view factory and the two channel handlers on the engine, and the
 * transparent window background. They also cover the dispose channel, configuration-change
 * handling and saved state when no player is held. Each test builds its own RunningApp, which
 * empties PlayerRegistry first, so one test's player never leaks into the next.
 */
package com.tellevex.mycareer

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.NotificationConfig
import io.flutter.plugin.common.DartReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import video.player.PlayerRegistry
import video.player.PlayerViewFactory

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun moEngageIsSetUpBeforeTheActivityThatConfiguresTheEngine() {
        // This is read before any RunningApp exists in this test, so the default instance must
        // already be set once the Application is up, ahead of any activity.
        val moEngage = MoEngage.defaultInstance!!
        assertSame(RuntimeEnvironment.getApplication(), moEngage.application)
        assertEquals("YOUR_MOENGAGE_APP_ID", moEngage.appId)
        assertEquals(DataCenter.DATA_CENTER_3, moEngage.dataCenter)
        assertEquals(NotificationConfig(R.mipmap.ic_career, R.drawable.launch_background), moEngage.notificationConfig)

        val app = RunningApp()
        assertTrue(app.engine.platformViewsController.registry.factories["video_player_view"] is PlayerViewFactory)
        // containsAll only requires these two names, so other handlers may be registered as well.
        assertTrue(app.engine.dartExecutor.binaryMessenger.handlers.keys.containsAll(listOf("TellevexVideoDispose", "TellevexMethodChannel")))
        val background = shadowOf(app.controller.get().window).backgroundDrawable as ColorDrawable
        assertEquals(Color.TRANSPARENT, background.color)
    }

    @Test
    fun disposeWithNoPlayerViewReleasesTheHeldPlayerAndOtherMethodsAreNotImplemented() {
        val app = RunningApp()
        assertEquals("success null", app.call("TellevexVideoDispose", "dispose").answer)
        assertEquals("notImplemented", app.call("TellevexVideoDispose", "pause").answer)
        app.open(mapOf("url" to "src/test/resources/sample.m3u8"))
        // recreate destroys the activity and builds a new one, but the player opened above stays
        // in PlayerRegistry. Dispose sent to the new activity's engine must therefore release it,
        // which the null check below confirms.
        val engine = app.controller.recreate().get().flutterEngine!!
        // This is sent directly rather than through app.call, because app.engine still points at
        // the destroyed activity's engine. No idle follows, so the reply must arrive
        // synchronously.
        val reply = DartReply().also { engine.dartExecutor.binaryMessenger.send("TellevexVideoDispose", "dispose", null, it) }
        assertEquals("success null", reply.answer)
        assertNull(PlayerRegistry.slot.current())
    }

    @Test
    fun configurationChangeReachesTheActivityAndIsLogged() {
        val app = RunningApp()
        val activity = app.controller.get()
        val landscape = Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        app.controller.configurationChange(landscape)
        // The same activity instance means the change was delivered to onConfigurationChanged
        // rather than causing a recreation.
        assertSame(activity, app.controller.get())
        assertTrue(ShadowLog.getLogsForTag("Sample-MainActivity").any { it.msg.startsWith("onConfigurationChanged") })
    }

    @Test
    fun stateSavedWithNoPlayerCarriesNoPlayerKeysAndRestores() {
        val saved = Bundle()
        RunningApp().controller.saveInstanceState(saved)
        // With PlayerRegistry empty, none of the player keys are written to the bundle.
        for (key in listOf("resumeWindow", "resumePosition", "playerOnPlay")) assertFalse(saved.containsKey(key))
        // Restoring from that bundle only has to complete without throwing; nothing is asserted
        // afterwards.
        Robolectric.buildActivity(MainActivity::class.java).create(saved).start().restoreInstanceState(saved).resume()
    }
}
