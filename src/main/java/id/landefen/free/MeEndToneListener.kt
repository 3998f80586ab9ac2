/*
 * Saves the tone chosen in a list widget by passing the toneFiles entry at the selected position
 * to the activity's view model.
 */
package id.landefen.free

import android.widget.AdapterView

class MeEndToneListener(
    private val activity: MainActivity,
    private val toneFiles: List<String>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // toneFiles must match the adapter's items one-for-one, or the wrong file is saved or the
        // index throws.
        activity.authViewModel.saveMeEndToneFile(toneFiles[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
