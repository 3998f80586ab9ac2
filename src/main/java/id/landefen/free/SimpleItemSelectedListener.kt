/*
 * Adapts a lambda that only needs the position to the selection listener; clearing the selection
 * does nothing.
 */
package id.landefen.free

import android.widget.AdapterView

class SimpleItemSelectedListener(
    private val onSelect: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) = onSelect(position)
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
