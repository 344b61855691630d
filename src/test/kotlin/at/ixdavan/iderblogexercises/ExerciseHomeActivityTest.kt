/*
 * Robolectric tests for the list screen of one exercise type and for the statistic screen that
 * ends a run. Each test makes sure StandIn.server exists before an activity talks to it. Posted
 * logs are checked by counting StandIn.logs for the exercise's path before an action, then reading
 * the log posted after that count with newLog.
 */
package at.ixdavan.iderblogexercises

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import at.ixdavan.iderblogexercises.exercises.ExerciseInsertActivity

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExerciseHomeActivityTest {

    @Before
    fun startServers() {
        // Reading the property before each test makes sure the server exists before any activity
        // sends requests to it.
        StandIn.server
    }

    /**
     * setup() runs the activity through create, start and resume. The exerciseId extra is an enum
     * name such as "Insert" or "Match", not a number.
     */
    private fun home(exerciseId: String) = Robolectric.buildActivity(ExerciseHomeActivity::class.java,
        Intent(context, ExerciseHomeActivity::class.java).putExtra("exerciseId", exerciseId)).setup().get()

    @Test
    fun listShowsStoredExercisesAndAClickStartsOneWithAStartedLog() {
        // loadAll fills the stored lists first. The Match test below skips it, so its list has no
        // data.
        loadAll()
        val activity = home("Insert")
        val list = activity.findViewById<ListView>(R.id.listViewExerciseHome)
        assertEquals("Einsetzen", activity.findViewById<TextView>(R.id.textViewExerciseHomeTitle).text.toString())
        assertEquals(2, list.adapter.count)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textViewNoExerciseData).visibility)
        // The count is taken before the row click, so newLog(..., before) returns the log that
        // this click posted.
        val before = StandIn.logs("einsetzen").size

        val intent = startExercise("Insert", 0)

        assertEquals(ExerciseInsertActivity::class.java.name, intent.component!!.className)
        assertEquals("Einsetzen 1", intent.getStringExtra("exerciseTitle"))
        val log = newLog("einsetzen", before)
        assertEquals("started", log.get("state").asString)
        assertEquals(12, log.get("user_id").asInt)
        // Row 0 maps to exercise id 1, which is also why the started title reads "Einsetzen 1".
        assertEquals(1, log.get("exercise_id").asInt)
    }

    @Test
    fun withoutStoredListTheEmptyViewShowsAndExitReturnsToMain() {
        val activity = home("Match")

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textViewNoExerciseData).visibility)
        activity.findViewById<Button>(R.id.buttonStatisticExit).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun statisticScreenPostsTheFinalLogAndExitsToTheList() {
        val before = StandIn.logs("zuordnen").size
        val intent = Intent(context, ExerciseStatisticActivity::class.java)
            .putExtra("exerciseId", "Match").putExtra("exerciseTitle", "Wortarten")
            .putExtra("log", """{"state":"finished"}""")
            .putExtra("logUrlString", StandIn.server.apiUrl + "zuordnen/api/log")
            .putExtra("numberOfWrongData", 0)
        // The screen posts the log from the intent extra to logUrlString during setup, with no
        // button press.
        val activity = Robolectric.buildActivity(ExerciseStatisticActivity::class.java, intent).setup().get()

        assertEquals("finished", newLog("zuordnen", before).get("state").asString)
        // With numberOfWrongData 0, the full-success summary is shown.
        assertEquals("Super, du hast alle Beispiele richtig lösen können. 😃",
            activity.findViewById<TextView>(R.id.textViewStatisticSummary).text.toString())
        activity.findViewById<Button>(R.id.buttonStatisticExit).performClick()
        val exit = nextStarted(activity)!!
        assertEquals(ExerciseHomeActivity::class.java.name, exit.component!!.className)
        assertEquals("Match", exit.getStringExtra("exerciseId"))
    }

    @Test
    fun statisticScreenWithoutLogSaysSomethingWentWrong() {
        // There is no log extra, so the failure summary is shown even though numberOfWrongData is
        // 2.
        val activity = Robolectric.buildActivity(ExerciseStatisticActivity::class.java,
            Intent(context, ExerciseStatisticActivity::class.java).putExtra("numberOfWrongData", 2)).setup().get()

        assertEquals("Ups, leider ist etwas schief gegangen!",
            activity.findViewById<TextView>(R.id.textViewStatisticSummary).text.toString())
    }
}
