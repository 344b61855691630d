/*
 * Robolectric tests that play each exercise type through its activity: Insert, Error, Match, Wheel
 * and Words. Every test loads the stored lists first, launches the intent from startExercise or
 * nextStarted, changes views, and clicks buttons through next so that posted work runs. It then
 * checks view state, the error counters, the logs posted to StandIn, and the extras of the next
 * intent. Timer tests move the main looper's clock forward instead of waiting.
 */
package at.ixdavan.iderblogexercises

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import at.ixdavan.iderblogexercises.exercises.ExerciseErrorActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseInsertActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseMatchActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseWheelActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseWordsActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExercisesTest {

    @Before
    fun loadExercises() {
        // Every exercise reads its sentences and words from storage, so the lists must be loaded
        // before any launch.
        loadAll()
    }

    /**
     * setClass retargets the intent at the given activity, so an intent that is started next can
     * be relaunched as a fresh activity.
     */
    private fun <T : android.app.Activity> launch(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get()

    /**
     * The cast fails if a view has no plain colour background, so this only fits views that have
     * been marked by a check.
     */
    private fun color(view: View) = (view.background as ColorDrawable).color

    /**
     * Idling the main looper runs anything the click posted, such as delayed steps, before the
     * test asserts.
     */
    private fun next(activity: android.app.Activity, id: Int) {
        activity.findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun insertMarksWrongGapsLogsThemAndCountsThemInTheStatistics() {
        var activity = launch(ExerciseInsertActivity::class.java, startExercise("Insert", 0))
        // The progress maximum is 3, one step per sentence of this run. It stays 3 on every
        // relaunch below.
        assertEquals(3, activity.progressbar.max)
        val before = StandIn.logs("einsetzen").size
        val sentence = activity.sentenceView
        // Gaps are found by their tags. "n" at tag 6 is wrong and "ll" at tag 20 is right. The
        // logged user_input shows the wrong gap filled into the sentence: "Die Sone" against "Die
        // Sonne".
        sentence.findViewWithTag<EditText>(6).setText("n")
        sentence.findViewWithTag<EditText>(20).setText("ll")
        next(activity, R.id.buttonInsertNextExercise)

        assertEquals(Color.RED, color(sentence.findViewWithTag<EditText>(6)))
        assertEquals(Color.GREEN, color(sentence.findViewWithTag<EditText>(20)))
        // After a check that finds a wrong gap, the button stays disabled until the gap is
        // corrected.
        assertFalse(activity.nextExerciseButton.isEnabled)
        val log = newLog("einsetzen", before)
        assertEquals("checked", log.get("state").asString)
        val error = log.getAsJsonArray("input_errors")[0].asJsonObject
        assertEquals("Die Sonne scheint hell.", error.get("correct_sentence").asString)
        assertEquals("Die Sone scheint hell.", error.get("user_input").asString)

        // Once the gap is corrected with "nn", the button reads "Weiter". The next click leaves
        // the sentence.
        sentence.findViewWithTag<EditText>(6).setText("nn")
        next(activity, R.id.buttonInsertNextExercise)
        assertEquals("Weiter", activity.nextExerciseButton.text.toString())
        next(activity, R.id.buttonInsertNextExercise)

        // Each remaining sentence has one gap. The first click checks it and the second click
        // moves on to the next intent.
        for (answer in listOf(7 to "d", 3 to "W")) {
            activity = launch(ExerciseInsertActivity::class.java, nextStarted(activity)!!)
            assertEquals(3, activity.progressbar.max)
            activity.sentenceView.findViewWithTag<EditText>(answer.first).setText(answer.second)
            next(activity, R.id.buttonInsertNextExercise)
            next(activity, R.id.buttonInsertNextExercise)
        }
        val statistic = nextStarted(activity)!!
        assertEquals(ExerciseStatisticActivity::class.java.name, statistic.component!!.className)
        // The corrected first sentence still counts, so one wrong sentence reaches the statistic.
        assertEquals(1, statistic.getIntExtra("numberOfWrongData", -1))
    }

    @Test
    fun errorLogsWrongClicksAndWrongJustifications() {
        val activity = launch(ExerciseErrorActivity::class.java, startExercise("Error", 0))
        val sentence = activity.sentenceView
        assertEquals("Hunt", sentence.findViewWithTag<Button>(1).text.toString())
        val before = StandIn.logs("fehlerstellen").size

        // Tag 0 is a correct word. Clicking it logs an incorrect_click with that index and
        // sentence_id 1.
        sentence.findViewWithTag<Button>(0).performClick()
        val wrongClick = newLog("fehlerstellen", before).getAsJsonObject("input_errors")
        assertEquals("incorrect_click", wrongClick.get("type").asString)
        assertEquals(0, wrongClick.get("index").asInt)
        assertEquals(1, wrongClick.get("sentence_id").asInt)

        sentence.findViewWithTag<Button>(1).performClick()
        var popup = activity.errorPopupWindow.contentView
        val boxes = popup.findViewById<LinearLayout>(R.id.linearLayoutErrorPopupJustifications)
        assertEquals(listOf("Verlängern: d oder t", "Nomen schreibt man groß."), texts(boxes))
        (boxes.getChildAt(0) as CheckBox).performClick()
        popup.findViewById<Button>(R.id.buttonErrorPopup).performClick()
        popup.findViewById<Button>(R.id.buttonErrorPopup).performClick()
        assertEquals("Hund", sentence.findViewWithTag<Button>(1).text.toString())
        assertFalse(activity.nextExerciseButton.isEnabled)

        // For tag 4, the popup button is pressed with no box checked. This logs a justification
        // error that lists the missed reason. It uses before + 1 because the incorrect-click log
        // already follows before.
        sentence.findViewWithTag<Button>(4).performClick()
        popup = activity.errorPopupWindow.contentView
        popup.findViewById<Button>(R.id.buttonErrorPopup).performClick()
        val justification = newLog("fehlerstellen", before + 1).getAsJsonObject("input_errors")
        assertEquals("justification", justification.get("type").asString)
        assertEquals("Nomen schreibt man groß.", justification.getAsJsonArray("values")[0].asJsonObject.get("text").asString)
        popup.findViewById<Button>(R.id.buttonErrorPopup).performClick()
        assertEquals("Du hast 2 von 2 Fehler gefunden", activity.foundErrorTextView.text.toString())
        assertTrue(activity.nextExerciseButton.isEnabled)

        next(activity, R.id.buttonErrorNextExercise)
        val nextSentence = nextStarted(activity)!!
        assertEquals(ExerciseErrorActivity::class.java.name, nextSentence.component!!.className)
        // Both the wrong click and the wrong justification count, so the next sentence starts with
        // 2 wrong data.
        assertEquals(2, nextSentence.getIntExtra("numberOfWrongData", 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun errorSentenceRowsShowLongWordsWhole() {
        val activity = launch(ExerciseErrorActivity::class.java, startExercise("Error", 1))
        val rows = (0 until activity.sentenceView.childCount).map { activity.sentenceView.getChildAt(it) as LinearLayout }
        val words = rows.flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as Button } }
        assertEquals(listOf("Morgen", "schreiben", "Kinder", "spannende", "texte."), words.map { it.text.toString() })
        // Each word's laid-out width must be at least its width when measured without limits. A
        // shorter width would mean a row cut or squeezed a long word.
        for (word in words) {
            val shown = word.width
            word.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            assertTrue(word.text.toString(), shown >= word.measuredWidth)
        }
    }

    /**
     * The target moves by its own centre. For a target centre at 600, a word 200 wide and word.x
     * 100, the move goes to 400, which puts the word's centre on the target.
     */
    private fun drag(activity: ExerciseMatchActivity, target: View) {
        val word = activity.wordLinearLayout
        val rect = Rect()
        target.getGlobalVisibleRect(rect)
        val x = rect.exactCenterX() - word.width / 2 - word.x
        val y = rect.exactCenterY() - word.height / 2 - word.y
        for (event in listOf(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0),
                MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, x, y, 0),
                MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, x, y, 0))) {
            word.dispatchTouchEvent(event)
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun matchDragAndDropCountsMissedAndWrongCategories() {
        val activity = launch(ExerciseMatchActivity::class.java, startExercise("Match", 0))
        // Idling lets the layout finish, so the target views have positions for
        // getGlobalVisibleRect.
        shadowOf(Looper.getMainLooper()).idle()
        // The categories map an index to a pair of a text and a flag for whether the category is
        // correct.
        val wrong = activity.categories.entries.first { !it.value.second }.key
        val right = activity.categories.entries.filter { it.value.second }.map { it.key }
        val before = StandIn.logs("zuordnen").size

        drag(activity, activity.categoryLinearLayouts[wrong])
        assertEquals(setOf(wrong), activity.selectedCategories.keys)
        next(activity, R.id.buttonMatchNextExercise)

        // The errors are the one wrong drop plus every right category that was missed. With two
        // right categories, this gives 3.
        assertEquals(1 + right.size, activity.errors)
        val error = newLog("zuordnen", before).getAsJsonObject("input_errors")
        assertEquals(activity.currentWord!!.text, error.get("word").asString)
        assertEquals(1 + right.size, error.getAsJsonArray("categories_selected").size())
        next(activity, R.id.buttonMatchNextExercise)
        assertEquals(1 + right.size, nextStarted(activity)!!.getIntExtra("errors", 0))
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun matchDragAndDropOntoTheRightCategoriesIsCorrect() {
        val activity = launch(ExerciseMatchActivity::class.java, startExercise("Match", 0))
        shadowOf(Looper.getMainLooper()).idle()
        for (category in activity.categories.filter { it.value.second }.keys) {
            drag(activity, activity.categoryLinearLayouts[category])
        }
        next(activity, R.id.buttonMatchNextExercise)

        assertEquals(0, activity.errors)
        assertTrue(texts(activity.linearLayoutResult).single().startsWith("😃 Super"))
    }

    @Test
    fun matchWriteChecksTheWordUnderEachCategory() {
        val activity = launch(ExerciseMatchActivity::class.java, startExercise("Match", 1))
        val word = activity.currentWord!!.text
        val before = StandIn.logs("zuordnen").size
        // In the write variant, each category row has an EditText as its second child. The word is
        // typed under the right categories and left empty elsewhere.
        for ((index, category) in activity.categories) {
            val input = activity.categoryLinearLayouts[index].getChildAt(1) as EditText
            input.setText(if (category.second) word else "")
        }
        val wrong = activity.categories.entries.first { !it.value.second }.key
        (activity.categoryLinearLayouts[wrong].getChildAt(1) as EditText).setText(word)
        next(activity, R.id.buttonMatchNextExercise)

        // Only the extra entry under one wrong category counts. Its text is the first entry of
        // categories_input.
        assertEquals(1, activity.errors)
        val error = newLog("zuordnen", before).getAsJsonObject("input_errors")
        assertEquals("write", newLog("zuordnen", before).get("type").asString)
        assertEquals(activity.categories[wrong]!!.first, error.getAsJsonArray("categories_input")[0].asJsonObject.get("text").asString)

        // Eleven seconds later nothing has been started, so a checked write page does not move on
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertNull(nextStarted(activity))
    }

    @Test
    fun wheelShowsTheResultAndLogsAWrongSpelling() {
        var activity = launch(ExerciseWheelActivity::class.java, startExercise("Wheel", 0))
        val before = StandIn.logs("gluecksrad").size
        val word = activity.wordsParts.single().correct
        // A lower-case spelling with an extra "x" is wrong. The result then lists both the input
        // and the correct word.
        activity.linearLayoutWriteWords.findViewWithTag<EditText>(0).setText(word.lowercase() + "x")
        next(activity, R.id.buttonWheelNextExercise)

        assertEquals(1, activity.errors)
        assertTrue(texts(activity.linearLayoutResultWords).containsAll(listOf(word.lowercase() + "x", word)))
        val error = newLog("gluecksrad", before).getAsJsonObject("input_errors")
        assertEquals(word, error.get("word").asString)
        next(activity, R.id.buttonWheelNextExercise)

        // The next page takes the error count from the intent, so a correct answer there keeps
        // errors at 1.
        activity = launch(ExerciseWheelActivity::class.java, nextStarted(activity)!!)
        activity.linearLayoutWriteWords.findViewWithTag<EditText>(1).setText(activity.wordsParts.single().correct)
        next(activity, R.id.buttonWheelNextExercise)
        assertEquals(1, activity.errors)
        assertTrue(texts(activity.linearLayoutResultWords).single().startsWith("😃 Super"))
    }

    @Test
    fun wheelWriteTimerStopsOnceThePageIsCheckedOrLeft() {
        val activity = launch(ExerciseWheelActivity::class.java, startExercise("Wheel", 1))
        // After the check, 61 seconds pass with no start, so the write timer has stopped.
        next(activity, R.id.buttonWheelNextExercise)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertNull(nextStarted(activity))

        val left = Robolectric.buildActivity(ExerciseWheelActivity::class.java,
            startExercise("Wheel", 1).setClass(context, ExerciseWheelActivity::class.java)).setup()
        // A destroyed page must not count its timeout as an error later.
        left.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(0, left.get().errors)
    }

    private fun inputs(layout: LinearLayout) = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<EditText>()

    @Test
    fun wordsRunsReadWriteAndCheckOverEveryPage() {
        var activity = launch(ExerciseWordsActivity::class.java, startExercise("Words", 0))
        // Progress shows "0 / 2" on the first page. The click on the first part of row 2 is logged
        // later as grapheme_clicked index 0.
        assertEquals("0 / 2", activity.progressbarTextView.text.toString())
        val words = activity.wordsParts.map { it.correct }
        val firstPart = (activity.linearLayoutWords.getChildAt(2) as LinearLayout).getChildAt(0)
        firstPart.performClick()
        val before = StandIn.logs("merkwoerter").size

        // The first click ends the read phase and shows the inputs. Words are typed in a different
        // order, and "Falsch" is wrong.
        next(activity, R.id.buttonWordsNextExercise)
        val inputs = inputs(activity.linearLayoutWords)
        inputs[0].setText(words[1])
        inputs[1].setText("Falsch")
        next(activity, R.id.buttonWordsNextExercise)

        assertEquals(1, activity.errors)
        assertTrue(texts(activity.linearLayoutWords).containsAll(listOf("Falsch", words[1])))
        val error = newLog("merkwoerter", before).getAsJsonObject("input_errors")
        assertEquals(words[1], error.get("word").asString)
        // The error names words[1] and lists every typed entry in input order.
        assertEquals(listOf(words[1], "Falsch"), error.getAsJsonArray("user_input").map { it.asString })
        assertEquals(0, error.getAsJsonArray("grapheme_clicked")[0].asJsonObject.get("index").asInt)
        next(activity, R.id.buttonWordsNextExercise)

        activity = launch(ExerciseWordsActivity::class.java, nextStarted(activity)!!)
        assertEquals(2, activity.wordsParts.size)
        next(activity, R.id.buttonWordsNextExercise)
        val secondInputs = inputs(activity.linearLayoutWords)
        activity.wordsParts.forEachIndexed { index, word -> secondInputs[index].setText(word.correct) }
        next(activity, R.id.buttonWordsNextExercise)
        assertTrue(texts(activity.linearLayoutWords).single().startsWith("😃 Super"))
        next(activity, R.id.buttonWordsNextExercise)

        val statistic = nextStarted(activity)!!
        assertEquals(ExerciseStatisticActivity::class.java.name, statistic.component!!.className)
        assertEquals(1, statistic.getIntExtra("numberOfWrongData", -1))
        // The statistic intent carries the finished log as a JSON string.
        assertEquals("finished", com.google.gson.JsonParser.parseString(statistic.getStringExtra("log")).asJsonObject.get("state").asString)
    }

    @Test
    fun wordsTimersEndReadingAndWriting() {
        val activity = launch(ExerciseWordsActivity::class.java, startExercise("Words", 1))
        assertEquals(View.VISIBLE, activity.timerTextView.visibility)

        // After 11 seconds the read phase ends and an input takes the second row. After 31 seconds
        // more, the write timeout counts one error and the button shows "Weiter".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(activity.linearLayoutWords.getChildAt(1) is EditText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(1, activity.errors)
        assertEquals("Weiter", activity.nextExerciseButton.text.toString())
    }

    private val exitButtons = mapOf("Insert" to R.id.buttonInsertExitExercise, "Error" to R.id.buttonErrorExitExercise,
        "Match" to R.id.buttonMatchExitExercise, "Wheel" to R.id.buttonWheelExitExercise, "Words" to R.id.buttonWordsExitExercise)

    @Test
    fun everyExerciseAsksBeforeItIsLeftEarly() {
        val exits = mapOf(
            ExerciseInsertActivity::class.java to "Insert", ExerciseErrorActivity::class.java to "Error",
            ExerciseMatchActivity::class.java to "Match", ExerciseWheelActivity::class.java to "Wheel",
            ExerciseWordsActivity::class.java to "Words")
        // Each exit asks for confirmation. Wheel returns to MainActivity and the other types
        // return to their list, and every intent keeps the exerciseId. The back button is tested
        // for every type except Wheel.
        for ((type, id) in exits) {
            val intent = startExercise(id, 0)
            val activity = launch(type, intent)
            activity.findViewById<View>(exitButtons.getValue(id)).performClick()
            confirmDialog()
            val exit = nextStarted(activity)!!
            val expected = if (id == "Wheel") MainActivity::class.java else ExerciseHomeActivity::class.java
            assertEquals(id, expected.name, exit.component!!.className)
            assertEquals(id, exit.getStringExtra("exerciseId"))

            if (id != "Wheel") {
                val again = launch(type, intent)
                again.onBackPressed()
                confirmDialog()
                assertEquals(id, expected.name, nextStarted(again)!!.component!!.className)
            }
        }
    }
}
