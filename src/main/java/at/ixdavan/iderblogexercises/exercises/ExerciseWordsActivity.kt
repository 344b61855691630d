/*
 * Runs one page of the words exercise per activity instance. onCreate takes up to words_per_round
 * words off the front of the JSON word list, and setReadWordsToView shows each one split into
 * parts by getWordParts. Each Next press or timer end then moves step through reading, writing and
 * checking. logWords counts and shows the wrong words and, with a log, uploads a Checked log for
 * each. The third press restarts the activity with the remaining words, page index, error count,
 * log and config, or opens the statistics screen after the last page.
 */
package at.ixdavan.iderblogexercises.exercises

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import at.ixdavan.iderblogexercises.ExerciseHomeActivity
import at.ixdavan.iderblogexercises.ExerciseStatisticActivity
import at.ixdavan.iderblogexercises.R
import at.ixdavan.iderblogexercises.globals.Api
import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalDataSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.GlobalFunctions
import at.ixdavan.iderblogexercises.globals.LogState
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.exercise.AdditionalDataGrapheme
import at.ixdavan.iderblogexercises.services.model.exercise.ItemConfig
import at.ixdavan.iderblogexercises.services.model.exercise.WordData
import at.ixdavan.iderblogexercises.services.model.exercisedata.WordsString
import at.ixdavan.iderblogexercises.services.model.log.WordsExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.WordsInputDataGraphem
import at.ixdavan.iderblogexercises.services.model.log.WordsInputError

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Shows one round of words per activity instance: the words are read (split into their
 * graphemes), then written from memory, then checked. nextExercise() restarts this activity with
 * the remaining words, as the Wheel and Match exercises do.
 */
class ExerciseWordsActivity : AppCompatActivity() {
    /**
     * The activity itself, used as the Context for labels and log uploads.
     */
    val context = this
    lateinit var textViewTitle: TextView
    lateinit var timerTextView: TextView
    lateinit var linearLayoutWords: LinearLayout
    lateinit var progressbar: ProgressBar
    lateinit var progressbarTextView: TextView
    lateinit var exitExerciseButton: Button
    lateinit var nextExerciseButton: Button

    /**
     * Zero-based page index, 0 on the first page.
     */
    var currentIndex: Int? = null
    /**
     * Wrong words over all pages so far, passed on as an Int extra.
     */
    var errors = 0
    /**
     * Total number of pages, worked out on the first page and then passed on.
     */
    var numberOfPages: Int? = null
    var exerciseTitle: String? = null
    /**
     * Words not yet shown; onCreate removes this page's words from the front.
     */
    var exerciseWords: MutableList<WordData>? = null
    var exerciseConfig: ItemConfig? = null
    var log: WordsExerciseLog? = null
    /**
     * Graphemes used to split words into parts; empty when none are stored.
     */
    var grapheme: List<String> = listOf()
    /**
     * This page's words, each with its index, correct text, typed input and clicked parts.
     */
    var wordsParts = mutableListOf<WordsString>()
    /**
     * 0 while the words are read, 1 while they are written, 2 once they are checked.
     */
    var step = 0
    /**
     * The one running countdown, for reading, writing or hiding wrong inputs; onDestroy cancels
     * it.
     */
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_words)
        val gson = Gson()

        textViewTitle = findViewById(R.id.textViewWordsExerciseTitle)
        timerTextView = findViewById(R.id.textViewWordsTimer)
        linearLayoutWords = findViewById(R.id.linearLayoutWords)
        progressbar = findViewById(R.id.progressBarWords)
        progressbarTextView = findViewById(R.id.textViewWordsProgressBar)
        exitExerciseButton = findViewById(R.id.buttonWordsExitExercise)
        nextExerciseButton = findViewById(R.id.buttonWordsNextExercise)

        val logString = intent.getStringExtra(ExerciseExtraName.Log.property)
        // Without a log extra, log stays null, and no log is uploaded or passed on to the
        // statistics screen.
        if (!logString.isNullOrEmpty()) {
            log = gson.fromJson(logString, WordsExerciseLog::class.java)
        }
        // The Errors extra holds an Int here, unlike the JSON list the insert exercise sends under
        // the same key.
        errors = intent.getIntExtra(ExerciseExtraName.Errors.property, 0)
        exerciseConfig = gson.fromJson(intent.getStringExtra(ExerciseExtraName.ConfigWords.property), ItemConfig::class.java)
        exerciseTitle = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property)
        textViewTitle.text = exerciseTitle
        currentIndex = intent.getIntExtra(ExerciseExtraName.CurrentIndex.property, 0)

        // Graphemes come from the app's preferences, not from the intent.
        val graphemeString = SharedPreferences(this)
            .getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Grapheme.property)
        grapheme = gson.fromJson(graphemeString, AdditionalDataGrapheme::class.java)?.data ?: listOf()

        // A page takes words_per_round words from the front; the rest goes to the next page.
        val wordsPerRound = exerciseConfig?.words_per_round ?: 1
        val wordsString = intent.getStringExtra(ExerciseExtraName.WordsDataString.property)
        if (!wordsString.isNullOrEmpty()) {
            exerciseWords = gson.fromJson(wordsString, object : TypeToken<List<WordData>>() {}.type)
        }
        // -1 marks the first page. The total is then the word count divided by words_per_round,
        // rounded down, so 6 words at 3 per round give 2 pages, and 7 words also give 2.
        numberOfPages = intent.getIntExtra(ExerciseExtraName.NumberOfPages.property, -1)
        if (numberOfPages == -1) {
            numberOfPages = (exerciseWords?.size ?: 0) / wordsPerRound
        }
        // Moves up to words_per_round words off the front into wordsParts, indexed from 0 on each
        // page; the rest stays in exerciseWords for the next page.
        exerciseWords?.let { words ->
            for (index in 0 until minOf(wordsPerRound, words.size)) {
                wordsParts.add(WordsString(index, words.removeAt(0).text))
            }
        }

        // The bar runs from 0 to numberOfPages, and currentIndex pages count as done.
        progressbar.max = numberOfPages!!
        setCurrentProgress(currentIndex!!)

        nextExerciseButton.setOnClickListener { nextButtonClicked() }
        exitExerciseButton.setOnClickListener {
            showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
        }

        setReadWordsToView()
    }

    /**
     * Cancelling keeps a running countdown from calling nextButtonClicked after the activity is
     * gone.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
    }

    /**
     * Starts the phase's timer when seconds is set; its end counts as a press on Next.
     */
    private fun startTimer(seconds: Int?) {
        // Only one countdown runs, because the previous one is cancelled before a new one starts.
        timer?.cancel()
        timerTextView.visibility = View.GONE
        // No time, or a time of 0 or less, leaves the phase without a timer and with the text
        // hidden.
        if (seconds == null || seconds <= 0) {
            return
        }
        val timerText = "Achtung! Du hast nur noch "
        timerTextView.visibility = View.VISIBLE
        timerTextView.text = timerText + seconds + " Sekunden Zeit!"
        timer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, rounded down: 9850 ms shows 9.
                timerTextView.text = timerText + millisUntilFinished / 1000 + " Sekunden Zeit!"
            }

            override fun onFinish() {
                nextButtonClicked()
            }
        }
        timer?.start()
    }

    /**
     * Shows each page word as a row of part labels, clickable when chars_clickable is set, then
     * starts the reading timer.
     */
    private fun setReadWordsToView() {
        linearLayoutWords.addView(GlobalFunctions.descriptionLabel(context, "Lies die Wörter genau!"))
        wordsParts.forEach { word ->
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            // Parts come from getWordParts, so each known grapheme becomes one label.
            word.correct.getWordParts(grapheme).forEachIndexed { index, part ->
                val label = GlobalFunctions.stringLabel(context, part)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(4, 4, 4, 4)
                label.layoutParams = params
                if (exerciseConfig?.chars_clickable == true) {
                    // A click marks the part and records it once for this word.
                    label.setOnClickListener {
                        if (word.graphemeClicked.none { it.index == index }) {
                            label.setBackgroundColor(Color.YELLOW)
                            word.graphemeClicked += WordsInputDataGraphem(index, part)
                        }
                    }
                }
                row.addView(label)
            }
            linearLayoutWords.addView(row)
        }
        startTimer(exerciseConfig?.time_read)
    }

    /**
     * Replaces the reading view with one empty single-line field per word, then starts the writing
     * timer.
     */
    private fun setWriteWordsToView() {
        linearLayoutWords.removeAllViews()
        linearLayoutWords.addView(GlobalFunctions.descriptionLabel(context, "Schreibe die Wörter auf!"))
        wordsParts.forEach { word ->
            val editText = EditText(this)
            editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            editText.textSize = 40f
            editText.setSingleLine(true)
            // Each change stores the field's text as that word's input for logWords.
            editText.afterTextChanged { word.input = it }
            linearLayoutWords.addView(editText)
        }
        startTimer(exerciseConfig?.time_write)
    }

    /**
     * With several words on the page their order is free, so each input may be any of them.
     */
    private fun logWords() {
        // Clears the fields; afterwards the view holds only the result text and the wrong words.
        linearLayoutWords.removeAllViews()
        // The correct texts of all page words, passed to isCorrect only when the page has more
        // than one word.
        val pageWords = wordsParts.map { it.correct }
        val wrongInputLabels = mutableListOf<TextView>()
        wordsParts.forEach { word ->
            if (word.isCorrect(if (pageWords.size > 1) pageWords else null)) {
                return@forEach
            }
            // errors counts each wrong word, not each page.
            errors++
            if (exerciseConfig?.show_wrong_input == true) {
                // The typed text shows in red before the correct word in green when
                // show_wrong_input is set.
                val labelInput = GlobalFunctions.stringLabel(context, word.input)
                labelInput.setBackgroundColor(Color.RED)
                wrongInputLabels.add(labelInput)
                linearLayoutWords.addView(labelInput)
            }
            val labelCorrect = GlobalFunctions.stringLabel(context, word.correct)
            labelCorrect.setBackgroundColor(Color.GREEN)
            linearLayoutWords.addView(labelCorrect)

            // With a log, each wrong word sets it to Checked with that word's error and uploads
            // it.
            log?.let {
                it.state = LogState.Checked.property
                it.timestamp = System.currentTimeMillis() / 1000
                it.input_errors = WordsInputError(word.correct, word.graphemeClicked, pageWords, wordsParts.map { w -> w.input })
                val logUrl = Api.Url.property + ExerciseIdApi.Words.property + Api.ExerciseLogs.property
                GlobalFunctions.uploadLog(context, it, logUrl)
            }
        }
        // No child view means no wrong word was shown, since only wrong words add labels.
        val resultText = if (linearLayoutWords.childCount == 0) {
            "😃 Super, du hast alle Wörter richtig geschrieben."
        } else {
            "Oje ☹️\nSchau dir die Wörter nochmal genauer an!"
        }
        // Index 0 puts the result text above the wrong words.
        linearLayoutWords.addView(GlobalFunctions.descriptionLabel(context, resultText), 0)

        // The wrong inputs stay on screen for time_wrong_input seconds when it is set.
        val seconds = exerciseConfig?.time_wrong_input ?: 0
        if (wrongInputLabels.isNotEmpty() && seconds > 0) {
            timer = object : CountDownTimer(seconds * 1000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    wrongInputLabels.forEach { it.visibility = View.GONE }
                }
            }
            timer?.start()
        }
    }

    /**
     * Shows "index / numberOfPages" and moves the bar.
     */
    private fun setCurrentProgress(index: Int) {
        progressbarTextView.text = "$index / $numberOfPages"
        progressbar.progress = index
    }

    /**
     * The first press ends reading, the second checks the words, the third moves on.
     */
    private fun nextButtonClicked() {
        when (step) {
            0 -> {
                step = 1
                setWriteWordsToView()
            }
            1 -> {
                step = 2
                timer?.cancel()
                timerTextView.visibility = View.GONE
                hideKeyboard()
                logWords()
                // This is the last page when index + 1 equals the page count: with 2 pages, page
                // index 1.
                nextExerciseButton.text = if (currentIndex!! + 1 == numberOfPages) "Fertig" else "Weiter"
                // The page counts as done once it is checked.
                setCurrentProgress(currentIndex!! + 1)
            }
            else -> {
                // Disabled first, so a second tap cannot start another activity.
                nextExerciseButton.isEnabled = false
                // Stops at the last page or when no words remain, whichever comes first.
                if (currentIndex!! + 1 == numberOfPages || exerciseWords.isNullOrEmpty()) {
                    statisticsExercise()
                } else {
                    nextExercise()
                }
            }
        }
    }

    /**
     * Starts a new instance for the next page and finishes this one. The remaining words, running
     * error count, log and config travel as extras.
     */
    private fun nextExercise() {
        val gson = Gson()
        val intent = Intent(this, ExerciseWordsActivity::class.java)
        intent.putExtra(ExerciseExtraName.CurrentIndex.property, currentIndex!! + 1)
        // Only the words not yet shown, since onCreate removed this page's words.
        intent.putExtra(ExerciseExtraName.WordsDataString.property, gson.toJson(exerciseWords))
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        intent.putExtra(ExerciseExtraName.NumberOfPages.property, numberOfPages)
        intent.putExtra(ExerciseExtraName.Log.property, gson.toJson(log))
        intent.putExtra(ExerciseExtraName.Errors.property, errors)
        intent.putExtra(ExerciseExtraName.ConfigWords.property, gson.toJson(exerciseConfig))
        startActivity(intent)
        finish()
    }

    /**
     * Opens the statistics screen. The log, log URL, page count and error count are only added
     * when a log exists.
     */
    private fun statisticsExercise() {
        val intent = Intent(this, ExerciseStatisticActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Words.name)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        log?.let {
            it.state = LogState.Finished.property
            it.timestamp = System.currentTimeMillis() / 1000
            // The finished log carries an empty error record; wrong words were uploaded one by one
            // while checking.
            it.input_errors = WordsInputError()
            intent.putExtra(ExerciseExtraName.Log.property, Gson().toJson(it))
            val url = Api.Url.property + ExerciseIdApi.Words.property + Api.ExerciseLogs.property
            intent.putExtra(ExerciseExtraName.LogUrlString.property, url)
            intent.putExtra(ExerciseExtraName.NumberOfPages.property, numberOfPages)
            intent.putExtra(ExerciseExtraName.NumberOfWrongData.property, errors)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Only the positive button leaves the exercise.
     */
    private fun showYesNoAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                exitExercise()
            }
        }
        builder.setPositiveButton("Ja", dialogClickListener)
        builder.setNegativeButton("Nein", dialogClickListener)
        builder.create().show()
    }

    /**
     * Returns to the home screen with the words exercise's id and finishes this activity.
     */
    private fun exitExercise() {
        val intent = Intent(this, ExerciseHomeActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Words.name)
        startActivity(intent)
        finish()
    }
}

/**
 * Splits a word into parts: each known grapheme found in it becomes one part, and every other
 * character becomes its own part. Example: "Schule" with graphemes "Sch" and "ch" gives "Sch",
 * "u", "l", "e". Here "ch" at position 1 is dropped because it starts inside "Sch".
 */
fun String.getWordParts(grapheme : List<String>): MutableList<String> {
    val parts : MutableList<String> = emptyList<String>().toMutableList()
    val indexed : MutableMap<Int, String> = mutableMapOf()

    // Records only the first position of each grapheme, so later repeats are split into single
    // characters: "eiei" with "ei" gives "ei", "e", "i". When two graphemes start at the same
    // position, the one later in the list is kept.
    grapheme.forEach {
        if (this.contains(it)) {
            indexed[this.indexOf(it, 0)] = it
        }
    }

    // Ordered by start position.
    val sortedIndexed = indexed.toSortedMap().toMutableMap()
    val removeIndex : MutableList<Int> = mutableListOf()
    // Marks each entry that starts inside an earlier entry's span, from inter.key to inter.key +
    // length - 1. The earlier entry is kept, whatever its length.
    for (index in sortedIndexed) {
        val intersect : MutableMap<Int, String> = mutableMapOf()
        for (inter in sortedIndexed) {
            if (inter.key < index.key && (inter.key + inter.value.length - 1) >= index.key) {
                intersect[inter.key] = inter.value
            }
        }
        if (intersect.size > 0) {
            removeIndex.add(index.key)
        }
    }

    // Removal happens after the scan, since changing sortedIndexed while iterating over it would
    // throw.
    for (index in removeIndex.size downTo 1) {
        sortedIndexed.remove(removeIndex[index - 1])
    }

    // skip and graphemeUsed hold the start and text of the grapheme currently being passed over.
    var skip = 0
    var graphemeUsed = ""
    // Walks every character: a grapheme start adds the whole grapheme, characters inside it are
    // passed over, and all others are added alone.
    this.withIndex().forEach {
        val currentChar = it.value.toString()
        val currentIndex = it.index
        val currentGrapheme : MutableMap<Int, String> = mutableMapOf()
        for (sorted in sortedIndexed) {
            if (sorted.key == currentIndex) {
                currentGrapheme[sorted.key] = sorted.value
            }
        }

        if (currentGrapheme.size > 0) {
            graphemeUsed = currentGrapheme[currentIndex].toString()
            skip = currentIndex
            parts.add(graphemeUsed)
        } else {
            // Past the grapheme's last index the grapheme is forgotten, so this character is
            // added.
            if (graphemeUsed.isNotEmpty() && currentIndex > (graphemeUsed.length + skip - 1)) {
                graphemeUsed = ""
                skip = 0
            }

            if (graphemeUsed.isEmpty()) {
                parts.add(currentChar)
            }
        }
    }

    return parts
}
