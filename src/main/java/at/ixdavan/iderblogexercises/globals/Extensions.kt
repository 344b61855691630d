/*
 * Keyboard and EditText helpers. The Fragment and Activity forms of hideKeyboard both end in the
 * Context form, which asks the input method manager to hide the keyboard for a view's window.
 * addTextChangedListener wraps a TextWatcher that hands the text after each change to a lambda,
 * and validate builds on it to keep an EditText's error message current.
 */
package at.ixdavan.iderblogexercises.globals

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.Fragment

/**
 * hide keyboard in fragment
 */
fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view.
    view?.let { activity?.hideKeyboard(it) }
}

/**
 * hide keyboard
 */
fun Activity.hideKeyboard() {
    // Falls back to a new, unattached View when nothing has focus.
    var view = View(this)
    if (currentFocus != null) {
        view = currentFocus as View
    }
    hideKeyboard(view)
}

/**
 * hide keyboard context
 */
fun Context.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * add text watcher to edit text
 */
fun EditText.addTextChangedListener(text: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            text(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * validate edit text
 */
inline fun EditText.validate(message: String, crossinline validator: (String) -> Boolean) {
    // Resolves to the String-lambda helper above, so the check reruns after every change.
    addTextChangedListener {
        error = if (validator(it)) null else message
    }
    // Runs once at setup, so a field that starts out invalid shows the message before any typing.
    error = if (validator(text.toString())) null else message
}
