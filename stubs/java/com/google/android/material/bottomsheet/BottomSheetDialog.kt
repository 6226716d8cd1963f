// Stand-in for material's bottom sheet (material is not on this machine): BottomSheetDialog is a
// plain Dialog whose content sits in a frame with the id design_bottom_sheet, and
// BottomSheetBehavior keeps the state and the skipCollapsed flag that it is given.
package com.google.android.material.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.R

class BottomSheetDialog(context: Context) : Dialog(context) {
    override fun setContentView(view: View) = super.setContentView(FrameLayout(context).apply {
        id = R.id.design_bottom_sheet
        addView(view)
    })
}

class BottomSheetBehavior private constructor() {
    var state = 4
        private set
    var skipCollapsed = false
        private set

    fun W0(state: Int) {
        this.state = state
    }

    fun V0(skipCollapsed: Boolean) {
        this.skipCollapsed = skipCollapsed
    }

    companion object {
        /**
         * from makes and tags a new behavior for any view, whereas material's from throws when the
         * view has no BottomSheetBehavior.
         */
        @JvmStatic
        fun from(view: View) = view.tag as? BottomSheetBehavior ?: BottomSheetBehavior().also { view.tag = it }
    }
}
