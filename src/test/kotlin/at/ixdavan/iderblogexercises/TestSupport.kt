package at.ixdavan.iderblogexercises

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider

import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import standin.StandInServer

import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * Starts the stand-in servers once and points the app at them before its URLs are first read.
 */
object StandIn {
    private val dataDir = File("stubs/data")
    var server: StandInServer = StandInServer(dataDir, 0).start()

    init {
        System.setProperty("iderblog.apiUrl", server.apiUrl)
        System.setProperty("iderblog.soapUrl", server.soapUrl)
    }

    /**
     * Runs block while nothing answers on the servers' port.
     */
    fun <T> down(block: () -> T): T = replaced(null, block)

    /**
     * Runs block while the servers answer from a copy of the data whose exercises.json edit has
     * changed.
     */
    fun <T> serving(edit: (JsonObject) -> Unit, block: () -> T): T {
        val copy = Files.createTempDirectory("stand-in").toFile()
        dataDir.copyRecursively(copy)
        val exercises = File(copy, "exercises.json")
        exercises.writeText(JsonParser.parseString(exercises.readText()).asJsonObject.also(edit).toString())
        return replaced(copy, block)
    }

    /**
     * Runs block while the servers' port answers from dir, or not at all without one, then serves
     * the usual data there again.
     */
    private fun <T> replaced(dir: File?, block: () -> T): T {
        val port = URL(server.apiUrl).port
        server.stop()
        if (dir != null) server = StandInServer(dir, port).start()
        try {
            return block()
        } finally {
            if (dir != null) server.stop()
            server = StandInServer(dataDir, port).start()
        }
    }

    /**
     * The logs the exercise server has kept for one exercise path, e.g. "einsetzen".
     */
    fun logs(exercise: String): List<JsonObject> =
        JsonParser.parseString(URL(server.apiUrl + exercise + "/api/log").readText()).asJsonObject
            .getAsJsonArray("data").map { it.asJsonObject }
}

val context: Context get() = ApplicationProvider.getApplicationContext()
val preferences: SharedPreferences get() = SharedPreferences(context)

/**
 * Runs the main looper until condition holds, while background work goes on.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached in time")
}

/**
 * Waits until the server holds one more log for the exercise than before, and returns it.
 */
fun newLog(exercise: String, before: Int): JsonObject {
    waitFor { StandIn.logs(exercise).size > before }
    return StandIn.logs(exercise)[before]
}

/**
 * Logs in through the sign-in stand-in as LoginActivity does and stores the user.
 */
fun storeUser() {
    StandIn.server
    preferences.save(SharedPreferencesKeys.User.property,
        """{"firstName":"Anna","lastName":"Berger","username":"anna","accepted":"true","idUser":"12","roleName":"Schüler"}""")
}

/**
 * Loads all exercise data through MainActivity, as its first start does.
 */
fun loadAll() {
    storeUser()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { preferences.getValueBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, false) &&
        main.findViewById<View>(R.id.loadingViewMain).visibility == View.INVISIBLE && main.pointsTextView.text.isNotEmpty() }
}

/**
 * Clicks an exercise of ExerciseHomeActivity's list and returns the intent that starts it.
 */
fun startExercise(exerciseId: String, position: Int): Intent {
    val intent = Intent(context, ExerciseHomeActivity::class.java).putExtra("exerciseId", exerciseId)
    val home = Robolectric.buildActivity(ExerciseHomeActivity::class.java, intent).setup().get()
    val list = home.findViewById<android.widget.ListView>(R.id.listViewExerciseHome)
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    return shadowOf(home).nextStartedActivity
}

fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/**
 * Answers the latest Ja/Nein dialog with its positive button.
 */
fun confirmDialog() {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}
