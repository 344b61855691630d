/*
 * Runs one page of a word-matching exercise. The current word is either dragged onto category
 * boxes or, in write mode, typed into the boxes it belongs to; it is then checked, logged and
 * passed on. onCreate reads the log, index, error count, config and word list from Intent extras.
 * It takes the first word as the current one and builds either the drag-drop or the write layout,
 * depending on the config type. The next button works in two presses: the first checks the answer
 * through logDragDropWord or logWriteWord, and the second starts a fresh instance of this activity
 * with the remaining words or, after the last page, the statistics screen. State such as the error
 * count and the log travels between pages only through these extras.
 */
package at.ixdavan.iderblogexercises.exercises

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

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
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.hideKeyboard
import at.ixdavan.iderblogexercises.services.model.exercise.ItemConfig
import at.ixdavan.iderblogexercises.services.model.exercise.WordData
import at.ixdavan.iderblogexercises.services.model.exercisedata.MatchString
import at.ixdavan.iderblogexercises.services.model.exercisedata.WordsString
import at.ixdavan.iderblogexercises.services.model.log.MatchCategoryInput
import at.ixdavan.iderblogexercises.services.model.log.MatchExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.MatchInputError

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Locale

/**
 * Implements OnInitListener so that onInit can set the speech language once the engine created in
 * onCreate reports its status.
 */
class ExerciseMatchActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    var context = this@ExerciseMatchActivity

    // UI ELEMENTS
    lateinit var activityView: View
    lateinit var textViewTitle: TextView
    lateinit var textViewWord: TextView
    lateinit var timerReadTextView: TextView
    var timerTextViewWrite: TextView? = null
    lateinit var scrollViewResult: ScrollView
    lateinit var linearLayoutResult: LinearLayout
    lateinit var wordLinearLayout: LinearLayout
    lateinit var elementsLinearLayout: LinearLayout
    lateinit var categoriesLinearLayout: LinearLayout
    lateinit var hearWordButton: Button
    lateinit var progressbarTextView: TextView
    lateinit var progressbar: ProgressBar
    lateinit var constraintLayoutMatchExercise: ConstraintLayout
    lateinit var nextExerciseButton: Button
    lateinit var exitExerciseButton: Button
    lateinit var firstDescriptionTextView: TextView
    lateinit var okDescriptionTextView: TextView
    lateinit var secondDescriptionTextView: TextView

    // VARIABLES
    var exerciseTitle: String? = null
    var numberOfPages: Int? = null
    /**
     * Running count of wrong categories across all pages so far, not of wrong words: each wrongly
     * chosen, missed or mistyped category adds one. It arrives through the Errors extra and is
     * passed on to the next page and finally to the statistics screen.
     */
    var errors = 0
    /**
     * Zero-based position of the current word among numberOfPages; onCreate reads it from the
     * CurrentIndex extra and defaults it to 0.
     */
    var currentIndex: Int? = null
    /**
     * Words still to come after the current one; onCreate removes the first entry into
     * currentWord, and nextExercise serializes whatever remains for the next page.
     */
    var exerciseWords: MutableList<WordData>? = null
    var exerciseConfig: ItemConfig? = null
    var log: MatchExerciseLog? = null
    var currentWord: WordData? = null
    /**
     * Pixel height given to each write-mode EditText; it must be set before inputEditText runs,
     * which is why setWriteCategoryElementsToView assigns it first.
     */
    var textViewHeight: Int = 0
    /**
     * True while the on-screen keyboard appears to be open, as measured by the global layout
     * listener in onCreate.
     */
    var userIsTyping: Boolean = false

    // TIMERS
    var timeSecondsRead = 0.0
    var timeSecondsWrite = 0.0
    var timerRead: CountDownTimer? = null
    var timerWrite: CountDownTimer? = null
    var isTimerRunning = false

    // TRACKING
    var tts: TextToSpeech? = null
    var sharedPreferences: SharedPreferences? = null
    var wordsParts = mutableListOf<WordsString>()
    /**
     * Set on the first next-button press so that the second press navigates instead of checking
     * the word again.
     */
    var finishedWords = false

    // CATEGORIES
    var categories = mutableMapOf<Int, Pair<String, Boolean>>()
    /**
     * Categories the user chose for the current word, keyed like categories. Drag-drop stores the
     * title with true, and write mode stores the typed text with the correct flag. An absent key
     * means the category was not chosen.
     */
    var selectedCategories = mutableMapOf<Int, Pair<String, Boolean>>()
    /**
     * Category layouts in the order they were added. They are used for hit testing during drags
     * and for finding a category's view by tag when checking.
     */
    var categoryLinearLayouts = mutableListOf<LinearLayout>()
    /**
     * Drag-drop categories currently selected; a layout appears here at most once, and its label
     * keeps the selected border while it is in this list.
     */
    var selectedCategoryLinearLayouts = mutableListOf<LinearLayout>()
    /**
     * Config type, defaulting to drag-drop. categoryLabel reads it, so it is assigned in onCreate
     * before any category view is built.
     */
    var type: String = ""
    
    // BUILD VIEW
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_match)
        // The engine initialises asynchronously; onInit is called later with the result.
        tts = TextToSpeech(context, this)

        val gson = Gson()
        sharedPreferences = SharedPreferences(context)

        // GLOBAL VIEW
        activityView = findViewById(android.R.id.content)

        //  UI ELEMENT SETUP
        textViewTitle = findViewById(R.id.textViewMatchExerciseTitle)
        textViewWord = findViewById(R.id.textViewMatchWord)
        wordLinearLayout = findViewById(R.id.linearLayoutMatchWord)
        elementsLinearLayout = findViewById(R.id.linearLayoutMatchElements)
        timerReadTextView = findViewById(R.id.textViewTimerRead)
        categoriesLinearLayout = findViewById(R.id.linearLayoutCategories)
        hearWordButton = findViewById(R.id.buttonMatchHearWord)
        firstDescriptionTextView = findViewById(R.id.textViewMatchDescriptionFirst)
        secondDescriptionTextView = findViewById(R.id.textViewMatchDescriptionSecond)
        okDescriptionTextView = findViewById(R.id.textViewMatchOk)
        progressbar = findViewById(R.id.progressBarMatch)
        progressbarTextView = findViewById(R.id.textViewMatchProgressBar)
        constraintLayoutMatchExercise = findViewById(R.id.constraintLayoutMatchExercise)
        scrollViewResult = findViewById(R.id.scrollViewResultMatch)
        linearLayoutResult = findViewById(R.id.linearLayoutResultMatch)
        exitExerciseButton = findViewById(R.id.buttonMatchExitExercise)
        nextExerciseButton = findViewById(R.id.buttonMatchNextExercise)

        // Drag-drop starts with nothing selected, so next stays disabled until a category is
        // chosen; write mode enables it again when its view is built.
        nextExerciseButton.isEnabled = false


        // GET LOG
        val logString = intent.getStringExtra(ExerciseExtraName.Log.property)
        // Without a Log extra, log stays null and every log update and upload further down is
        // skipped.
        if (!logString.isNullOrEmpty()) {
            log = gson.fromJson(logString, MatchExerciseLog::class.java)
        }

        // UI FOR TITLE
        exerciseTitle = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property)
        textViewTitle.text = exerciseTitle

        // GET CURRENT INDEX
        currentIndex = intent.getIntExtra(ExerciseExtraName.CurrentIndex.property, 0)

        // errors of the previous words
        errors = intent.getIntExtra(ExerciseExtraName.Errors.property, 0)

        // BUTTON EVENTS
        nextExerciseButton.setOnClickListener { nextButtonClicked() }
        exitExerciseButton.setOnClickListener {
            showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
        }


        // onKeyBoard Change Value
        activityView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            activityView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activityView.rootView.height

            var keypadHeight = screenHeight - (r.bottom - r.top)

            if (keypadHeight > 100) {
                userIsTyping = true
            } else if (userIsTyping) {
                userIsTyping = false
            }
        }

        // Words arrive as a JSON list; the first becomes currentWord and the rest stay in
        // exerciseWords for later pages.
        val exerciseWordsString = intent.getStringExtra(ExerciseExtraName.WordsDataString.property)
        if (!exerciseWordsString.isNullOrEmpty()) {
            val listType = object : TypeToken<List<WordData>>() {}.type
            exerciseWords = gson.fromJson(exerciseWordsString, listType)
            if (exerciseWords != null) {
                // Without a NumberOfPages extra (read as -1), the count is taken before the
                // current word is removed. For example, 5 words give 5 pages; nextExercise then
                // passes 5 along while the list shrinks to 4, 3 and so on.
                numberOfPages = intent.getIntExtra(ExerciseExtraName.NumberOfPages.property, -1)
                if (numberOfPages == -1) {
                    numberOfPages = exerciseWords?.count()
                }
                currentWord = exerciseWords!!.removeAt(0)
            }
        }

        // Requires numberOfPages, which is set only when the words extra parsed to a list.
        progressbar.max = numberOfPages!!
        currentIndex?.let { setCurrentProgress(it) } ?: run { setCurrentProgress(0) }

        // The config round-trips as JSON through every page via nextExercise.
        exerciseConfig = gson.fromJson(intent.getStringExtra(ExerciseExtraName.ConfigWords.property), ItemConfig::class.java)

        if (exerciseConfig != null && currentWord != null) {
            // SET CONFIG FOR CURRENT WORD
            textViewWord.text = currentWord?.text
            // Missing time values become 0, which turns off the read countdown.
            timeSecondsRead = exerciseConfig?.time_read?.toDouble() ?: 0.0
            timeSecondsWrite = exerciseConfig?.time_write?.toDouble() ?: 0.0

            // Keys are the categories' positions in the word's list, starting at 0.
            var index = 0
            for (category in currentWord!!.categories) {
                // Missing text shows as Unbekannt, and a missing value counts as the word not
                // belonging to that category.
                val text = category.text ?: "Unbekannt"
                val value = category.value ?: false
                categories[index] = Pair(text, value)

                ++index
            }
        }

        // Any type other than the drag-drop value builds the write view.
        type = (exerciseConfig?.type ?: ExerciseAdditionalData.ConfigTypeDragDrop.property)
        if (type == ExerciseAdditionalData.ConfigTypeDragDrop.property) {
            // DRAG DROP VIEW
            setDragDropCategoryElementsToView()
        } else {
            // WRITE VIEW
            setWriteCategoryElementsToView()
        }

        // MATCH WORD
        var touchListener = getTouchListener()
        // Only one listener instance is created, so its captured offsets and hovered layout
        // persist across all events of a drag.
        wordLinearLayout.setOnTouchListener(touchListener)
        // Drawn above the category row so the word stays visible while it is dragged over the
        // boxes.
        wordLinearLayout.bringToFront()

        hearWordButton.setOnClickListener { textToSpeech() }
    }

    /**
     * Only a successful init sets German; on any other status the language is left unchanged.
     */
    override fun onInit(status: Int) {
        when (status) {
            TextToSpeech.SUCCESS -> tts!!.language = Locale.GERMAN
        }
    }

    /**
     * Cancelling the read timer stops its onFinish from calling nextButtonClicked after the
     * activity is destroyed; the speech engine is then stopped and released.
     */
    override fun onDestroy() {
        timerRead?.cancel()

        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }

        super.onDestroy()
    }

    /**
     * Builds the drag handler for the word. The view follows the finger, and the first category
     * box containing the word's centre is highlighted. On release, that category is selected and
     * the word snaps back to where the drag began.
     */
    private fun getTouchListener(): View.OnTouchListener {
        var xCoordinate = 0.0f
        var yCoordinate = 0.0f
        var dX = 0.0f
        var dY = 0.0f
        var intersectedLinearLayout: LinearLayout? = null

        // DRAG AND DROP TOUCH ACTION
        return View.OnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the offset between the view's position and the finger so the view
                    // keeps its grab point instead of jumping; the start position is kept for
                    // snapping back on release.
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    xCoordinate = view.x
                    yCoordinate = view.y
                }

                MotionEvent.ACTION_MOVE -> {
                    var anX = event.rawX + dX
                    var anY = event.rawY + dY
                    view.animate()
                        .x(anX)
                        .y(anY)
                        .setDuration(0)
                        .start()

                    // check for intersection
                    if (categoryLinearLayouts.isEmpty() == false) {
                        // Left equals right and top equals bottom, so this is a zero-size
                        // rectangle at the word's centre; the containment test below therefore
                        // asks whether that centre point lies inside a category's box.
                        val viewLeft = anX + view.width / 2
                        val viewTop = anY + view.height / 2
                        val viewRight = anX + view.width / 2
                        val viewBottom = anY + view.height / 2

                        val viewRectF = RectF(
                            viewLeft,
                            viewTop,
                            viewRight,
                            viewBottom
                        )

                        val intersects: MutableList<LinearLayout> = mutableListOf()
                        for (linearLayout in categoryLinearLayouts) {
                            var boundingBox = Rect()
                            linearLayout.getGlobalVisibleRect(boundingBox)
                            var boundingLeft = boundingBox.left.toFloat()
                            var boundingTop = boundingBox.top.toFloat()
                            var boundingRight = boundingBox.right.toFloat()
                            var boundingBottom = boundingBox.bottom.toFloat()
                            var rectF = RectF(
                                boundingLeft,
                                boundingTop,
                                boundingRight,
                                boundingBottom
                            )

                            if (rectF.contains(viewRectF)) {
                                intersects.add(linearLayout)
                            }
                        }

                        // When several boxes contain the point, the first one in
                        // categoryLinearLayouts wins.
                        intersectedLinearLayout = when (intersects.count()) {
                            0 -> null
                            else -> {
                                intersects[0]
                            }
                        }

                        // Categories that are already selected keep their selected border and are
                        // not highlighted again.
                        intersectedLinearLayout?.let {
                            if (selectedCategoryLinearLayouts.contains(it) == false) {
                                val categoryTextView = it.getChildAt(0) as TextView
                                categoryTextView.setBackgroundResource(R.drawable.border_intersected)
                            }
                        }

                        // Resets every other unselected category to the plain border, clearing any
                        // highlight left from the previous move.
                        for (linearLayout in categoryLinearLayouts) {
                            if (linearLayout != intersectedLinearLayout) {
                                if (selectedCategoryLinearLayouts.contains(linearLayout) == false) {
                                    val categoryTextView = linearLayout.getChildAt(0) as TextView
                                    categoryTextView.setBackgroundResource(R.drawable.border)
                                }
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Dropping on an already selected category changes nothing; a new one gets the
                    // selected border and is recorded under its tag key.
                    intersectedLinearLayout?.let {
                        if (selectedCategoryLinearLayouts.contains(it) == false) {
                            selectedCategoryLinearLayouts.add(it)
                            val categoryTextView = it.getChildAt(0) as TextView
                            categoryTextView.setBackgroundResource(R.drawable.border_selected)

                            var categoryIndex = it.tag as Int
                            var categoryTitle = categoryTextView.text.toString()

                            selectedCategories[categoryIndex] = Pair(categoryTitle, true)
                        }
                    }

                    // The word jumps back to its start position with zero duration.
                    view.animate()
                        .x(xCoordinate)
                        .y(yCoordinate)
                        .setDuration(0)
                        .start()

                    // Cleared so that a later tap without any move cannot select the last hovered
                    // category again.
                    intersectedLinearLayout = null

                    // Next stays usable only while at least one category is selected.
                    nextExerciseButton.isEnabled = selectedCategoryLinearLayouts.count() > 0
                }
            }
            // Consumes every event so the word view keeps receiving the whole gesture.
            return@OnTouchListener true
        }
    }

    /**
     * Drag-drop mode shows no read countdown and no listen button. The word itself is visible for
     * dragging, and each category becomes a bordered, tappable box.
     */
    private fun setDragDropCategoryElementsToView() {
        timerReadTextView.visibility = View.GONE
        hearWordButton.visibility = View.INVISIBLE
        wordLinearLayout.visibility = View.VISIBLE

        firstDescriptionTextView.text = getString(R.string.matchDragDropDescriptionFirst)
        secondDescriptionTextView.text = getString(R.string.matchDragDropDescriptionSecond)
        okDescriptionTextView.text = getString(R.string.matchDragDropOk)

        // ADD CATEGORIES FROM DICT
        for (category in categories) {
            var linearLayout = getCategoryLinearLayout(category.key, category.value.first)
            categoryLinearLayouts.add(linearLayout)
            categoriesLinearLayout.addView(linearLayout)
        }
    }

    /**
     * Write mode hides the word, so it can only be heard through the listen button. Each category
     * gets a label with a text field below it, and next is enabled at once because empty fields
     * are a valid answer.
     */
    private fun setWriteCategoryElementsToView() {
        textViewHeight = 150

        hearWordButton.visibility = View.VISIBLE
        wordLinearLayout.visibility = View.INVISIBLE

        firstDescriptionTextView.text = getString(R.string.matchWriteDescriptionFirst)
        secondDescriptionTextView.text = getString(R.string.matchWriteDescriptionSecond)
        okDescriptionTextView.text = getString(R.string.matchWriteOk)

        // READ TIMER
        if (timeSecondsRead > 0) {
            timerReadTextView.visibility = View.VISIBLE
            timerReadTextView.text = "Achtung! Du hast nur noch " + timeSecondsRead + " Sekunden Zeit!"
            timerRead = object : CountDownTimer((timeSecondsRead * 1000).toLong(), 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    var timeLeft = millisUntilFinished / 1000
                    timerReadTextView.text = "Achtung! Du hast nur noch " + timeLeft + " Sekunden Zeit!"
                }

                override fun onFinish() {
                    nextButtonClicked()
                }
            }
            timerRead!!.start()
        } else {
            timerReadTextView.visibility = View.GONE
        }

        // ADD CATEGORIES FROM DICT
        for (category in categories) {
            val elem = MatchString(category.key, category.value.first, category.value.second)
            var linearLayout = getCategoryWriteLinearLayout(category.key, category.value.first, elem)
            categoryLinearLayouts.add(linearLayout)
            categoriesLinearLayout.addView(linearLayout)
        }

        nextExerciseButton.isEnabled = true
    }

    /**
     * The tag holds the category key so hit tests and checks can map the view back to categories;
     * weight 1 with width 0 makes all boxes share the row equally.
     */
    private fun getCategoryLinearLayout(category: Int, title: String): LinearLayout {
        var linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER
        linearLayout.tag = category
        linearLayout.setBackgroundColor(Color.TRANSPARENT)

        var linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1F
        )
        linearLayoutParams.setMargins(16, 16, 16, 16)
        linearLayoutParams.width = 0
        linearLayout.layoutParams = linearLayoutParams

        var categoryTextView = categoryLabel(title)
        linearLayout.addView(categoryTextView)

        // Tapping a label deselects that category: its border is reset and it is removed by tag
        // from both selection collections. Tapping an unselected label only resets its border.
        categoryTextView.setOnClickListener {

            categoryTextView.setBackgroundResource(R.drawable.border)

            val selectedIndex = selectedCategoryLinearLayouts.indexOfFirst { it.tag as Int == category }
            if (selectedIndex > -1) {
                selectedCategoryLinearLayouts.removeAt(selectedIndex)
                selectedCategories.remove(category)
            }

            nextExerciseButton.isEnabled = selectedCategoryLinearLayouts.count() > 0
        }

        return linearLayout
    }

    /**
     * Uses the same tagging and equal-width sizing as the drag-drop box, but holds a label at
     * child 0 and an EditText at child 1, the order logWriteWord relies on.
     */
    private fun getCategoryWriteLinearLayout(category: Int, title: String, elem: MatchString): LinearLayout {
        var linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER
        linearLayout.tag = category
        linearLayout.setBackgroundColor(Color.TRANSPARENT)

        var linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1F
        )
        linearLayoutParams.setMargins(16, 16, 16, 16)
        linearLayoutParams.width = 0
        linearLayout.layoutParams = linearLayoutParams

        var categoryTextView = categoryLabel(title)
        var editText = inputEditText(elem)

        linearLayout.addView(categoryTextView)
        linearLayout.addView(editText)

        return linearLayout

    }

    /**
     * Drag-drop labels fill their box and get a border; write labels get a plain background and
     * share the vertical space by weight with the text field.
     */
    private fun categoryLabel(title: String): TextView {
        var textView = TextView(this)
        textView.text = title

        textView.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)
        textView.textSize = 40F
        textView.setTextColor(Color.BLACK)
        textView.gravity = Gravity.CENTER
        if (type == ExerciseAdditionalData.ConfigTypeDragDrop.property) {
            textView.setBackgroundResource(R.drawable.border)
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        } else {
            // Context.getColor(int) needs API 23, so older devices fall back to light grey.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setBackgroundColor(getColor(R.color.WhiteBackground))
            } else {
                textView.setBackgroundColor(Color.LTGRAY)
            }
            textView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1F
            )
        }
        return textView
    }

    /**
     * Text field for one write-mode category; its tag is the category index, and every edit
     * updates selectedCategories.
     */
    private fun inputEditText(elem: MatchString): EditText {
        var editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        editText.gravity = Gravity.CENTER
        editText.tag = elem.index
        editText.hint = "   "
        editText.setTypeface(null, Typeface.BOLD)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40F)
        editText.setBackgroundColor(Color.WHITE)
        editText.setPadding(10, 0, 10, 0)

        var linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            textViewHeight
        )
        editText.layoutParams = linearLayoutParams

        // On Text Change Event
        editText.afterTextChanged {
            if (it.count() > 0) {
                elem.input = it
                selectedCategories[elem.index] = Pair(it, elem.correctCategory)
            } else {
                selectedCategories.remove(elem.index)
            }

        }

        return editText
    }

    /**
     * Back does not leave directly; it asks for the same confirmation as the exit button.
     */
    override fun onBackPressed() {
        showYesNoAlert("Beenden", "Willst du die Übung wirklich vorzeitig verlassen?")
    }

    /**
     * Checks the drag-drop answer one category at a time. A category the word belongs to that was
     * not selected adds one to errors and is listed by title, as does one selected although the
     * word does not belong there. For example, if the word is in A only and the user picked A and
     * B, B is wrong and errors rises by 1.
     */
    private fun logDragDropWord() {
        var wrongCategories = mutableListOf<String>()
        var isWrong = false

        for (category in categories) {
            val catIndex = category.key
            val isCategory = category.value.second

            var wrong = false

            if (isCategory) {

                var selectedCategory = selectedCategories.filterKeys { it == catIndex }
                if (selectedCategory.count() == 0) {
                    ++errors
                    wrong = true
                    wrongCategories.add(category.value.first)
                }
            } else {
                var wrongCategory = selectedCategories.filterKeys { it == catIndex }

                if (wrongCategory.count() > 0) {
                    ++errors
                    wrong = true
                    wrongCategories.add(category.value.first)
                }
            }

            // Finds the category's view by its tag; each key was given exactly one view, so the
            // first match is that view.
            var viewHolder = categoryLinearLayouts.filter { it.tag == catIndex }[0]
            val categoryTextView = viewHolder.getChildAt(0) as? TextView

            categoryTextView?.let {
                // Green is applied after red, so every correct category ends green whether or not
                // it was chosen; only wrongly chosen categories stay red.
                if (wrong) {
                    it.setBackgroundColor(Color.RED)
                    isWrong = true
                }

                if (isCategory) {
                    it.setBackgroundColor(Color.GREEN)
                }
            }
        }

        // A wrong answer leaves the coloured categories in place and sends a Checked log with the
        // word and the wrong titles; only a fully right answer flips to the praise message.
        if (isWrong) {
            log?.let { log ->
                log.state = LogState.Checked.property
                log.timestamp = System.currentTimeMillis() / 1000
                log.type = ExerciseAdditionalData.ConfigTypeDragDrop.property
                var inputError = MatchInputError()
                inputError.word = currentWord?.text ?: ""
                inputError.categories_selected = wrongCategories
                log.input_errors = inputError

                // Log UPLOAD
                val logsUrlString = Api.Url.property  + ExerciseIdApi.Match.property + Api.ExerciseLogs.property
                GlobalFunctions.uploadLog(context, log, logsUrlString)
            }
        } else {
            val label = GlobalFunctions.descriptionLabel(context, "😃 Super, du hast das Wort richtig zugeordnet.")
            label.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)
            label.textSize = 32F

            linearLayoutResult.addView(label)
            flipToResultWords()
        }
    }

    /**
     * Checks write mode by reading each category's EditText directly. Each of these counts one
     * error: text under a category the word does not belong to, text under a correct category that
     * is not exactly the word (case-sensitive), or an empty field under a correct category. For
     * example, with the word Haus and categories Nomen (correct) and Verb, Haus under Nomen alone
     * is right, while haus under Nomen or anything under Verb is wrong.
     */
    private fun logWriteWord() {
        // Listening is turned off once checking starts.
        hearWordButton.isEnabled = false

        var errorsWord = mutableListOf<MatchCategoryInput>()

        var isWrong = false

        for (category in categories) {
            var catIndex = category.key
            var isCategory = category.value.second

            var viewHolder = categoryLinearLayouts.filter { it.tag == catIndex }[0]

            // Child 1 is the EditText added by getCategoryWriteLinearLayout; the as? cast yields
            // null for anything else, which skips the input checks for that category.
            val editText = viewHolder.getChildAt(1) as? EditText
            var inputText = ""
            viewHolder.isEnabled = false

            var wrong = false

            editText?.let {
                inputText = it.text.toString()

                var text = currentWord?.text ?: ""
                if (inputText.count() > 0) {
                    if (!isCategory || (isCategory && !inputText.equals(text))) {
                        wrong = true
                        isWrong = true
                        ++errors
                        errorsWord.add(MatchCategoryInput(category.value.first, inputText))
                    }
                } else if (isCategory) {
                    wrong = true
                    isWrong = true
                    ++errors
                    errorsWord.add(MatchCategoryInput(category.value.first, inputText))
                }
            }

            val categoryTextView = viewHolder.getChildAt(0) as? TextView

            categoryTextView?.let {
                if (wrong) {
                    it.setBackgroundColor(Color.RED)
                }

                if (isCategory) {
                    it.setBackgroundColor(Color.GREEN)
                }
            }

            // Only non-empty fields are coloured: wrong input turns red, and right input under a
            // correct category turns green.
            editText?.let {
               if (wrong) {
                   if (it.text.count() > 0) {
                        it.setBackgroundColor(Color.RED)
                   }
               }

                if (isCategory && !wrong) {
                    if (it.text.count() > 0) {
                        it.setBackgroundColor(Color.GREEN)
                    }
                }
            }
        }

        // On a wrong answer, the hidden word is revealed and the listen button hidden. A Checked
        // log with each wrong category and its input is then uploaded.
        if (isWrong) {
            wordLinearLayout.visibility = View.VISIBLE
            hearWordButton.visibility = View.INVISIBLE

            log?.let { log ->
                log.state = LogState.Checked.property
                log.timestamp = System.currentTimeMillis() / 1000
                log.type = ExerciseAdditionalData.ConfigTypeWrite.property
                var inputError = MatchInputError()
                inputError.word = currentWord?.text ?: ""
                inputError.categories_input = errorsWord
                log.input_errors = inputError

                // Log UPLOAD
                val logsUrlString = Api.Url.property  + ExerciseIdApi.Match.property + Api.ExerciseLogs.property
                GlobalFunctions.uploadLog(context, log, logsUrlString)
            }
        } else {
            val label = GlobalFunctions.descriptionLabel(context, "😃 Super, du hast das Wort richtig geschrieben und zugeordnet.")
            label.typeface = ResourcesCompat.getFont(this, R.font.roboto_mono_bold)
            label.textSize = 32F

            linearLayoutResult.addView(label)
            flipToResultWords()
        }
    }

    /**
     * Shows the index over the total and moves the bar; a null total is first replaced by 1.
     */
    private fun setCurrentProgress(index: Int) {
        if (numberOfPages == null) {
            numberOfPages = 1
        }
        progressbarTextView.text = "$index / $numberOfPages"
        progressbar.progress = index
    }

    /**
     * Folds the category row to zero width, then swaps it for the result view and unfolds that
     * from zero width; the swap waits for the end of the first animation.
     */
    private fun flipToResultWords() {
        timerWrite?.cancel()

        var flipOutAnimator = ObjectAnimator.ofFloat(categoriesLinearLayout, "scaleX", 1F, 0F)
        var flipInAnimator = ObjectAnimator.ofFloat(linearLayoutResult, "scaleX", 0F, 1F)

        flipOutAnimator.interpolator = DecelerateInterpolator()
        flipInAnimator.interpolator = AccelerateDecelerateInterpolator()

        flipOutAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)

                categoriesLinearLayout.visibility = View.INVISIBLE
                scrollViewResult.visibility = View.VISIBLE

                flipInAnimator.start()
            }
        })
        flipOutAnimator.start()
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken, so repeated taps restart the word.
     */
    private fun textToSpeech() {
        if (tts != null) {
            var text = currentWord?.text ?: ""
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
        }
    }

    /**
     * Works in two presses. The first press evaluates the word, logs it, and relabels the button.
     * The second press moves on. finishedWords tells the two apart. The read timer's onFinish also
     * calls this, and the first press stops that timer.
     */
    private fun nextButtonClicked() {
        hideKeyboard()

        if (!finishedWords) {
            finishedWords = true
            timerRead?.cancel()

            okDescriptionTextView.visibility = View.INVISIBLE

            if (type == ExerciseAdditionalData.ConfigTypeDragDrop.property) {
                logDragDropWord()
            } else {
                logWriteWord()
            }

            // For example, currentIndex 3 with 5 pages gives 4, so the button reads Weiter;
            // currentIndex 4 gives 5, so it reads Fertig. The bar advances at once to count the
            // word just checked.
            val nextIndex = currentIndex!! + 1
            if (numberOfPages == null || nextIndex != numberOfPages) {
                nextExerciseButton.text = "Weiter"
            } else {
                nextExerciseButton.text = "Fertig"
            }
            setCurrentProgress(currentIndex!! + 1)
        } else {
            nextExerciseButton.isEnabled = false

            // Uses the same comparison as the first press, so the label shown matches where the
            // second press goes.
            val nextIndex = currentIndex!! + 1
            if (numberOfPages == null || nextIndex != numberOfPages) {
                nextExercise()
            } else {
                statisticsExercise()
            }
        }
    }

    /**
     * Restarts this activity for the next word. It carries the remaining words, the next index,
     * the fixed page count, the log, the accumulated errors and the config as extras. finish
     * removes the current page from the back stack.
     */
    private fun nextExercise() {
        var gson = Gson()
        var exerciseIntent = Intent(this, ExerciseMatchActivity::class.java)
        exerciseIntent.putExtra(ExerciseExtraName.CurrentIndex.property, currentIndex!! + 1)
        var exerciseWordsString = gson.toJson(exerciseWords)
        exerciseIntent.putExtra(ExerciseExtraName.WordsDataString.property, exerciseWordsString)
        exerciseIntent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)
        exerciseIntent.putExtra(ExerciseExtraName.NumberOfPages.property, numberOfPages)
        var logString = gson.toJson(log)
        exerciseIntent.putExtra(ExerciseExtraName.Log.property, logString)
        exerciseIntent.putExtra(ExerciseExtraName.Errors.property, errors)
        var exerciseConfigString = gson.toJson(exerciseConfig)
        exerciseIntent.putExtra(ExerciseExtraName.ConfigWords.property, exerciseConfigString)
        startActivity(exerciseIntent)
        finish()
    }

    /**
     * Marks the log Finished with emptied input errors and hands it to the statistics screen
     * together with its upload URL, the page count and the error count. Without a log, only the
     * exercise id and title are sent.
     */
    private fun statisticsExercise() {
        var statisticIntent = Intent(this, ExerciseStatisticActivity::class.java)
        statisticIntent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Match.name)
        statisticIntent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseTitle)

        log?.let { log ->
            log.state = LogState.Finished.property
            log.timestamp = System.currentTimeMillis() / 1000

            log.input_errors = MatchInputError("", listOf(), listOf())

            // Log Infos!
            val gson = Gson()
            var logString = gson.toJson(log)
            statisticIntent.putExtra(ExerciseExtraName.Log.property, logString)
            val logsUrlString = Api.Url.property  + ExerciseIdApi.Match.property + Api.ExerciseLogs.property
            statisticIntent.putExtra(ExerciseExtraName.LogUrlString.property, logsUrlString)
            statisticIntent.putExtra(ExerciseExtraName.NumberOfData.property, numberOfPages)
            statisticIntent.putExtra(ExerciseExtraName.NumberOfWrongData.property, errors)
        }

        startActivity(statisticIntent)
        finish()
    }

    /**
     * Ja leads to exitExercise; Nein only closes the dialog.
     */
    private fun showYesNoAlert(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    exitExercise()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                }
            }
        }

        builder.setPositiveButton("Ja", dialogClickListener)
        builder.setNegativeButton("Nein", dialogClickListener)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Returns to the home screen for the match exercise; this method neither uploads nor finishes
     * the log.
     */
    private fun exitExercise() {
        var mainIntent = Intent(this, ExerciseHomeActivity::class.java)
        mainIntent.putExtra(ExerciseExtraName.ExerciseId.property, ExerciseId.Match.name)
        startActivity(mainIntent)
        finish()
    }
}
