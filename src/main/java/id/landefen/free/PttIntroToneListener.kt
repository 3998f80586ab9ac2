/*
 * Saves the PTT intro tone whenever the list selection changes, using the toneFiles entry at that
 * position.
 */
package id.landefen.free

import android.widget.AdapterView

class PttIntroToneListener(
    private val activity: MainActivity,
    private val toneFiles: List<String>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // A position beyond toneFiles throws, so the list must stay in step with the adapter.
        activity.authViewModel.savePttIntroFile(toneFiles[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
