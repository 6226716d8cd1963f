// Stand-in for androidx.core's WindowInsetsControllerCompat (androidx.core is not on this machine):
// the constructor alone, which nothing calls yet.
package androidx.core.view

import android.view.View
import android.view.Window

/**
 * Window and view are ignored here; androidx's class controls the window's system bars through
 * them.
 */
class WindowInsetsControllerCompat(window: Window, view: View)
