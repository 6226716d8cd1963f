// Stand-in for a MoEngage SDK entry point under the short name lk.d_2 that the app's build gives it
// (the SDK is not on this machine). The application hands it its app id through h and j; it keeps
// the id and logs each call.
package lk

import android.content.Context
import android.util.Log

object d_2 {
    var appId: String? = null
        private set

    @JvmStatic
    fun h(context: Context, appId: String) = keep("h", appId)

    @JvmStatic
    fun j(context: Context, appId: String) = keep("j", appId)

    private fun keep(call: String, appId: String) {
        this.appId = appId
        Log.i("MoEngage", "$call: $appId")
    }
}
