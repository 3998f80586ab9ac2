/*
 * Saves the remote end tone on each selection change by looking up the selected position in
 * toneFiles.
 */
package id.landefen.free

import android.widget.AdapterView

class RemoteEndToneListener(
    private val activity: MainActivity,
    private val toneFiles: List<String>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // Positions map straight onto toneFiles indexes, so both lists need the same order and
        // length.
        activity.authViewModel.saveRemoteEndToneFile(toneFiles[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
