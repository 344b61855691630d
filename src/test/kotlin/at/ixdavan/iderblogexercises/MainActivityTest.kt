/*
 * Robolectric tests for the home screen. They check how it loads exercise lists, versions,
 * sentences and extra data into preferences. They also check how it recovers after failures, shows
 * the header, logs out, and uploads logs kept from earlier runs. StandIn.down and StandIn.serving
 * change what the service returns while a block runs, so the tests can drive failures and version
 * changes.
 */
package at.ixdavan.iderblogexercises

import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalDataSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseTmpLogsSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseVersionSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.SentenceSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys
import at.ixdavan.iderblogexercises.services.model.exercise.ExerciseData

import com.google.gson.Gson
import com.google.gson.JsonObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startServers() {
        StandIn.server
    }

    /**
     * The AllExercisesLoaded flag becomes true only after a complete load. Several tests clear it
     * to force a new load.
     */
    private fun loaded() = preferences.getValueBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, false)

    @Test
    fun firstStartLoadsAndStoresEveryList() {
        loadAll()

        // Every exercise key needs a version key with the same enum name. valueOf throws if none
        // exists.
        for (key in ExerciseSharedPreferencesKeys.values()) {
            assertNotNull(key.name, preferences.getValueString(key.property))
            assertNotNull(key.name, preferences.getValueString(ExerciseVersionSharedPreferencesKeys.valueOf(key.name).property))
        }
        for (key in SentenceSharedPreferencesKeys.values()) {
            assertNotNull(key.name, preferences.getValueString(key.property))
        }
        assertNotNull(preferences.getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Words.property))
        assertNotNull(preferences.getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Grapheme.property))
    }

    @Test
    fun unchangedVersionIsNotDownloadedAgain() {
        loadAll()
        val insertKey = ExerciseSharedPreferencesKeys.Insert.property
        val errorKey = ExerciseSharedPreferencesKeys.Error.property
        preferences.save(insertKey, "kept")
        preferences.save(errorKey, "kept")
        // Only Error gets a stored version that differs from the server's, so a new load downloads
        // Error again and leaves the "kept" Insert list untouched.
        preferences.save(ExerciseVersionSharedPreferencesKeys.Error.property, """{"success":true,"data":"0"}""")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The flag is cleared after launch, so the button click starts a load of its own.
        preferences.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, false)
        main.findViewById<Button>(R.id.buttonLoadExercises).performClick()
        waitFor { loaded() && preferences.getValueString(errorKey) != "kept" }

        assertEquals("kept", preferences.getValueString(insertKey))
    }

    @Test
    fun failedLoadShowsToastKeepsCachedPointsAndCanBeRetried() {
        storeUser()
        // The points are cached before the load fails, so the header can still show 99 while the
        // service is down.
        preferences.save(SharedPreferencesKeys.UserStatistics.property, """{"success":true,"data":{"points":99}}""")

        val main = StandIn.down {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { ShadowToast.getTextOfLatestToast() != null && main.pointsTextView.text.isNotEmpty() }
            assertEquals(main.getString(R.string.not_all_data_loaded), ShadowToast.getTextOfLatestToast())
            assertEquals("99", main.pointsTextView.text.toString())
            waitFor { main.findViewById<View>(R.id.loadingViewMain).visibility == View.INVISIBLE }
            main
        }
        // After a failed load the flag stays false. Once the service is back, the load button can
        // retry.
        assertFalse(loaded())

        main.findViewById<Button>(R.id.buttonLoadExercises).performClick()
        waitFor { loaded() }
    }

    @Test
    fun changedVersionIsDownloadedAgainAfterItsListFailed() {
        loadAll()
        val matchKey = ExerciseSharedPreferencesKeys.Match.property
        preferences.save(matchKey, "kept")
        val newVersion = { exercises: JsonObject -> exercises.getAsJsonObject("zuordnen").addProperty("version", "2") }

        // The first block raises the Match version but removes its exercises. That list fails, and
        // the stored "kept" value survives.
        StandIn.serving({ newVersion(it); it.getAsJsonObject("zuordnen").remove("exercises") }) {
            preferences.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, false)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
        }
        assertEquals("kept", preferences.getValueString(matchKey))

        // Once the exercises are served again under the same changed version, the list is
        // downloaded and replaces "kept".
        StandIn.serving(newVersion) {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { loaded() }
        }
        val stored = Gson().fromJson(preferences.getValueString(matchKey), ExerciseData::class.java)
        assertEquals(listOf("Wortarten ziehen", "Wortarten schreiben"), stored.data.map { it.name })
    }

    @Test
    fun headerShowsNameAndPointsFromTheServer() {
        storeUser()
        preferences.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, true)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.pointsTextView.text.isNotEmpty() }

        // The name comes from the stored user, and 42 comes from the statistics the server
        // returns.
        assertEquals("Anna Berger", main.usernameTextView.text.toString())
        assertEquals("42", main.pointsTextView.text.toString())
    }

    @Test
    fun logoutWipesAllDataAndReturnsToLogin() {
        storeUser()
        preferences.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.pointsTextView.text.isNotEmpty() }

        main.findViewById<LinearLayout>(R.id.logoutLinearLayout).performClick()
        // Confirming logout empties the whole preferences file, which also clears the loaded flag,
        // and then the login screen starts.
        confirmDialog()

        assertNull(preferences.user)
        assertFalse(loaded())
        assertEquals(LoginActivity::class.java.name, nextStarted(main)!!.component!!.className)
    }

    @Test
    fun storedLogsAreUploadedAfterPendingEntries() {
        storeUser()
        preferences.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, true)
        // TmpDataKeys lists extra keys. Each of those keys holds an array of log strings, and
        // those logs are sent before the log stored under the Insert key.
        preferences.save(SharedPreferencesKeys.TmpDataKeys.property, """["pending"]""")
        preferences.save("pending", """["{\"state\":\"pending\"}"]""")
        preferences.save(ExerciseTmpLogsSharedPreferencesKeys.Insert.property, """{"state":"stored"}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.pointsTextView.text.isNotEmpty() }
        val before = StandIn.logs("einsetzen").size

        main.uploadStoredLogs()
        waitFor { preferences.getValueString(ExerciseTmpLogsSharedPreferencesKeys.Insert.property) == null }

        val logs = StandIn.logs("einsetzen").drop(before).map { it.get("state").asString }
        // The order shows the pending entries going first. All three keys are removed once they
        // have been uploaded.
        assertEquals(listOf("pending", "stored"), logs)
        assertNull(preferences.getValueString("pending"))
        assertNull(preferences.getValueString(SharedPreferencesKeys.TmpDataKeys.property))
    }
}
