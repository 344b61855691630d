/*
 * Handles sign-in and may skip the form entirely: if the stored preferences say to remember the
 * user and the stored user's accepted value is "true", it goes straight to MainActivity. Otherwise
 * the login button stays disabled until both fields contain text. A click builds a User and runs
 * UserManager.isUserAllowed and getName on a background thread. If both return true, the user is
 * saved as JSON together with the remember flag, and the UI thread opens MainActivity; if not, a
 * failure toast is shown. The loading view is shown before the request and hidden once it
 * finishes.
 */
package at.ixdavan.iderblogexercises

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.addTextChangedListener
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.User
import at.ixdavan.iderblogexercises.services.user.UserManager

import com.google.gson.GsonBuilder

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LoginActivity : AppCompatActivity() {

    var loadingView: LinearLayout? = null
    var sharedPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        sharedPreferences = SharedPreferences(this)

        val usernameEditText = findViewById<EditText>(R.id.editTextUsername)
        val passwordEditText = findViewById<EditText>(R.id.editTextPassword)
        val passwordVisibilityButton = findViewById<Button>(R.id.buttonTogglePassword)
        val rememberLoginSwitch = findViewById<Switch>(R.id.switchRememberLoginData)
        val loginButton = findViewById<Button>(R.id.buttonLogin)
        loadingView = findViewById<LinearLayout>(R.id.loadingViewLogin)

        // Starts disabled because the text listeners only re-enable it once both fields become
        // non-empty.
        loginButton.isEnabled = false

        sharedPreferences?.let { sp ->
            val rememberUser = sp.rememberUser
            val user = sp.user
            // The comparison ignores case, so a stored accepted value of "TRUE" passes, while
            // "false", a null user or an unset remember flag leaves the login form on screen.
            if (rememberUser && user != null && user.accepted.equals("true", ignoreCase = true)) {
                loginSuccess()
            }
        }


        passwordVisibilityButton.setOnClickListener {
            // The current method is compared to the shared singleton instance: if it matches, the
            // password is being masked, so it is revealed and the icon switches to the "off"
            // drawable.
            if (passwordEditText.transformationMethod == PasswordTransformationMethod.getInstance()) {
                passwordVisibilityButton.background = getDrawable(R.drawable.ic_visibility_off)
                passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordVisibilityButton.background = getDrawable(R.drawable.ic_visibility)
                passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        usernameEditText.addTextChangedListener {
            loginButton.isEnabled = usernameEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()
        }

        passwordEditText.addTextChangedListener {
            loginButton.isEnabled = usernameEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()
        }

        loginButton.setOnClickListener {
            hideKeyboard()
            val username = usernameEditText.text
            val password = passwordEditText.text
            val rememberLoginData = rememberLoginSwitch.isChecked

            // Repeats the button's enable condition, so a click with an empty field does nothing.
            if (username.isNotEmpty() && password.isNotEmpty()) {

                showLoadingView()

                val user = User()
                user.username = username.toString()
                user.password = password.toString()

                doAsync {
                    // Both server calls run in sequence on the worker thread; getName is called
                    // even when isUserAllowed returns false, and login succeeds only if both
                    // return true.
                    val allowed = UserManager.isUserAllowed(user)
                    val gotName = UserManager.getName(user)

                    if (allowed && gotName) {
                        sharedPreferences?.let { sp ->
                            val gson = GsonBuilder().setPrettyPrinting().create()
                            val jsonUser = gson.toJson(user)
                            sp.save(SharedPreferencesKeys.User.property, jsonUser)

                            // The flag is overwritten on every successful login, so logging in
                            // with the switch off disables automatic login at the next start.
                            if (rememberLoginData) {
                                sp.saveBoolean(SharedPreferencesKeys.RememberUser.property, true)
                            } else {
                                sp.saveBoolean(SharedPreferencesKeys.RememberUser.property, false)
                            }
                        }

                        uiThread {
                            loginSuccess()
                        }
                    } else {
                        uiThread {
                            loginFailed()
                        }
                    }

                    // Posted after the success or failure callback, so the loading view is hidden
                    // in both cases.
                    uiThread {
                        hideLoadingView()
                    }
                }

            }
        }
    }

    fun showLoadingView() {
        loadingView?.let { loadingView ->
            loadingView.visibility = View.VISIBLE
        }
    }

    fun hideLoadingView() {
        // INVISIBLE hides the view but keeps its space in the layout.
        loadingView?.let { loadingView ->
            loadingView.visibility = View.INVISIBLE
        }
    }

    fun loginFailed() {
        Toast.makeText(baseContext, "Anmeldung fehlgeschlagen", Toast.LENGTH_LONG).show()
    }

    fun loginSuccess() {
        val myIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP together with finish() means pressing back in MainActivity does not return to
        // this login screen.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        this.startActivity(myIntent)
        finish()
    }
}
