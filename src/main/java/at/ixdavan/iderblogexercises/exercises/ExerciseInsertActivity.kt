/*
 * Runs one sentence of the insert exercise per activity instance: the sentence is cut into text
 * parts and gap parts, shown as wrapping rows of TextViews and EditTexts, and checked on Next.
 * onCreate takes the first sentence off the JSON list in the intent. setStringParts then builds
 * stringParts, gapHints and selectedGaps from its gap map, which setStringPartsToView needs to
 * build the views. A check colours each gap green or red, and a wrong one records an
 * InsertInputError and uploads the log when a log exists. After a passing check, Next restarts the
 * activity with the remaining sentences, index, errors and log, or opens the statistics screen
 * after the last sentence.
 */
package at.ixdavan.iderblogexercises.exercises

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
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
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.GlobalFunctions
import at.ixdavan.iderblogexercises.globals.LogState
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.exercisedata.InsertItem
import at.ixdavan.iderblogexercises.services.model.exercisedata.InsertString
import at.ixdavan.iderblogexercises.services.model.log.InsertExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.InsertInputError

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ExerciseInsertActivity : AppCompatActivity() {

    /**
     * The activity itself, passed where a Context is needed for intents and log uploads.
     */
    val context = this
    private var exerciseTitle = ""

    /**
     * Total sentences across the whole chain. It is 0 from the intent on the first sentence and is
     * then set from the list size.
     */
    private var numberOfSentences: Int? = null
    /**
     * Zero-based position of this sentence in the chain.
     */
    private var currentIndex: Int? = null
    /**
     * Sentences still to come; the current one is removed from the front in onCreate.
     */
    var data: MutableList<InsertItem>? = mutableListOf()
    /**
     * The sentence shown by this instance, null when the received list was empty or missing.
     */
    private var currentData: InsertItem? = null
    /**
     * Maps each gap start to whether its field holds text.
     */
    private var selectedGaps = mutableMapOf<Int, Boolean>()
    /**
     * Maps each gap start to the hint text shown while that gap has focus.
     */
    private var gapHints = mutableMapOf<Int, String>()
    /**
     * Start positions of all gaps, in ascending order.
     */
    private var gaps = mutableListOf<Int>()
    /**
     * Errors from every sentence so far, carried from instance to instance as JSON.
     */
    private var inputErrors: MutableList<InsertInputError>? = mutableListOf()
    /**
     * Failed checks on this sentence; compared with showInputHintNum before a hint is shown.
     */
    private var showInputHint = 0

    /**
     * Set by a passing check; it switches Next from checking to moving on.
     */
    private var finishedSentence = false
    var log: InsertExerciseLog? = null
    var showInputHintNum: Int = 0

    /**
     * Shared hint view placed above the rows; the focused gap fills and shows it.
     */
    private var hintTextView: TextView? = null

    /**
     * Parts of the sentence in order: a String for plain text, an InsertString for a gap.
     */
    private var stringParts = mutableListOf<Any>()
    /**
     * Maps each gap start to its EditText, so logSentences can colour the field.
     */
    private val stringEditTexts = mutableMapOf<Int, EditText>()
    /**
     * Maps each gap start to the number of characters in that gap.
     */
    private val stringLengthTextViews = mutableMapOf<Int, Int>()

    lateinit var constraintLayout: ConstraintLayout
    lateinit var progressTextView: TextView
    lateinit var progressbar: ProgressBar
    lateinit var scrollView: ScrollView
    lateinit var sentenceView: LinearLayout
    lateinit var exitExerciseButton: Button
    lateinit var nextExerciseButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_insert)
        val gson = Gson()

        constraintLayout = findViewById(R.id.constraintLayoutInsert)

        // get the title
        val exerTitle = findViewById<TextView>(R.id.textViewInsertExerciseTitle)
        // A missing title extra shows the fixed fallback text.
        exerciseTitle = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property) ?: "No Title found"
        exerTitle.text = exerciseTitle

        // A missing log extra leaves log null, and then nothing is logged, uploaded or passed on.
        log = gson.fromJson(intent.getStringExtra(ExerciseExtraName.Log.property), InsertExerciseLog::class.java)
        // 0 when the extra is absent; the list size replaces it below in that case.
        numberOfSentences = intent.getIntExtra(ExerciseExtraName.NumberOfData.property, 0)

        val errorsJson = intent.getStringExtra(ExerciseExtraName.Errors.property)
        val listType = object : TypeToken<MutableList<InsertInputError>?>() {}.type
        try {
            // A parse failure sets inputErrors to null; logSentences creates a new list when it
            // needs one.
            inputErrors = gson.fromJson(errorsJson, listType)
        }
        catch (e: Exception) { e.printStackTrace(); inputErrors = null }

        scrollView = findViewById(R.id.scrollViewInsert)
        sentenceView = findViewById(R.id.linearLayoutInsertSentence)
        progressbar = findViewById(R.id.progressBarInsert)
        progressTextView = findViewById(R.id.textViewInsertProgressBar)
        exitExerciseButton = findViewById(R.id.buttonInsertExitExercise)
        nextExerciseButton = findViewById(R.id.buttonInsertNextExercise)
        // Next stays off until every gap holds text.
        nextExerciseButton.isEnabled = false

        // get the received data
        val receivedDataString = intent.getStringExtra(ExerciseExtraName.SentenceDataString.property)
        currentIndex = intent.getIntExtra(ExerciseExtraName.CurrentIndex.property, 0)
        val dataListType = object : TypeToken<MutableList<InsertItem>?>() {}.type
        try {
            // If parsing throws, data keeps its empty initial list, and a missing extra makes it
            // null. In both cases no sentence is taken below.
            data = gson.fromJson(receivedDataString, dataListType)
        }
        catch (e: Exception) { e.printStackTrace() }

        if (data != null) {
            if (data?.size!! > 0) {
                // Only the first instance gets 0, so the total is counted once, from the full
                // list.
                if (numberOfSentences != null && numberOfSentences == 0) {
                    numberOfSentences = data?.size
                }

                // Takes this sentence off the front; the rest goes to the next instance through
                // nextSentence.
                currentData = data?.removeAt(0)
            }
        }

        if (currentIndex != null) {
            setCurrentProgress(currentIndex!!)
        }
        else {
            setCurrentProgress(0)
        }

        // set the handler of exiting/finishing the exercise
        exitExerciseButton.setOnClickListener {
            showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
        }

        nextExerciseButton.setOnClickListener {
            nextButtonClicked()
        }
        // Tapping the area outside the fields closes the keyboard.
        scrollView.setOnClickListener {
            hideKeyboard()
        }
        // The bar runs from 0 to the total, so sentence index n shows n of the total.
        progressbar.max = numberOfSentences!!

        // setStringParts must run first, because setStringPartsToView and setupHintTextView read
        // stringParts and gapHints.
        setStringParts()
        setStringPartsToView()
    }

    /**
     * The back key asks for the same confirmation as the exit button instead of leaving.
     */
    override fun onBackPressed() {
        showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
    }

    /**
     * Shows "n / total" and moves the bar; a null total is first set to 1.
     */
    fun setCurrentProgress(sentenceNumber: Int) {
        if (numberOfSentences == null) {
            numberOfSentences = 1
        }

        val progress = "$sentenceNumber / $numberOfSentences"
        progressTextView.text = progress
        progressbar.progress = sentenceNumber
    }

    private fun showYesNoAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        // Only the positive button leaves; the negative one just closes the dialog.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                exitExercise()
            }
        }

        builder.setPositiveButton("Ja",dialogClickListener)
        builder.setNegativeButton("Nein",dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Returns to the home screen with the insert exercise's id and finishes this activity.
     */
    private fun exitExercise() {
        val intent = Intent(context, ExerciseHomeActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Insert.name)
        startActivity(intent)
        finish()
    }

    /**
     * Cuts currentData's text at its gap keys, which are character positions mapped to hints;
     * consecutive keys form one gap. Example: text "Der Hund" with keys "4" and "5" gives the
     * parts "Der ", InsertString(4, "Hu") and "nd". Key 4 supplies the hint, and key 5 only widens
     * the gap to two characters.
     */
    private fun setStringParts() {
        // Without gaps no parts are built, and the sentence area stays empty.
        if (currentData?.gaps == null) { return }

        // This local gaps is the sentence's key-to-hint map and hides the field of the same name;
        // the field is reached as this.gaps.
        val gaps = currentData!!.gaps!!
        // Keys are character positions stored as strings; a key that is not a number makes toInt
        // throw.
        val gapsIntKey = gaps.mapKeys { it.key.toInt() }
        var sortedInputGaps = gapsIntKey.toSortedMap()
        // Highest gap key; lastKey needs at least one gap.
        var stringLastIndexGap: Int? = sortedInputGaps.lastKey()

        val currentDataText = currentData!!.text
        // Last character index of the previous gap; -1 makes the first text part start at 0.
        var currentStartIndex = -1
        // One past the last key of the previous run.
        var possibleNextStartIndex = -1

        // The loop walks the map it started with; reassigning sortedInputGaps below only changes
        // what containsKey sees.
        for (gap in sortedInputGaps) {
            // possibleNextStartIndex - 1 is the last key of the previous run. So after a run at 4
            // and 5, key 5 comes up in this loop and is passed over.
            val startIndex = gap.key
            // * skip the key that belongs to the previous gap *
            if (startIndex != possibleNextStartIndex - 1) {
                selectedGaps[startIndex] = false
                gapHints[startIndex] = gap.value

                this.gaps.add(startIndex)

                // * add the subString before the gap without the first part *
                if (startIndex != 0) {
                    // Text between the previous gap and this one, from currentStartIndex + 1 up to
                    // but not including startIndex; "Der " in the example.
                    val subString = currentDataText.substring(currentStartIndex + 1, startIndex)
                    stringParts.add(subString)
                }

                // keySize counts how many consecutive keys belong to this gap.
                var keySize = 1
                var startIndexKey = startIndex + 1

                // * go through hashmap and save the size of the keys (1 => key, 2 => keyy / 3 => keyyy/...) *
                while (sortedInputGaps.containsKey(startIndexKey)) {
                    // Dropping the key from the lookup map moves the count on to the next
                    // position; the loop itself still walks its original map.
                    sortedInputGaps = sortedInputGaps.filterKeys { it != startIndexKey }.toSortedMap()

                    keySize++
                    startIndexKey++
                }

                // When this run ends on the highest key, the marker moves to the run's start so
                // the last-gap test below matches this run. In the example 5 is the highest key,
                // and the marker becomes 4.
                if (stringLastIndexGap != null && startIndexKey - 1 == stringLastIndexGap) {
                    stringLastIndexGap = startIndex
                }

                // * add all substrings within the key size *
                val choosedText = currentDataText.substring(startIndex, startIndex + keySize)
                stringParts.add(InsertString(startIndex, choosedText))
                // Now points at the gap's last character, 5 in the example, so the next text part
                // starts at 6.
                currentStartIndex = startIndex + keySize - 1
                stringLengthTextViews[startIndex] = choosedText.length

                // * no more sub strings *
                if (startIndex + keySize == currentDataText.length) {
                    // A gap that ends the text, such as keys 6 and 7 in "Der Hund", leaves nothing
                    // after it.
                    break
                }

                // * index is last index to check + add last sub string *
                if (startIndex == stringLastIndexGap) {
                    // Adds everything after the last gap, "nd" in the example, and stops.
                    val textPart = currentDataText.substring(startIndex + keySize, currentDataText.lastIndex + 1)
                    stringParts.add(textPart)
                    break
                }

                // Remembers the end of this run so that its next key is skipped.
                possibleNextStartIndex = startIndexKey
            }
        }

        this.gaps = this.gaps.sorted().toMutableList()
    }

    /**
     * Lays out stringParts left to right in horizontal rows. A row goes into sentenceView once the
     * next view would push its summed minWidth past the screen check, and a new row then takes
     * that view. Text parts are split into words so rows break between words; a gap becomes an
     * EditText, with a spacer on each side when a part follows it.
     */
    private fun setStringPartsToView() {

        // Summed minWidth of the views in the current row.
        var titleTextWidth = 0
        // Running value for the sentence's minimum width.
        var subStringWidthSpaceFirst = 0
        // Minimum height of the sentence, one elementHeight per row.
        var yAxe = GlobalFunctions.elementHeight   // <- default TextView height

        // First row, filled until the next view would not fit.
        var wordView = getHorizontalLinearLayout()

        // * init hint textView and add it to the view *
        setupHintTextView()

        // setupHintTextView has already added the hint view, so the rows come below it.
        for ((index, element) in stringParts.withIndex()) {
            if (element is InsertString) {
                val stringEditText = inputEditText(element)

                var subStringWithSpaceView: TextView? = null
                // A part after the gap gets a spacer on each side, so one spacer's width is
                // counted twice.
                if (index + 1 < stringParts.size) {
                    val subStringWithSpace = stringTextView(" ")
                    subStringWithSpaceView = subStringWithSpace
                    titleTextWidth += subStringWithSpace.minWidth * 2
                }

                val editTextWidth = stringEditText.minWidth
                titleTextWidth += editTextWidth

                // Check if word can be appended into current 'wordView' LinearLayout => if not then create new LinearLayout in the sentenceView
                if (!isLinearLayoutWidthInScreen(titleTextWidth)) {
                    // The full row goes into sentenceView. The new row starts with this gap and
                    // its leading spacer, and one more row height is added.
                    sentenceView.addView(wordView)

                    wordView = getHorizontalLinearLayout()
                    // Width of the row that just closed, without this gap.
                    subStringWidthSpaceFirst = titleTextWidth - editTextWidth
                    titleTextWidth = (subStringWithSpaceView?.minWidth ?: 0) + editTextWidth
                    yAxe += GlobalFunctions.elementHeight
                }

                // Each part sets the value 40 above the larger of the current row width and the
                // previous value. Rows reaching 100 and then 250 give 140 and then 290, and 330
                // after the final 40 below.
                subStringWidthSpaceFirst = 40 + maxOf(titleTextWidth, subStringWidthSpaceFirst)

                // Add the views to the current row
                if (subStringWithSpaceView != null) {
                    wordView.addView(subStringWithSpaceView)
                }

                wordView.addView(stringEditText)

                if (subStringWithSpaceView != null) {
                    wordView.addView(stringTextView(" "))
                }

                // Kept so that logSentences can colour this field after a check.
                stringEditTexts[element.index] = stringEditText
            }
            else if (element is String) {
                // Compares the last character with a space: 0 when the part ends in a space,
                // positive for any character that sorts after it, such as letters, and negative
                // for an empty part.
                val finishedByString = element.takeLast(1).compareTo(" ")
                // "Der " splits into "Der" and "". "Der" gets its space back in the loop, and the
                // empty last piece stays empty because the part ended in a space.
                val stringPartList = element.split(" ")

                for (str in stringPartList) {
                    var subString = str
                    // The last piece is found by content, so an earlier piece equal to it takes
                    // this branch too.
                    if (subString == stringPartList.last()) {
                        if (finishedByString > 0) {
                            subString += " "
                        }
                    }
                    else {
                        subString += " "
                    }

                    // Each word becomes its own TextView, so rows can break between words.
                    val subStringView = stringTextView(subString)

                    // Add view width to full minWidth value
                    titleTextWidth += subStringView.minWidth

                    // Check if word can be appended into current 'wordView' LinearLayout => if not then create new LinearLayout in the sentenceView
                    if (!isLinearLayoutWidthInScreen(titleTextWidth)) {

                        // Same row break as for gaps, with this word starting the new row.
                        sentenceView.addView(wordView)

                        wordView = getHorizontalLinearLayout()
                        subStringWidthSpaceFirst = titleTextWidth - subStringView.minWidth
                        titleTextWidth = subStringView.minWidth
                        yAxe += GlobalFunctions.elementHeight
                    }

                    // Same running width rule as for gaps.
                    subStringWidthSpaceFirst = maxOf(titleTextWidth, subStringWidthSpaceFirst) + 40

                    // Add the view to the current row
                    wordView.addView(subStringView)
                }
            }
        }

        // Add extra 40 padding
        sentenceView.minimumWidth = subStringWidthSpaceFirst + 40

        // One elementHeight per row: three rows give three times elementHeight, 180 with the
        // default of 60.
        sentenceView.minimumHeight = yAxe
        // The last row is only added here, since rows are otherwise added when the next one
        // starts.
        sentenceView.addView(wordView)
    }

    /**
     * Creates the shared hint view, grey, centred, invisible and without text. It is added to
     * sentenceView before any row, so it sits above the sentence; each gap's focus listener fills
     * and shows it.
     */
    private fun setupHintTextView() {
        hintTextView = stringTextView("")
        hintTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        hintTextView!!.setTextColor(Color.GRAY)

        // * invisible *
        hintTextView!!.visibility = View.INVISIBLE
        hintTextView!!.gravity = Gravity.CENTER

        for (element in stringParts) {
            if (element is InsertString) {
                val hintString = gapHints[element.index]
                if (hintString != null && hintString.isNotEmpty()) {
                    hintTextView!!.text = "Tipp: $hintString"
                }
            }
        }

        hintTextView!!.text = ""

        sentenceView.addView(hintTextView)
    }

    // return a TextView of a string
    private fun stringTextView(string: String): TextView {
        // Bold black 40dp text, used for sentence pieces, spacers and the hint; setupHintTextView
        // overrides the size and colour for the hint.
        val textView = TextView(this)
        textView.text = string
        textView.setTextColor(Color.BLACK)
        textView.gravity = Gravity.START
        textView.setTypeface(null, Typeface.BOLD)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)

        return textView
    }

    /**
     * Builds the field for one gap: at most three bold characters on white, tagged with the gap
     * start. A watcher tracks whether the gap is filled, and a focus listener shows or hides the
     * gap's hint.
     */
    private fun inputEditText(element: InsertString): EditText {
        val editText = EditText(this)

        editText.inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

        editText.gravity = Gravity.CENTER
        editText.tag = element.index
        editText.limitLength(3)
        editText.hint = "   "
        editText.setTypeface(null, Typeface.BOLD)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
        editText.setBackgroundColor(Color.WHITE)
        editText.setPadding(10, 0,10, 0)

        // Next is enabled only once every gap holds text and is disabled again as soon as any gap
        // is emptied. A non-empty text is also stored as the gap's input for logSentences.
        editText.afterTextChanged {

            // Finds the part with this gap's start so the input is stored on it.
            for (currentElement in stringParts) {
                if (currentElement is InsertString && currentElement.index == element.index) {
                    val textLength = editText.text.length

                    if (textLength > 0) {
                        currentElement.input = editText.text.toString()

                        selectedGaps[element.index] = true

                        // Next turns on only when every gap is marked as filled.
                        if (selectedGaps.values.all { it }) {
                            nextExerciseButton.isEnabled = true
                        }
                    }
                    else {
                        selectedGaps[element.index] = false

                        nextExerciseButton.isEnabled = false
                    }
                }
            }
        }

        // Leaving a field hides the hint, and entering one may show this gap's hint.
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                hintTextView!!.visibility = View.INVISIBLE
            }
            else {
                // Hints show only while the failed checks on this sentence do not exceed
                // showInputHintNum; with that at 0, only before the first failed check.
                if (showInputHint <= showInputHintNum) {
                    val inputHint = gapHints[element.index]
                    if (inputHint != null && hintTextView != null) {
                        hintTextView!!.visibility = View.VISIBLE
                        hintTextView!!.text = "Tipp: $inputHint"
                    }
                }
            }
        }

        return editText
    }

    // returns a LinearLayout with Horizontal orientation
    private fun getHorizontalLinearLayout(): LinearLayout {
        // A centred, transparent horizontal row for the sentence's views.
        val horizontalLinearLayout = LinearLayout(this)
        horizontalLinearLayout.orientation = LinearLayout.HORIZONTAL
        horizontalLinearLayout.gravity = Gravity.CENTER
        horizontalLinearLayout.setBackgroundColor(Color.TRANSPARENT)
        return horizontalLinearLayout
    }

    // Checks if the given width fits into the screen width minus 32 pixels
    private fun isLinearLayoutWidthInScreen(width: Int): Boolean {
        // A width counts as fitting while it is at most the screen width minus 32 pixels. On a
        // 1080-pixel screen, 1048 fits and 1049 does not.
        val screen = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(screen)

        if (screen.widthPixels - 32 < width) {
            return false
        }

        return true
    }

    /**
     * Checks every gap, colours it green or red, and builds both the full correct sentence and the
     * sentence as typed. If any gap is wrong, the sentence stays open and, with a log, the error
     * is recorded and uploaded; otherwise the sentence is marked finished.
     */
    private fun logSentences() {
        var correctSentence = ""
        var sentenceWithInput = ""
        var sentenceState = false

        for (element in stringParts) {
            if (element is InsertString) {
                // A right gap can no longer take focus, so on a retry only the red gaps can be
                // edited.
                if (element.isCorrect) {
                    stringEditTexts[element.index]?.setBackgroundColor(Color.GREEN)
                    stringEditTexts[element.index]?.isFocusable = false
                }
                else { stringEditTexts[element.index]?.setBackgroundColor(Color.RED) }

                // sentenceState is true when at least one gap is wrong.
                if (!element.isCorrect) { sentenceState = true }

                // Both sentences come from the same parts: the correct one from each gap's correct
                // text, the other from what was typed.
                correctSentence += element.correct

                // A gap without stored input adds nothing to the typed sentence.
                if (element.input != null) {
                    sentenceWithInput += element.input!!
                }
            }
            else if (element is String) {
                correctSentence += element
                sentenceWithInput += element
            }
        }

        if (sentenceState && currentData != null) {
            // Counting the failure stops hints once the count exceeds showInputHintNum.
            showInputHint += 1

            // Next stays off until a further edit lets the text watcher see every gap filled
            // again.
            nextExerciseButton.isEnabled = false

            if (log != null) {
                log!!.state = LogState.Checked.property
                // Timestamps are whole seconds since the epoch.
                log!!.timestamp = System.currentTimeMillis() / 1000


                val inputError = InsertInputError()
                inputError.sentence_id = currentData!!.id
                inputError.correct_sentence = correctSentence
                inputError.user_input = sentenceWithInput

                // inputErrors is null after a failed parse in onCreate, so it is created here
                // first.
                if (inputErrors == null) { inputErrors = mutableListOf() }
                inputErrors?.add(inputError)

                // The uploaded log carries only this error; statisticsExercise later sets the
                // whole list.
                log!!.input_errors = listOf(inputError)

                val url = Api.Url.property + ExerciseIdApi.Insert.property + Api.ExerciseLogs.property
                GlobalFunctions.uploadLog(context, log!!, url)
            }
        }
        else {
            // Also reached when currentData is null, so a missing sentence counts as finished.
            finishedSentence = true
        }
    }

    /**
     * The first press checks the sentence, and only a press after a passing check leaves it. A
     * wrong check therefore keeps the user on this sentence.
     */
    private fun nextButtonClicked() {
        if (!finishedSentence) {
            logSentences()

            if (finishedSentence) {
                if (currentIndex != null && numberOfSentences != null) {
                    // With 5 sentences, index 4 is the last one: 4 + 1 == 5 selects the completed
                    // label.
                    if (currentIndex!! + 1 == numberOfSentences) {
                        nextExerciseButton.text = getString(R.string.completed)
                    }
                    else {
                        nextExerciseButton.text = getString(R.string.further)
                    }

                    // Progress counts this sentence as done once it passes.
                    setCurrentProgress(currentIndex!! + 1)
                }
            }
        }
        else {
            // Disabled first, so a second tap cannot start another activity.
            nextExerciseButton.isEnabled = false

            if (currentIndex != null && numberOfSentences != null) {
                if (currentIndex!! + 1 != numberOfSentences) {
                    nextSentence()
                    return
                }
            }

            // statistics Exercise
            statisticsExercise()
        }
    }

    /**
     * Starts a new instance for index + 1 and finishes this one, so each sentence gets a fresh
     * layout and state. Everything carried over travels as intent extras.
     */
    private fun nextSentence() {
        if (currentIndex != null && numberOfSentences != null) {
            if (currentIndex!! + 1 != numberOfSentences) {
                val intent = Intent(context, ExerciseInsertActivity::class.java)
                intent.putExtra(ExerciseExtraName.CurrentIndex.property, currentIndex!! + 1)

                // send the data string list
                val gson = Gson()
                // data no longer holds this sentence, which onCreate removed, so the next instance
                // takes the following one first.
                val json = gson.toJson(data)
                intent.putExtra(ExerciseExtraName.SentenceDataString.property, json)
                intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
                intent.putExtra(ExerciseExtraName.NumberOfData.property, numberOfSentences!!)
                intent.putExtra(ExerciseExtraName.ConfigShowTooltip.property, showInputHintNum)
                // Errors gathered so far; the next onCreate parses them back into inputErrors.
                intent.putExtra(ExerciseExtraName.Errors.property, gson.toJson(inputErrors))

                if (log != null) {
                    intent.putExtra(ExerciseExtraName.Log.property, gson.toJson(log))
                }

                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Ends the chain. It sends the log, marked finished, with all errors to the statistics
     * activity, together with the error count, sentence count, title and log URL.
     */
    private fun statisticsExercise() {
        val intent = Intent(context, ExerciseStatisticActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Insert.name)

        if (log != null) {
            log!!.state = LogState.Finished.property
            log!!.timestamp = System.currentTimeMillis() / 1000
            // Holds the errors of every sentence, or an empty list when none were recorded.
            log!!.input_errors = inputErrors?.toList() ?: listOf()

            val gson = Gson()
            val jsonLog = gson.toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, jsonLog)
        }

        // One entry per failed check, recorded only while a log exists; a sentence checked wrong
        // twice counts twice.
        intent.putExtra(ExerciseExtraName.NumberOfWrongData.property, inputErrors?.size ?: 0)

        if (numberOfSentences != null) {
            intent.putExtra(ExerciseExtraName.NumberOfData.property, numberOfSentences!!)
        }

        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)

        val url = Api.Url.property + ExerciseIdApi.Insert.property + Api.ExerciseLogs.property
        intent.putExtra(ExerciseExtraName.LogUrlString.property, url)

        startActivity(intent)
        finish()
    }
}

/**
 * Adds a TextWatcher that forwards only the text after each change; ExerciseWordsActivity in the
 * same package uses it too.
 */
internal inline fun EditText.afterTextChanged(crossinline listener: (String) -> Unit) {
    this.addTextChangedListener(object: TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            listener(editable.toString())
        }
    })
}

/**
 * Makes the length filter the only filter, replacing any set before.
 */
private fun EditText.limitLength(maxLength: Int) {
    filters = arrayOf(InputFilter.LengthFilter(maxLength))
}
