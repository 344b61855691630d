/*
 * Runs one sentence of an error-finding exercise per activity instance. The sentence's words
 * become tappable buttons, and the positions marked as faulty show their faulty value; tapping one
 * opens a popup of justification checkboxes to tick and then check. onCreate reads the title, log,
 * justification config, progress counters and the JSON list of remaining sentences from the
 * intent. It takes the first sentence as current, then builds the word buttons and wraps them into
 * rows. Wrong taps and wrong justifications raise numberInputErrors and upload a log entry. Once
 * every faulty position is found, the next button either starts a new instance with the rest of
 * the list, or after the last sentence opens the statistics screen.
 */
package at.ixdavan.iderblogexercises.exercises

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import at.ixdavan.iderblogexercises.ExerciseHomeActivity
import at.ixdavan.iderblogexercises.ExerciseStatisticActivity
import at.ixdavan.iderblogexercises.R
import at.ixdavan.iderblogexercises.globals.Api
import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalData
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.GlobalFunctions
import at.ixdavan.iderblogexercises.globals.LogState
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.exercise.ConfigJustification
import at.ixdavan.iderblogexercises.services.model.exercisedata.ErrorItem
import at.ixdavan.iderblogexercises.services.model.exercisedata.ErrorJustification
import at.ixdavan.iderblogexercises.services.model.exercisedata.Justification
import at.ixdavan.iderblogexercises.services.model.log.ErrorExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.ErrorInputError
import at.ixdavan.iderblogexercises.services.model.log.ErrorInputErrorValue

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.math.max

class ExerciseErrorActivity : AppCompatActivity() {

    val context = this
    var exerciseTitle: String = ""
    /**
     * Holds the sentences still to come once onCreate removes the current one; it is forwarded as
     * JSON to the next instance, so it shrinks by one per sentence.
     */
    var data: MutableList<ErrorItem>? = mutableListOf()
    var currentData: ErrorItem? = null
    /**
     * Total sentence count for the whole exercise. The first instance receives 0 and uses the list
     * size before removal; later instances receive it through the intent.
     */
    var numberOfSentences: Int? = null
    /**
     * Words of the current sentence split on single spaces; index i matches button tag i and
     * faultyWords key i.
     */
    var stringParts: MutableList<Any> = mutableListOf()
    var buttons: MutableList<Button> = mutableListOf()
    var errorFound: Int = 0
    /**
     * Maps each word index covered by a fault location to whether it has been found. Its size is
     * the error total shown to the user, and when every value is true the next button is enabled.
     */
    var faultyWords: MutableMap<Int, Boolean> = mutableMapOf()
    var currentIndex: Int? = null
    /**
     * False while the popup waits for its first OK press, which grades the ticks; true afterwards,
     * when the next press closes the popup.
     */
    var isChecked: Boolean = false

    var configJustification: List<ConfigJustification>? = listOf()
    val linearLayoutSpace = 25
    var justifications: List<Justification>? = listOf()
    /**
     * Running count of wrong word taps and wrong justifications across all sentences, carried
     * forward through each intent to the statistics screen.
     */
    var numberInputErrors: Int = 0
    var errorJustifications: MutableList<ErrorJustification> = mutableListOf()
    var wrongValues: MutableList<ErrorInputErrorValue> = mutableListOf()
    var log: ErrorExerciseLog? = null
    /**
     * Built in the same order as errorJustifications, so index i in both lists refers to one
     * justification; it is cleared when the popup closes.
     */
    var justificationCheckboxes: MutableList<CheckBox> = mutableListOf()

    var clickedItemIndex: Int = 0

    lateinit var constraintLayout: ConstraintLayout
    lateinit var scrollView: ScrollView
    lateinit var sentenceView: LinearLayout
    lateinit var foundErrorTextView: TextView
    lateinit var progressbar: ProgressBar
    lateinit var progressTextView: TextView
    lateinit var exitExerciseButton: Button
    lateinit var nextExerciseButton: Button
    lateinit var errorPopupWindow: PopupWindow


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_error)
        val gson = Gson()

        constraintLayout = findViewById(R.id.constraintLayoutError)
        val textViewErrorExerciseTitle = findViewById<TextView>(R.id.textViewErrorExerciseTitle)
        exerciseTitle = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property) ?: "No Title found"
        textViewErrorExerciseTitle.setText(exerciseTitle)

        // Gson returns null for a missing extra, so log stays null and the log uploads further
        // down are skipped.
        log = gson.fromJson(intent.getStringExtra(ExerciseExtraName.Log.property), ErrorExerciseLog::class.java)

        val type = object : TypeToken<List<ConfigJustification>>() {}.type
        configJustification = gson.fromJson(intent.getStringExtra(ExerciseExtraName.ConfigJustification.property), type)

        numberOfSentences = intent.getIntExtra(ExerciseExtraName.NumberOfData.property, 0)
        numberInputErrors = intent.getIntExtra(ExerciseExtraName.NumberOfWrongData.property, 0)

        scrollView = findViewById(R.id.scrollViewError)
        sentenceView = findViewById(R.id.linearLayoutErrorSentence)
        foundErrorTextView = findViewById(R.id.textViewFoundError)
        progressbar = findViewById(R.id.progressBarError)
        progressTextView = findViewById(R.id.textViewErrorProgressBar)
        exitExerciseButton = findViewById(R.id.buttonErrorExitExercise)
        nextExerciseButton = findViewById(R.id.buttonErrorNextExercise)
        nextExerciseButton.isEnabled = false

        val sentenceDataString = intent.getStringExtra(ExerciseExtraName.SentenceDataString.property)

        currentIndex = intent.getIntExtra(ExerciseExtraName.CurrentIndex.property, 0)

        val listType = object : TypeToken<MutableList<ErrorItem>>() {}.type
        // If parsing fails, data keeps its initial empty list, no current sentence is set, and
        // setStringParts builds no buttons.
        try {
            data = gson.fromJson(sentenceDataString, listType)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val sentenceData = data
        if (sentenceData != null && sentenceData.size > 0) {
            // Zero marks the first sentence of the exercise, where the total still has to be taken
            // from the list size before the current item is removed.
            if (numberOfSentences == 0) {
                numberOfSentences = sentenceData.size
            }

            // Removing the current sentence here means that nextSentence forwards only the
            // sentences not yet shown.
            currentData = sentenceData.removeAt(0)
        }

        val nonNullCurrentIndex = currentIndex
        if (nonNullCurrentIndex != null) {
            setCurrentProgress(nonNullCurrentIndex)
        } else {
            setCurrentProgress(0)
        }

        exitExerciseButton.setOnClickListener {
            showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
        }

        nextExerciseButton.setOnClickListener {
            nextButtonClicked()
        }

        scrollView.setOnClickListener {
            hideKeyboard()
        }

        // numberOfSentences is non-null here because getIntExtra always yields an Int.
        progressbar.max = numberOfSentences!!

        // Order matters: buttons and faultyWords must be filled before the rows are laid out and
        // before the found-count text reads faultyWords.size.
        setStringParts()
        setButtonsToView()

        updateFoundErrorTextView()
    }

    /**
     * Back goes through the same confirmation as the exit button instead of leaving directly.
     */
    override fun onBackPressed() {
        showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
    }


    /**
     * Example: index 2 with 5 sentences shows "2 / 5" and sets the bar to 2 of a maximum of 5.
     */
    fun setCurrentProgress(index: Int) {
        if (numberOfSentences == null) {
            numberOfSentences = 1
        }
        progressTextView.text = "$index / $numberOfSentences"
        progressbar.progress = index
    }

    /**
     * Only the positive button acts, by leaving to the home screen; the negative button just
     * closes the dialog.
     */
    private fun showYesNoAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> exitExercise()
                    DialogInterface.BUTTON_NEGATIVE -> {
                    }
                }
            }
        builder.setPositiveButton("Ja", dialogClickListener)
        builder.setNegativeButton("Nein", dialogClickListener)
        val dialog = builder.create()
        dialog.show()
    }

    private fun exitExercise() {
        val intent = Intent(this, ExerciseHomeActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Error.name)
        startActivity(intent)
        finish()
    }

    /**
     * Example: for the text "a b c" and a fault location covering index 1 with faulty value "x",
     * the buttons read "a", "x", "c", and faultyWords becomes {1: false}.
     */
    private fun setStringParts() {
        val error = currentData ?: return

        val text = error.text
        stringParts = text.trimEnd().split(" ").toMutableList()

        for (i in stringParts.indices) {
            val locations = error.fault_locations.filter { it.indices.contains(i) }

            var key = ""
            if (locations.isNotEmpty()) {
                val faultyValue = locations.first().faulty_value
                key = faultyValue.trim()
                faultyWords[i] = false
            }

            // A faulty value that is blank after trimming falls back to the sentence word itself.
            if (key == "") {
                key = stringParts[i].toString().trim()
            }

            val button = stringButton(key, i)
            button.tag = i
            buttons.add(button)
        }
    }

    private fun setButtonsToView() {
        GlobalFunctions.elementHeight
        var maxWidth = 0
        var horizontalLinearLayout = getHorizontalLinearLayout()
        var currentPositionWidth = 0

        for (button in buttons) {
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val buttonWidth = button.measuredWidth
            // Each button adds the width its text needs plus 25 px spacing. When the sum passes
            // the screen width minus 32, the filled row is added and this button starts a new row.
            currentPositionWidth += (linearLayoutSpace + buttonWidth)
            // Example: on a 1080 px screen the limit is 1048. Buttons 300, 400 and 400 px wide
            // bring the sum to 325, 750 and 1175; the third exceeds the limit, so row one keeps
            // two buttons and the next row starts at 425.
            if (!isLinearLayoutWidthInScreen(currentPositionWidth)) {
                sentenceView.addView(horizontalLinearLayout)

                horizontalLinearLayout = getHorizontalLinearLayout()
                maxWidth = currentPositionWidth - buttonWidth
                currentPositionWidth = buttonWidth + linearLayoutSpace
                GlobalFunctions.elementHeight
            }
            maxWidth = max(currentPositionWidth, maxWidth) + 40
            horizontalLinearLayout.addView(button)
        }
        // The last, partly filled row is added after the loop.
        sentenceView.addView(horizontalLinearLayout)
    }

    /**
     * Builds one transparent, single-line word button; its listener decides whether a tap hits a
     * faulty position or a correct word.
     */
    private fun stringButton(string: String, index: Int): Button {
        val button = Button(this)
        button.text = string
        button.tag = index
        button.setTextColor(Color.BLACK)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.gravity = Gravity.CENTER
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
        button.isAllCaps = false
        button.setSingleLine()
        button.setPadding(24, 5, 24, 5)

        button.setOnClickListener {

            if (currentData == null) {
                return@setOnClickListener
            }

            clickedItemIndex = index
            val buttonIndex = button.tag as Int
            // The button is made non-clickable on its first tap, so each word is scored at most
            // once.
            button.isClickable = false

            // An index missing from faultyWords means a correct word was tapped: the button
            // flashes from red to transparent over 600 ms, an input error is counted, and a
            // separate log entry is uploaded.
            if (!faultyWords.containsKey(buttonIndex)) {
                val anim: ObjectAnimator =
                    ObjectAnimator.ofObject(button, "backgroundColor", ArgbEvaluator(), Color.RED, Color.TRANSPARENT)
                anim.repeatCount = 0
                anim.repeatMode = ObjectAnimator.RESTART
                anim.duration = 600
                anim.start()

                // Every wrong click counts, with or without a log to upload.
                numberInputErrors += 1
                // A fresh log copy is used here, so this upload leaves unchanged the shared log
                // that is carried to later sentences.
                val errorLog = getErrorLog()
                if(errorLog != null) {
                    errorLog.input_errors = ErrorInputError(
                        sentenceId = currentData!!.id,
                        index = buttonIndex,
                        type = ExerciseAdditionalData.JustificationTypeIncorrectClick.property,
                        values = mutableListOf(ErrorInputErrorValue("", false, false)),
                        correctValues = mutableListOf()
                    )
                    val url = Api.Url.property + ExerciseIdApi.Error.property + Api.ExerciseLogs.property
                    GlobalFunctions.uploadLog(context, errorLog, url)
                }
                return@setOnClickListener
            }

            // A correct tap: each fault location that contains the index marks the word as found,
            // chooses the justifications to show, and opens the popup.
            for (location in currentData!!.fault_locations) {
                if (location.indices.contains(buttonIndex)) {
                    faultyWords[buttonIndex] = true

                    // Custom locations use their own justifications. Otherwise each justification
                    // keeps its value and takes its text from the config entry with the same id.
                    // If the config is null and the type is not custom, justifications keeps its
                    // previous contents.
                    when {
                        location.type == ExerciseAdditionalData.JustificationTypeCustom.property -> {
                            justifications = location.justifications
                        }
                        configJustification != null -> {
                            val newJustifications: MutableList<Justification> = mutableListOf()
                            for (justification in location.justifications) {
                                // every justification must have a matching config entry
                                val config = configJustification!!.first { it.id == justification.id }
                                val newJustification = Justification(
                                    justification.value,
                                    null,
                                    config.text
                                )
                                newJustifications.add(newJustification)
                            }
                            justifications = newJustifications
                        }
                    }

                    val returnString = stringParts[buttonIndex].toString()
                    // The popup title is the faulty value shown on the button, not the sentence
                    // word.
                    errorPopupWindow = getPopupWindow(string)
                    errorPopupWindow.showAtLocation(constraintLayout, Gravity.CENTER, 0, 0)

                    errorFound += 1
                    updateFoundErrorTextView()

                    // Once found, the button shows the sentence's own word in place of the faulty
                    // value.
                    button.text = returnString
                    button.setBackgroundColor(Color.GREEN)
                }
            }
        }
        return button
    }

    /**
     * Builds a new log with the identity fields of log, state Checked and a timestamp in whole
     * seconds; it returns null when no log came with the intent.
     */
    private fun getErrorLog(): ErrorExerciseLog? {
        if(log == null) return null
        val newLog = ErrorExerciseLog()
        newLog.user_id = log!!.user_id
        newLog.user_role = log!!.user_role
        newLog.app = log!!.app
        newLog.state = LogState.Checked.property
        newLog.session = log!!.session
        newLog.timestamp = (System.currentTimeMillis() / 1000)
        newLog.exercise_id = log!!.exercise_id
        return newLog
    }

    /**
     * The listener writes the tick state into errorJustifications at the same index, so the
     * grading press reads exactly what the user ticked.
     */
    private fun checkBox(string: String, index: Int): CheckBox {
        val checkBox = CheckBox(this)
        checkBox.text = string
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
        checkBox.setTextColor(Color.BLACK)
        checkBox.isChecked = false
        checkBox.highlightColor = Color.DKGRAY
        checkBox.buttonTintList = ColorStateList.valueOf(Color.DKGRAY)


        checkBox.setOnClickListener {
            errorJustifications[index].input = checkBox.isChecked
        }

        return checkBox
    }

    private fun getHorizontalLinearLayout(): LinearLayout {
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER
        linearLayout.setBackgroundColor(Color.TRANSPARENT)
        return linearLayout
    }

    /**
     * Reads the current display width in pixels on each call and keeps a 32 px margin; for
     * example, a 1080 px display accepts rows up to 1048.
     */
    private fun isLinearLayoutWidthInScreen(width: Int): Boolean {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        return screenWidth - 32 >= width
    }

    /**
     * Example: one found out of three faulty positions reads "Du hast 1 von 3 Fehler gefunden".
     */
    private fun updateFoundErrorTextView() {
        foundErrorTextView.setText("Du hast " + errorFound + " von " + faultyWords.size + " Fehler gefunden")
    }

    /**
     * Example: at currentIndex 3 of 5, the next index is 4, the label becomes "further", progress
     * shows 4 and nextSentence runs. At index 4, the next index 5 equals the total, so the label
     * becomes "completed", progress shows 5 and statistics open.
     */
    private fun nextButtonClicked() {
        val nonNullCurrentIndex = currentIndex
        val nonNullNumberOfSentences = numberOfSentences

        if (nonNullCurrentIndex != null && nonNullNumberOfSentences != null) {
            val nextIndex = nonNullCurrentIndex + 1
            if (nextIndex == nonNullNumberOfSentences) {
                nextExerciseButton.text = getString(R.string.completed)
            } else {
                nextExerciseButton.text = getString(R.string.further)
            }
            setCurrentProgress(nonNullCurrentIndex + 1)

            if (nonNullCurrentIndex + 1 != nonNullNumberOfSentences) {
                nextSentence()
                return
            }
        }

        // Reached after the last sentence, or when either counter is null.
        nextExerciseButton.isEnabled = false
        statisticsExercise()
    }

    /**
     * Starts a fresh instance of this activity for index plus one, passing on the remaining data,
     * the total, the error count, the config and the log. It then finishes this instance, so
     * sentences do not pile up on the back stack.
     */
    private fun nextSentence() {
        val nonNullCurrentIndex = currentIndex
        val nonNullNumberOfSentences = numberOfSentences
        if (nonNullCurrentIndex != null && nonNullNumberOfSentences != null) {
            if (nonNullCurrentIndex + 1 != nonNullNumberOfSentences) {
                val intent = Intent(this, ExerciseErrorActivity::class.java)
                intent.putExtra(ExerciseExtraName.CurrentIndex.property, nonNullCurrentIndex + 1)
                val dataString = Gson().toJson(data)
                intent.putExtra(ExerciseExtraName.SentenceDataString.property, dataString)
                intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
                intent.putExtra(ExerciseExtraName.NumberOfData.property, nonNullNumberOfSentences)
                intent.putExtra(ExerciseExtraName.NumberOfWrongData.property, numberInputErrors)
                val configDataString = Gson().toJson(configJustification)
                intent.putExtra(ExerciseExtraName.ConfigJustification.property, configDataString)
                if (log != null) {
                    val logString = Gson().toJson(log)
                    intent.putExtra(ExerciseExtraName.Log.property, logString)
                }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Marks the shared log Finished with a new timestamp and hands it to the statistics screen
     * together with the counts, the title and the log upload URL, instead of uploading it here.
     */
    private fun statisticsExercise() {
        val intent = Intent(context, ExerciseStatisticActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Error.name)
        if (log != null) {
            log!!.state = LogState.Finished.property
            log!!.timestamp = (System.currentTimeMillis() / 1000)
            val logString = Gson().toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logString)
        }
        val nonNullNumberOfSentences = numberOfSentences
        if (nonNullNumberOfSentences != null) {
            intent.putExtra(ExerciseExtraName.NumberOfData.property, nonNullNumberOfSentences)
        }
        intent.putExtra(ExerciseExtraName.NumberOfWrongData.property, numberInputErrors)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        val url = Api.Url.property + ExerciseIdApi.Error.property + Api.ExerciseLogs.property
        intent.putExtra(ExerciseExtraName.LogUrlString.property, url)
        startActivity(intent)
        finish()
    }

    /**
     * Inflates the popup layout at full size, sets its title, adds one checkbox per justification,
     * and wires the OK button to checkedButtonClicked; slide transitions are set only on API 23
     * and later.
     */
    private fun getPopupWindow(title: String): PopupWindow {
        val popUpLayout = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = popUpLayout.inflate(R.layout.activity_exercise_error_popup, null)
        val textViewTitle = customView.findViewById<TextView>(R.id.textViewErrorPopupTitle)
        val linearLayoutJustification = customView.findViewById<LinearLayout>(R.id.linearLayoutErrorPopupJustifications)
        val buttonOk = customView.findViewById<Button>(R.id.buttonErrorPopup)

        // create the popup window
        val width = LinearLayout.LayoutParams.MATCH_PARENT
        val height = LinearLayout.LayoutParams.MATCH_PARENT

        // create a PopupWindow with the given layout and size
        val popupWindow = PopupWindow(customView, width, height)
        popupWindow.elevation = 10f

        textViewTitle.text = title
        buttonOk.text = getString(R.string.check)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val enterTransition = Slide();
            enterTransition.slideEdge = Gravity.TOP;
            popupWindow.enterTransition = enterTransition;

            val exitTransition = Slide();
            exitTransition.slideEdge = Gravity.END;
            popupWindow.exitTransition = exitTransition;
        }

        setJustificationToView(linearLayoutJustification)

        buttonOk.setOnClickListener {
            checkedButtonClicked(buttonOk)
        }
        return popupWindow
    }

    /**
     * Does nothing when justifications is null. Otherwise it rebuilds errorJustifications from
     * scratch, using each entry's text (empty when null) and value, and appends each checkbox to
     * justificationCheckboxes in the same order.
     */
    private fun setJustificationToView(justificationView: LinearLayout) {
        justifications ?: return

        errorJustifications = mutableListOf()
        for (i in justifications!!.indices) {
            val text = justifications!![i].text ?: ""
            val value = justifications!![i].value
            val errorJustification = ErrorJustification(text, value)
            errorJustifications.add(errorJustification)

            val newCheckbox = checkBox(text, i)
            justificationCheckboxes.add(newCheckbox)

            justificationView.addView(newCheckbox)
        }
    }

    /**
     * Works in two phases: the first OK press grades the ticks and relabels the button, and the
     * second press dismisses the popup and clears the per-popup lists.
     */
    private fun checkedButtonClicked(okButton: Button) {
        var incorrect = false
        if (!isChecked) {
            for (i in errorJustifications.indices) {
                val justification = errorJustifications[i]
                // Each wrong justification adds one input error, records its text with the
                // expected and the given value, and turns red.
                if (justification.isCorrect == false) {
                    numberInputErrors += 1
                    wrongValues.add(ErrorInputErrorValue(justification.text, justification.correct, justification.input))
                    justificationCheckboxes[i].setBackgroundColor(Color.RED)
                    incorrect = true
                }
                // Justifications expected to be true turn green. This runs after the red step, so
                // for such an entry green replaces red.
                if (justification.correct != null) {
                    if (justification.correct!!) {
                        justificationCheckboxes[i].setBackgroundColor(Color.GREEN)
                    }
                }
            }
            isChecked = true
            okButton.text = getString(R.string.close)
        }else {
            isChecked = false
            justificationCheckboxes = mutableListOf()
            wrongValues = mutableListOf()
            errorPopupWindow.dismiss()
        }

        // Only the grading press can set incorrect; in that case the shared log is stamped
        // Checked, given this word's wrong values, and uploaded.
        if(incorrect) {
            if (log != null) {
                log!!.timestamp = (System.currentTimeMillis() / 1000)
                log!!.state = LogState.Checked.property
                val errorInputWrong = ErrorInputError(
                    sentenceId = currentData!!.id,
                    index = clickedItemIndex,
                    type = ExerciseAdditionalData.JustificationTypeJustification.property,
                    values = wrongValues,
                    correctValues = mutableListOf()
                )
                log!!.input_errors = errorInputWrong
                val url = Api.Url.property + ExerciseIdApi.Error.property + Api.ExerciseLogs.property
                GlobalFunctions.uploadLog(context, log!!, url)
            }
        }

        // Runs on both presses; once every faulty position is marked found, the next button is
        // enabled.
        val notFoundWords = faultyWords.filterValues { !it }
        if (notFoundWords.isEmpty()) {
            nextExerciseButton.isEnabled = true
        }
    }
}
