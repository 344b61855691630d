/*
 * Robolectric tests for the sign-in screen against StandIn. They fill the form, click login, and
 * check what is stored in preferences, the toast, and the activity that starts next. Because
 * sign-in answers arrive asynchronously, the tests use waitFor before they assert.
 */
package at.ixdavan.iderblogexercises

import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.Switch

import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun startServers() {
        // Reading the server before each test makes sure it exists before the login activity sends
        // requests.
        StandIn.server
    }

    private fun login(username: String, password: String, remember: Boolean): LoginActivity {
        // The form is filled only after setup, so it runs on a resumed activity and the remember
        // switch is set before the click.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editTextUsername).setText(username)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<Switch>(R.id.switchRememberLoginData).isChecked = remember
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        return activity
    }

    @Test
    fun loginStoresTheUserAndOpensMainActivity() {
        val activity = login("anna", "geheim123", true)

        // Finishing is the sign that sign-in succeeded. Only after that do the stored user and the
        // remember flag get checked.
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        val user = preferences.user!!
        // Names, id and role come from the StandIn reply for "anna" and are stored as one user
        // object.
        assertEquals("Anna", user.firstName)
        assertEquals("Berger", user.lastName)
        assertEquals("12", user.idUser)
        assertEquals("Schüler", user.roleName)
        assertTrue(preferences.rememberUser)
    }

    @Test
    fun wrongPasswordShowsTheFailureToastAndStays() {
        val activity = login("anna", "falsch", false)

        // A wrong password gives the failure toast and stores no user.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Anmeldung fehlgeschlagen", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(preferences.user)
    }

    @Test
    fun unreachableSignInServiceFailsTheLogin() {
        // StandIn.down keeps the service unreachable only inside the block. The result is the same
        // toast as for a wrong password, and no activity starts.
        val activity = StandIn.down {
            val activity = login("anna", "geheim123", false)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            activity
        }
        assertEquals("Anmeldung fehlgeschlagen", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(activity))
    }

    @Test
    fun loginButtonStaysDisabledWhileAFieldIsEmpty() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.buttonLogin)

        activity.findViewById<EditText>(R.id.editTextUsername).setText("anna")
        // The button is enabled only while both fields hold text. Clearing either field disables
        // it again.
        assertFalse(button.isEnabled)
        activity.findViewById<EditText>(R.id.editTextPassword).setText("geheim123")
        assertTrue(button.isEnabled)
        activity.findViewById<EditText>(R.id.editTextUsername).setText("")
        assertFalse(button.isEnabled)
    }

    @Test
    fun rememberedLoginGoesStraightToMainActivity() {
        // A stored user together with RememberUser true skips the form. The activity finishes
        // during setup.
        storeUser()
        preferences.saveBoolean(SharedPreferencesKeys.RememberUser.property, true)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun userWithoutRememberStaysOnTheForm() {
        storeUser()
        // With RememberUser false, a stored user alone does not skip the form.
        preferences.saveBoolean(SharedPreferencesKeys.RememberUser.property, false)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertFalse(activity.isFinishing)
    }

    @Test
    fun toggleButtonShowsAndHidesThePassword() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = activity.findViewById<EditText>(R.id.editTextPassword)
        val toggle = activity.findViewById<Button>(R.id.buttonTogglePassword)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // Each click swaps the password masking on and off.
        toggle.performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        toggle.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
