package at.ixdavan.iderblogexercises.exercises

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText

private inline fun EditText.afterTextChanged(crossinline listener: (String) -> Unit) {
    this.addTextChangedListener(object: TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // On a null Editable, toString yields the text "null".
        override fun afterTextChanged(editable: Editable?) {
            listener(editable.toString())
        }
    })
}

/**
 * Replaces every existing filter on the field rather than adding one.
 */
private fun EditText.limitLength(maxLength: Int) {
    filters = arrayOf(InputFilter.LengthFilter(maxLength))
}
