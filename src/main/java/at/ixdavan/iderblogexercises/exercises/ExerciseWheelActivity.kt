/*
 * Runs one page of a listening and spelling exercise: the word is spoken by a German
 * text-to-speech engine, the learner types it into a large field, and a press of the next button
 * (or the end of an optional write timer) checks the input and flips the view to the result. Each
 * page is a fresh instance of this activity, and the remaining words, page index, page count,
 * error count, log and config are passed on as intent extras, with objects encoded as JSON by
 * Gson. onCreate takes the current word off the front of the list and builds the input views, and
 * nextButtonClicked drives the evaluate-then-advance flow. After the last page the log and totals
 * go to the statistics screen.
 */
package at.ixdavan.iderblogexercises.exercises

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import at.ixdavan.iderblogexercises.ExerciseStatisticActivity
import at.ixdavan.iderblogexercises.MainActivity
import at.ixdavan.iderblogexercises.R
import at.ixdavan.iderblogexercises.globals.Api
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.GlobalFunctions
import at.ixdavan.iderblogexercises.globals.LogState
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.exercise.ItemConfig
import at.ixdavan.iderblogexercises.services.model.exercise.WordData
import at.ixdavan.iderblogexercises.services.model.exercisedata.WheelString
import at.ixdavan.iderblogexercises.services.model.log.WheelExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.WheelInputError

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Locale

class ExerciseWheelActivity: AppCompatActivity(), TextToSpeech.OnInitListener {
    val context = this
    var tts : TextToSpeech? = null
    lateinit var textViewTitle : TextView
    lateinit var scrollViewWriteWords : ScrollView
    lateinit var linearLayoutWriteWords : LinearLayout
    lateinit var scrollViewResultWords : ScrollView
    lateinit var linearLayoutResultWords : LinearLayout
    lateinit var progressbar: ProgressBar
    lateinit var progressbarTextView: TextView
    lateinit var exitExerciseButton: Button
    lateinit var nextExerciseButton: Button
    lateinit var hearWordButton: Button
    lateinit var activityView: View

    /**
     * Zero-based index of this page, read from the intent with a default of 0; the progress bar
     * shows it, and shows it plus one once the page has been evaluated.
     */
    var currentIndex : Int? = null
    /**
     * Running total across all pages; logWords adds one for each wrong word part and the total is
     * forwarded to the next page or the statistics screen.
     */
    var errors = 0
    var currentWord : WordData? = null
    /**
     * Words still to come; onCreate removes the current word, so only the later ones are
     * forwarded.
     */
    var exerciseWords : MutableList<WordData>? = null
    /**
     * Total page count. On the first page the intent carries none, so it becomes the list size;
     * for example, a list of 5 words gives 5, and the next page receives 5 with 4 words left.
     */
    var numberOfPages : Int? = null
    /**
     * Switches nextButtonClicked from evaluating the input to moving on.
     */
    var finishedWords = false
    var exerciseTitle : String? = null
    var log: WheelExerciseLog? = null
    /**
     * Word parts for the current page; setWords adds exactly one entry per page.
     */
    var wordsParts = mutableListOf<WheelString>()
    var sharedPreferences: SharedPreferences? = null
    var exerciseConfig : ItemConfig? = null
    var timeSecondsShowWrongInput = 0.0
    /**
     * Seconds allowed for writing; 0 means no countdown is shown or started.
     */
    var timeSecondsWrite = 0.0
    var timerWrongInput: CountDownTimer? = null
    var timerWrite: CountDownTimer? = null
    var timerTextViewWrite : TextView? = null
    /**
     * Maps each part index to whether its field holds text; checkAllInput closes the keyboard only
     * when every entry is true.
     */
    var selectedEditTexts : MutableMap<Int, Boolean> = mutableMapOf()
    var isTimerRunning = false
    /**
     * Set while the keyboard is open, so that closing it runs one input check instead of one on
     * every layout pass.
     */
    var userIsTyping = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_wheel)

        // The engine starts up in the background and reports through onInit, so the textToSpeech
        // call at the end of onCreate can come before it is ready.
        tts = TextToSpeech(context, this)
        val gson = Gson()
        sharedPreferences = SharedPreferences(this)
        activityView = findViewById(android.R.id.content)

        textViewTitle = findViewById(R.id.textViewExerciseWheelTitle)
        scrollViewWriteWords = findViewById(R.id.scrollViewWriteWheel)
        linearLayoutWriteWords = findViewById(R.id.linearLayoutWriteWheel)
        scrollViewResultWords = findViewById(R.id.scrollViewResultWheel)
        linearLayoutResultWords = findViewById(R.id.linearLayoutResultWheel)
        progressbar = findViewById(R.id.progressBarWheel)
        progressbarTextView = findViewById(R.id.progressBarWheelText)
        exitExerciseButton = findViewById(R.id.buttonWheelExitExercise)
        nextExerciseButton = findViewById(R.id.buttonWheelNextExercise)
        hearWordButton = findViewById(R.id.hearWordButton)
        nextExerciseButton.isEnabled = true
        hearWordButton.isEnabled = true

        // The log is optional; without it no log is uploaded and the statistics screen gets no log
        // extras.
        val logString = intent.getStringExtra(ExerciseExtraName.Log.property)
        if (logString != null && logString.isNotEmpty()) {
            log = gson.fromJson(logString, WheelExerciseLog::class.java)
        }

        // The error count is passed on as an int extra by nextExercise()
        errors = intent.getIntExtra(ExerciseExtraName.Errors.property, 0)

        // Gson returns null for a missing config string, which leaves both times at 0 and starts
        // no timer.
        val configString = intent.getStringExtra(ExerciseExtraName.ConfigWords.property)
        exerciseConfig = gson.fromJson(configString, ItemConfig::class.java)
        if (exerciseConfig != null) {
            timeSecondsWrite = exerciseConfig?.time_write?.toDouble() ?: 0.0
            timeSecondsShowWrongInput = exerciseConfig?.time_wrong_input?.toDouble() ?: 0.0
        }

        exerciseTitle = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property)
        textViewTitle.text = exerciseTitle
        currentIndex = intent.getIntExtra(ExerciseExtraName.CurrentIndex.property, 0)

        hearWordButton.visibility = View.VISIBLE
        scrollViewWriteWords.visibility = View.VISIBLE
        scrollViewResultWords.visibility = View.INVISIBLE

        hearWordButton.setOnClickListener { textToSpeech() }
        nextExerciseButton.setOnClickListener { nextButtonClicked() }
        exitExerciseButton.setOnClickListener {
            showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
        }

        // Called on every layout pass; only the change from keyboard open to keyboard closed runs
        // checkAllInput.
        activityView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                activityView.getWindowVisibleDisplayFrame(r)
                // A large difference between root and visible height means the soft keyboard is open
                val heightDiff: Int = activityView.rootView.height - (r.bottom - r.top)
                // For example, a root height of 2000 px and a visible frame of 1200 px give 800,
                // above the 100 px threshold, so the keyboard counts as open.
                if (heightDiff > 100) {
                    userIsTyping = true
                } else if(userIsTyping){
                    userIsTyping = false
                    checkAllInput()
                }
            }
        })

        // Without a word list no word or input view is built, but the progress text is still set
        // below.
        val wordsString = intent.getStringExtra(ExerciseExtraName.WordsDataString.property)
        if (wordsString != null && wordsString.isNotEmpty()) {
            exerciseWords = gson.fromJson(wordsString, object : TypeToken<List<WordData>>() {}.type)
            if (exerciseWords != null) {
                numberOfPages = intent.getIntExtra(ExerciseExtraName.NumberOfPages.property,
                    -1
                )
                // -1 is the default passed to getIntExtra above, so it marks a first page that got
                // no page count.
                if (numberOfPages == -1) {
                    numberOfPages = exerciseWords!!.size
                }
                progressbar.max = numberOfPages!!

                // Taking the word off the front means the list that nextExercise serialises holds
                // only the words after this one.
                currentWord = exerciseWords!!.removeAt(0)
                setWords()
                setWordsToView()
            }
        }
        if (currentIndex != null) {
            setCurrentProgress(currentIndex!!)
        } else {
            setCurrentProgress(0)
        }

        // Speaks at once for the case where the engine is already ready; otherwise onInit repeats
        // the call.
        textToSpeech()
    }

    /**
     * German is set only when the engine reports successful initialisation. The word is then read
     * aloud, as a request made before that is dropped.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts!!.language = Locale.GERMAN
            textToSpeech()
        }
    }

    /**
     * Stops the write timer, so it can't check a page that is gone, then stops speech and
     * releases the engine before the activity goes away.
     */
    override fun onDestroy() {
        timerWrite?.cancel()
        tts?.let {
            it.stop()
            it.shutdown()
        }
        super.onDestroy()
    }

    /**
     * Pairs the page index with the current word's text; nothing is added if either is missing.
     */
    private fun setWords() {
        if (currentIndex != null && currentWord != null) {
            wordsParts.add(WheelString(currentIndex!!, currentWord!!.text))
        }
    }

    /**
     * Builds the writing side in order: instructions, one input field per word part, the optional
     * countdown, and the closing hint about the Ok button.
     */
    private fun setWordsToView() {
        val instructionText = "Hör genau zu!\n" +
                "Klicke auf 'Wort anhören' und hör dir das Wort genau an!\n" +
                "Schreibe es anschließend in das große Feld.\n"
        val instructions = GlobalFunctions.descriptionLabel(context, instructionText)
        linearLayoutWriteWords.addView(instructions)

        wordsParts.forEach {
            val editText = inputEditText(it)
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
            // Each field starts out as empty, so the keyboard stays open until every field has
            // text.
            selectedEditTexts[it.index] = false
            linearLayoutWriteWords.addView(editText)
        }

        if(timeSecondsWrite > 0){
            val timerText = "Achtung! Du hast nur noch "
            timerTextViewWrite = GlobalFunctions.descriptionLabel(context, timerText + timeSecondsWrite + " Sekunden Zeit!")
            // Counts down in one-second ticks. For example, time_write 30 runs 30000 ms; the first
            // label shows "30.0" because a Double is concatenated, and later ticks show whole
            // seconds left, rounded down.
            timerWrite = object : CountDownTimer((timeSecondsWrite * 1000).toLong(), 1000){
                override fun onTick(millisUntilFinished: Long) {
                    timerTextViewWrite!!.text = timerText + millisUntilFinished / 1000 + " Sekunden Zeit!"
                }

                override fun onFinish() {
                    // Time running out is treated like a press of the button, so the page is
                    // evaluated with whatever was typed.
                    nextButtonClicked()
                }
            }
            linearLayoutWriteWords.addView(timerTextViewWrite)
            timerWrite?.start()
        }

        val endInstruction = "\nWenn du dir sicher bist,\ndass du das Wort richtig geschrieben hast,\n"+
        "klicke auf 'Ok'."
        val endInstructions = GlobalFunctions.descriptionLabel(context, endInstruction)
        linearLayoutWriteWords.addView(endInstructions)
    }

    private fun inputEditText(element : WheelString) : EditText {
        val editText = EditText(this)
        val typeFace: Typeface? = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)

        with(editText) {
            typeface = typeFace
            textSize = 40f
            gravity =  Gravity.CENTER
            // The tag holds the part index, which ties the field to its WheelString entry.
            tag = element.index
            setTextColor(Color.BLACK)
            maxLines = 1
            setSingleLine(true)
            // The visible-password variation together with the no-suggestions flag keeps the
            // keyboard from offering suggestions or corrections, so the learner's own spelling is
            // what gets checked.
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        editText.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Each key event refreshes the field's filled flag before Enter is looked at.
                selectedEditTexts[element.index] = editText.text.isNotEmpty()
                // Enter is acted on only at key-up and is then consumed; every other key returns
                // false so the field handles it as usual.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        checkAllInput()
                        return true
                    }
                }
                return false
            }
        })
        // The lambda copies the field's text into element.input, which logWords later shows and
        // logs as the learner's answer.
        editText.afterTextChanged {
            element.input = editText.text.toString()
        }

        return editText
    }

    /**
     * Closes the keyboard once no registered field is empty; with no fields registered, the
     * filtered map is empty and the keyboard is closed too.
     */
    private fun checkAllInput() {
        val emptyInputs = selectedEditTexts.filterNot {
            (_, value) -> value
        }
        if(emptyInputs.isEmpty()){
            hideKeyboard()
        }
    }

    /**
     * For each wrong part it shows the learner's text on red and the correct word on green,
     * uploads the log and counts an error; if no part is wrong it shows a praise label instead.
     */
    private fun logWords() {
        var hasError = false
        wordsParts.forEach {
            if(!it.isCorrect){
                // An empty result layout means this is the first wrong part, so the header is
                // added just once.
                if(linearLayoutResultWords.childCount < 1) {
                    val errorDescriptionText = "Oje ☹️\n"+
                            "Du hast das Wort leider falsch geschrieben.\n"
                    val descriptionLabel = GlobalFunctions.descriptionLabel(context, errorDescriptionText)
                    descriptionLabel.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)
                    linearLayoutResultWords.addView(descriptionLabel)
                }
                // A part whose input was never set is shown as an empty label.
                val newLabelText: String = it.input ?: ""
                val labelInput = GlobalFunctions.stringLabel(context, newLabelText)
                labelInput.setBackgroundColor(Color.RED)
                linearLayoutResultWords.addView(labelInput)

                val labelCorrect = GlobalFunctions.stringLabel(context, it.correct)
                labelCorrect.setBackgroundColor(Color.GREEN)
                linearLayoutResultWords.addView(labelCorrect)

                val subTitle = "\nSchau dir das Wort nochmal genauer an!"
                val textView = GlobalFunctions.descriptionLabel(context, subTitle)
                linearLayoutResultWords.addView(textView)
                // The log is marked checked and uploaded with the wrong word and the learner's
                // input, once for each wrong part.
                if (log != null) {
                    log!!.state = LogState.Checked.property
                    val inputError = WheelInputError()
                    inputError.word = it.correct
                    inputError.user_input = it.input ?: ""
                    log!!.input_errors = inputError
                    val logUrl = Api.Url.property + ExerciseIdApi.Wheel.property + Api.ExerciseLogs.property

                    GlobalFunctions.uploadLog(context, log!!, logUrl)
                }
                errors++
                hasError = true
            }
        }

        if(!hasError){
            val resultText = "😃 Super, du hast das Wort richtig geschrieben."
            val descriptionLabel = GlobalFunctions.descriptionLabel(context, resultText)
            descriptionLabel.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)
            descriptionLabel.textSize = 32F
            linearLayoutResultWords.addView(descriptionLabel)
        }
    }

    /**
     * A missing page count is treated as 1. For example, index 2 with 5 pages shows "2 / 5" and
     * sets the bar to 2.
     */
    private fun setCurrentProgress(index: Int) {
        if (numberOfPages == null) {
            numberOfPages = 1
        }
        progressbarTextView.text = "$index / $numberOfPages"
        progressbar.progress = index
    }

    /**
     * Collapses the writing side to zero width, then swaps visibility and widens the result side,
     * so the result appears only after the writing side is flat.
     */
    private fun flipToResultWords(){
        val oa1 = ObjectAnimator.ofFloat(linearLayoutWriteWords, "scaleX", 1f, 0f)
        val oa2 = ObjectAnimator.ofFloat(linearLayoutResultWords, "scaleX", 0f, 1f)
        oa1.interpolator = DecelerateInterpolator()
        oa2.interpolator = AccelerateDecelerateInterpolator()

        oa1.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                scrollViewWriteWords.visibility = View.INVISIBLE
                scrollViewResultWords.visibility = View.VISIBLE
                oa2.start()
            }
        })
        oa1.start()
    }

    /**
     * Reads out the correct text of each word part; nothing happens while the engine is null.
     */
    private fun textToSpeech(){
        if(tts != null){
            wordsParts.forEach {
                // QUEUE_FLUSH cuts off any speech still playing.
                tts!!.speak(it.correct, TextToSpeech.QUEUE_FLUSH, null, "")
            }
        }
    }

    /**
     * Works in two steps. The first press evaluates and flips to the result, and the second press
     * moves on. The write timer's onFinish also calls this method, and the first press stops it.
     */
    private fun nextButtonClicked(){
        if (!finishedWords) {
            hearWordButton.isEnabled = false
            finishedWords = true
            timerWrite?.cancel()

            logWords()
            flipToResultWords()

            // For example, with 5 pages and currentIndex 4 this is the last page, so the button
            // reads "Fertig" and the next press opens the statistics.
            if (numberOfPages != null && currentIndex!! + 1 == numberOfPages) {
                nextExerciseButton.text = "Fertig"
            } else {
                nextExerciseButton.text = "Weiter"
            }
            // The progress moves one step because this page now counts as done.
            setCurrentProgress(currentIndex!! + 1)
        }
        else{
            // Disabled so that a second press can't start the next activity twice.
            nextExerciseButton.isEnabled = false
            if (numberOfPages != null && currentIndex!! + 1 == numberOfPages) {
                statisticsExercise()
            } else {
                nextExercise()
            }
        }
    }

    /**
     * Starts a new instance for the next page with the index one higher and the rest of the state
     * forwarded; finish removes this page from the back stack.
     */
    private fun nextExercise(){
        val gson = Gson()
        val intent = Intent(this, ExerciseWheelActivity::class.java)
        intent.putExtra(ExerciseExtraName.CurrentIndex.property, currentIndex!! + 1)
        var value = gson.toJson(exerciseWords)
        intent.putExtra(ExerciseExtraName.WordsDataString.property, value)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        intent.putExtra(ExerciseExtraName.NumberOfPages.property, numberOfPages)
        value = gson.toJson(log)
        intent.putExtra(ExerciseExtraName.Log.property, value)
        // Sent as an int so that the next page's getIntExtra for Errors reads it.
        intent.putExtra(ExerciseExtraName.Errors.property, errors)
        value = gson.toJson(exerciseConfig)
        intent.putExtra(ExerciseExtraName.ConfigWords.property, value)
        startActivity(intent)
        finish()
    }

    /**
     * Marks the log finished with a timestamp in seconds and empty input errors before handing it
     * over; the URL, page count and error count are passed only when a log exists.
     */
    private fun statisticsExercise(){
        val intent = Intent(this, ExerciseStatisticActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Wheel.name)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        if (log != null) {
            log!!.state = LogState.Finished.property
            log!!.timestamp = System.currentTimeMillis() / 1000
            log!!.input_errors = WheelInputError("", "")
            val gson = Gson()
            val logValues = gson.toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logValues)
            val url = Api.Url.property + ExerciseIdApi.Wheel.property + Api.ExerciseLogs.property
            intent.putExtra(ExerciseExtraName.LogUrlString.property, url)
            intent.putExtra(ExerciseExtraName.NumberOfPages.property, numberOfPages)
            intent.putExtra(ExerciseExtraName.NumberOfWrongData.property, errors)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Choosing "Ja" leaves the exercise through exitExercise; "Nein" only closes the dialog.
     */
    private fun showYesNoAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        val dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        exitExercise()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        return
                    }
                }
            }
        }

        builder.setPositiveButton("Ja", dialogClickListener)
        builder.setNegativeButton("Nein", dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
    /**
     * Returns to the main screen with the wheel exercise id and finishes this page, so no log is
     * uploaded and no statistics are shown.
     */
    private fun exitExercise() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Wheel.name)
        startActivity(intent)
        finish()
    }
}
