/*
 * Tests the getInstallReferrer method on TellevexMethodChannel. PlayStore.install makes the device
 * answer with a given referrer string, and each test reads what Dart receives through a fresh
 * RunningApp. The tests fix several behaviours: how the string is split into utm keys and gclid,
 * that the service connection is unbound once done, and that a missing, unbindable or forbidden
 * service yields every key empty. They also check that a throwing lookup becomes an error reply.
 */
package com.tellevex.mycareer

import android.os.Bundle
import android.os.RemoteException
import com.android.vending.PlayStore
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    private val application = RuntimeEnvironment.getApplication()

    /** What Dart gets for getInstallReferrer when the Play Store answers [referrer]. */
    private fun replyTo(referrer: String): Any? {
        PlayStore.install(application, referrer)
        // value is the result part of the reply. call idles the main looper before returning, so
        // work posted there has already run.
        return RunningApp().call("TellevexMethodChannel", "getInstallReferrer").value
    }

    @Test
    fun theReferrerIsParsedIntoTheKeysFoundAndTheConnectionEnded() {
        // The last part, landing?gclid=abc, yields the key gclid, read after the '?', with the
        // value abc.
        val reply = replyTo("utm_source=google&utm_medium=cpc&utm_campaign=spring&utm_id=42&utm_term=nurse" +
            "&utm_creative_format=video&utm_marketing_tactic=retarget&landing?gclid=abc")
        val expected = mapOf("utm_source" to "google", "utm_medium" to "cpc", "utm_campaign" to "spring", "utm_id" to "42",
            "utm_term" to "nurse", "utm_creative_format" to "video", "utm_marketing_tactic" to "retarget", "gclid" to "abc")
        // On success only keys found in the string appear, and there is no referrer key, unlike
        // the failure map below.
        assertEquals(expected, reply)
        // One unbound connection shows the service was bound for the lookup and released exactly
        // once.
        assertEquals(1, shadowOf(application).unboundServiceConnections.size)
    }

    @Test
    fun withNoPlayStoreOrNoBindingOrNoPermissionEveryKeyIsEmpty() {
        // On failure every key, including referrer, is present with an empty string rather than
        // missing.
        val empty = listOf("referrer", "utm_source", "utm_medium", "utm_id", "utm_campaign", "utm_term",
            "utm_creative_format", "utm_marketing_tactic", "gclid").associateWith { "" }
        assertEquals(empty, RunningApp().call("TellevexMethodChannel", "getInstallReferrer").value)
        PlayStore.install(application, "utm_source=google")
        // The Play Store is installed here, but binding to its service is refused.
        shadowOf(application).declareComponentUnbindable(PlayStore.SERVICE)
        assertEquals(empty, RunningApp().call("TellevexMethodChannel", "getInstallReferrer").value)
        // Even a bind that throws SecurityException ends in the same empty-key reply instead of an
        // error.
        shadowOf(application).setThrowInBindService(SecurityException("no permission"))
        assertEquals(empty, RunningApp().call("TellevexMethodChannel", "getInstallReferrer").value)
    }

    @Test
    fun aLookupThatThrowsIsAnsweredWithAnError() {
        PlayStore.install(application, "utm_source=google")
        shadowOf(application).setComponentNameAndServiceForBindService(PlayStore.SERVICE, object : IGetInstallReferrerService.Stub() {
            // Every call to c throws, and Dart receives error code INSTALL_REFERRER_ERROR with the
            // exception's message as the error message.
            override fun c(request: Bundle): Bundle = throw RemoteException("service died")
        })
        assertEquals("error INSTALL_REFERRER_ERROR service died", RunningApp().call("TellevexMethodChannel", "getInstallReferrer").answer)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", RunningApp().call("TellevexMethodChannel", "getReferrer").answer)
    }

    @Test
    fun parsingRules() {
        // An empty referrer gives an empty map, not the all-empty-keys map of the failure cases.
        assertEquals(emptyMap<String, String>(), replyTo(""))
        // The value ends at the second '=', so utm_source=a=b gives a.
        assertEquals(mapOf("utm_source" to "a"), replyTo("utm_source=a=b"))
        // A leading part without '=' leaves nothing, so even the well-formed utm_medium=cpc after
        // it is lost.
        assertEquals(emptyMap<String, String>(), replyTo("utm_source&utm_medium=cpc"))
        // Here the part without '=' comes last, so utm_source before it is kept.
        assertEquals(mapOf("utm_source" to "google"), replyTo("utm_source=google&landing?gclid"))
        // utm_content is not in the failure map's key list, yet it is still reported, so found
        // keys are passed on whatever their name.
        assertEquals(mapOf("utm_source" to "refer", "utm_content" to "friend", "gclid" to "abc"), replyTo("utm_source=refer&utm_content=friend&gclid=abc"))
    }
}
