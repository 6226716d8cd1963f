/*
 * Runs the app as one scripted session and prints what happens instead of asserting. The Play
 * Store referrer, launch extras, the view's url and params, and a comma-separated list of steps
 * all come from system properties. After each stage, show prints the reply, the held player's
 * values and every message sent toward Dart since the last print.
 */
package com.tellevex.mycareer

import android.content.Intent
import com.android.vending.PlayStore
import io.flutter.plugin.common.DartReply
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video.player.PlayerRegistry

/**
 * The start, run by name from the README and kept out of the test run: MainActivity launched under
 * Robolectric as Android launches it, with Dart's part played through the Flutter stand-in. It
 * prints each reply and each call that reaches Dart. System properties: referrer, what the Play
 * Store answers (without it the device has no Play Store); url, srtFileUrl and params (key=value,
 * comma-separated), the video_player_view that Dart then creates; launch, the launching intent's
 * player extras; steps, what a person and the device do next, in order.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Parses key=value pairs from a comma-separated property. For example,
     * isOffline=true,position=4000,x gives isOffline as Boolean true and position as Int 4000,
     * while x is dropped for having no '='. The key ends at the first '=', so a=b=c gives a with
     * the value b=c.
     */
    private fun pairs(property: String) = System.getProperty(property, "").split(',').filter { it.contains('=') }
        .associate { it.substringBefore('=') to it.substringAfter('=').let { value -> value.toBooleanStrictOrNull() ?: value.toIntOrNull() ?: value } }

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        System.getProperty("referrer")?.let { PlayStore.install(application, it) }
        val intent = Intent(application, MainActivity::class.java)
        for ((key, value) in pairs("launch")) when {
            // resumePosition is stored as a Long and other Int values as Int. Anything else must
            // be a Boolean, or the cast throws.
            key == "resumePosition" -> intent.putExtra(key, (value as Int).toLong())
            value is Int -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value as Boolean)
        }
        val app = RunningApp(intent)
        var shown = 0
        fun show(what: String, reply: DartReply? = null) {
            val player = PlayerRegistry.slot.current()
            println("$what${reply?.let { " -> ${it.answer}" } ?: ""}${player?.let { " (position ${it.h0()} ms, playing ${it.T()})" } ?: ""}")
            app.toDart.drop(shown).forEach { (channel, call) -> println("  Dart gets $channel ${call.method} ${call.arguments}") }
            // The shown count makes each message print only once across calls to show.
            shown = app.toDart.size
        }
        show("getInstallReferrer", app.call("TellevexMethodChannel", "getInstallReferrer"))
        // Without url the session ends after the referrer call.
        val url = System.getProperty("url") ?: return
        // Entries from params are added last, so they override url and srtFileUrl of the same key.
        // srtFileUrl is null when that property is unset.
        val params = mapOf("url" to url, "srtFileUrl" to System.getProperty("srtFileUrl")) + pairs("params")
        app.open(params)
        show("open video_player_view $params")
        for (step in System.getProperty("steps", "").split(',').filter { it.isNotEmpty() }) {
            // A step such as speed:4 takes its argument after the first ':'. A step with no ':'
            // gets the whole step text as its argument, so wait, speed or quality without a number
            // fails to parse.
            val argument = step.substringAfter(':')
            var reply: DartReply? = null
            // doubletap-right taps 1 px inside the right edge, and speed and quality pick a sheet
            // row by index. reopen opens the new view before disposing the old one, so the held
            // player carries over. An unknown step stops the run with an error.
            when (step.substringBefore(':')) {
                "rewind" -> app.click(R.id.exo_rew)
                "forward" -> app.click(R.id.exo_ffwd)
                "subtitles" -> app.click(R.id.exo_customSubtitle)
                "fullscreen" -> app.click(R.id.custom_fullscreen)
                "tap" -> app.tap(1f, 1)
                "doubletap-left" -> app.tap(1f, 2)
                "doubletap-right" -> app.tap(app.player.getView().width - 1f, 2)
                "speed" -> app.openSetting(R.id.playback_speed_option).performItemClick(null, argument.toInt(), 0)
                "quality" -> app.openSetting(R.id.quality_option).performItemClick(null, argument.toInt(), 0)
                "wait" -> app.play(argument.toLong())
                "pause" -> app.controller.pause()
                "resume" -> app.controller.resume()
                "offline" -> app.network(false)
                "online" -> app.network(true)
                "reopen" -> app.player.let { old -> app.open(params); old.dispose() }
                "dispose" -> reply = app.call("TellevexVideoDispose", "dispose")
                else -> error("unknown step $step")
            }
            // show runs after every step and prints dispose's reply when there is one.
            show(step, reply)
        }
    }
}
