/*
 * Renders each option in the platform's single-choice row and checks only the row at
 * selectedIndex. setSelectedPosition moves that check and makes the list redraw.
 */
package video.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/**
 * Shows a dialog's option rows with the selected one checked. The speed dialog lists its options
 * the same way, as SpeedAdapter.
 */
class QualityAdapter(
    context: Context,
    options: List<String>,
    private var selectedIndex: Int
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, options) {

    fun setSelectedPosition(position: Int) {
        selectedIndex = position
        notifyDataSetChanged()
    }

    /**
     * The check is set on every bind, so a recycled row never keeps another row's state. An index
     * outside the list leaves every row unchecked.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as CheckedTextView).apply { isChecked = position == selectedIndex }
}

typealias SpeedAdapter = QualityAdapter
