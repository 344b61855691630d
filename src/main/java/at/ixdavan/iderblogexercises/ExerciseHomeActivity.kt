/*
 * Shows the list of stored exercise items for one exercise type, chosen by the ExerciseId extra,
 * and starts the matching exercise screen when an item is tapped. onCreate reads that extra, sets
 * the title, starts a background refresh of the user's points and fills the list from JSON cached
 * in SharedPreferences. A tap is routed by exerciseId to one start method. Each start method packs
 * the item's sentences or random words, its config and a started log (already sent to the server)
 * into the intent, then closes this screen.
 */
package at.ixdavan.iderblogexercises

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import at.ixdavan.iderblogexercises.adapter.ExerciseListViewAdapter
import at.ixdavan.iderblogexercises.exercises.ExerciseErrorActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseInsertActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseMatchActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseWheelActivity
import at.ixdavan.iderblogexercises.exercises.ExerciseWordsActivity
import at.ixdavan.iderblogexercises.globals.Api
import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalData
import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalDataSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.ExerciseSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseTitle
import at.ixdavan.iderblogexercises.globals.GlobalFunctions
import at.ixdavan.iderblogexercises.globals.IderblogExercises
import at.ixdavan.iderblogexercises.globals.LogState
import at.ixdavan.iderblogexercises.globals.SentenceSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys
import at.ixdavan.iderblogexercises.services.api.ApiManager
import at.ixdavan.iderblogexercises.services.model.UserStatistic
import at.ixdavan.iderblogexercises.services.model.exercise.AdditionalDataWords
import at.ixdavan.iderblogexercises.services.model.exercise.ExerciseData
import at.ixdavan.iderblogexercises.services.model.exercise.Item
import at.ixdavan.iderblogexercises.services.model.exercise.ItemConfig
import at.ixdavan.iderblogexercises.services.model.log.ErrorExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.ExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.InsertExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.MatchExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.WheelExerciseLog
import at.ixdavan.iderblogexercises.services.model.log.WordsExerciseLog

import com.google.gson.Gson

import org.jetbrains.anko.doAsync

/**
 * Depends on JSON already saved in SharedPreferences (exercise lists, sentences, words, user). It
 * reads that data but never downloads it, apart from user statistics.
 */
class ExerciseHomeActivity : AppCompatActivity() {

    /**
     * Set to this in onCreate and passed to GlobalFunctions.uploadLog by every start method.
     */
    lateinit var context: Context

    /**
     * Must equal a constant name in ExerciseTitle and ExerciseSharedPreferencesKeys, since both
     * are looked up with valueOf, and one of the ExerciseId names for a tap to do anything.
     */
    private lateinit var exerciseId: String
    private var exerciseData: ExerciseData? = null
    /**
     * Row positions from the click listener index into this list, so it must hold items in the
     * same order as the adapter's data.
     */
    private var exerciseList: ArrayList<Item> = ArrayList()
    private var sharedPreferences: SharedPreferences? = null
    private var listAdapter: ExerciseListViewAdapter? = null
    private var listView: ListView? = null

    /**
     * Takes the cached statistics value first, then the server value if the request succeeds. Both
     * writes happen on the background thread.
     */
    private var currentPoints: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this

        setContentView(R.layout.activity_exercise_home)

        sharedPreferences = SharedPreferences(context)

        val extras = intent
        // The extra is required: casting a missing value to String throws, so the activity cannot
        // open without it.
        exerciseId = extras.getStringExtra(ExerciseExtraName.ExerciseId.property) as String

        val buttonStatisticExit: Button = findViewById(R.id.buttonStatisticExit)
        val textView: TextView = findViewById(R.id.textViewExerciseHomeTitle)

        listView = findViewById(R.id.listViewExerciseHome)
        // Shown whenever the adapter is unset or empty, so missing cached data leaves only this
        // text.
        listView?.emptyView = findViewById(R.id.textViewNoExerciseData)

        val title = ExerciseTitle.valueOf(exerciseId).property
        textView.text = title

        // Returns at once because the work runs in doAsync. loadExerciseData does not wait for the
        // points.
        getCurrentUserPoints()
        loadExerciseData()

        // MainActivity is started explicitly and this screen is finished, so back does not return
        // here.
        buttonStatisticExit.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

    }

    /**
     * The JSON string is stored under the key for this exercise type. If nothing is stored, Gson
     * gives null, no adapter or click listener is set, and the empty view stays visible.
     */
    private fun loadExerciseData() {

        if (sharedPreferences != null) {
            val exerciseData: String? = sharedPreferences!!.getValueString(
                ExerciseSharedPreferencesKeys.valueOf(exerciseId).property
            )
            this.exerciseData = Gson().fromJson(exerciseData, ExerciseData::class.java)

            if (this.exerciseData != null && listView != null) {
                listAdapter = ExerciseListViewAdapter(
                    this,
                    this.exerciseData!!.data as ArrayList<Item>
                )

                listView!!.adapter = listAdapter

                // Must run after the adapter is attached so that notifyDataSetChanged reaches the
                // list.
                setTableContent()

                // Position maps straight to exerciseList. exerciseId is compared with the
                // ExerciseId names, and an id matching none of them makes taps do nothing.
                listView!!.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, itemIndex, _ ->
                        val exerciseItem = exerciseList[itemIndex]

                        if (exerciseId == ExerciseId.Error.name) {
                            startErrorExercise(exerciseItem)
                        } else if (exerciseId == ExerciseId.Insert.name) {
                            startInsertExercise(exerciseItem)
                        } else if (exerciseId == ExerciseId.Match.name) {
                            startMatchExercise(exerciseItem)
                        } else if (exerciseId == ExerciseId.Wheel.name) {
                            startWheelExercise(exerciseItem)
                        } else if (exerciseId == ExerciseId.Words.name) {
                            startWordsExercise(exerciseItem)
                        }
                    }
            }
        }

    }

    /**
     * Anko's doAsync runs the body off the main thread, which allows the blocking network call.
     * The URL is the base URL, the statistics path and the user's id joined with no separator.
     */
    private fun getCurrentUserPoints() {
        doAsync {
            if (sharedPreferences != null) {
                val userStatistics = sharedPreferences!!.currentUserStatistics
                if (userStatistics != null) {
                    currentPoints = userStatistics.data.points
                }

                val storedUser = sharedPreferences!!.user
                if (storedUser != null) {
                    val url: String =
                        Api.Url.property + Api.GetUserStatistics.property + storedUser.idUser
                    val sharedPreferencesKey = SharedPreferencesKeys.UserStatistics.property

                    val result = ApiManager.getServerData(url)
                    if (result != null) {
                        // The raw response is stored under the UserStatistics key, so
                        // currentUserStatistics can use it as the cached value on a later start.
                        sharedPreferences!!.save(sharedPreferencesKey, result)
                    }
                    // Gson returns null for a null result, so a failed request keeps the cached
                    // points.
                    val statisticData: UserStatistic? = Gson().fromJson(result, UserStatistic::class.java)
                    if (statisticData != null) {
                        currentPoints = statisticData.data.points
                    }
                }
            }
        }
    }

    /**
     * Appends rather than replaces. onCreate calls loadExerciseData once, so each item appears
     * once.
     */
    private fun setTableContent() {
        for (item in exerciseData!!.data) {
            exerciseList.add(item)
        }
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Fills the shared log fields and returns the same object, or null when no user is stored, so
     * callers skip upload and the Log extra. Session and timestamp get the same whole-second
     * value, e.g. 12,345 ms gives 12. exercise_id is the item's id, not its list position.
     */
    private fun setExerciseLog(exerciseLog: ExerciseLog, index: Int): ExerciseLog? {
        val timeStamp = System.currentTimeMillis() / 1000

        if (sharedPreferences != null) {
            val storedUser = sharedPreferences!!.user
            if (storedUser != null) {
                exerciseLog.user_id = storedUser.idUser.toInt()
                exerciseLog.user_role = storedUser.roleName
                exerciseLog.app = IderblogExercises.App.property
                exerciseLog.state = LogState.Started.property
                exerciseLog.session = timeStamp
                exerciseLog.timestamp = timeStamp
                exerciseLog.exercise_id = index

                return exerciseLog
            }
        }
        return null
    }

    /**
     * CurrentIndex 0 starts the exercise at its first sentence. Sentences are fetched by item id
     * and may be null, which is then put as a null extra.
     */
    private fun startInsertExercise(exerciseItem: Item) {
        val intent = Intent(this, ExerciseInsertActivity::class.java)

        intent.putExtra(ExerciseExtraName.CurrentIndex.property, 0)
        val sentences: String? =
            sharedPreferences!!.getSentences(SentenceSharedPreferencesKeys.Insert, exerciseItem.id)
        intent.putExtra(ExerciseExtraName.SentenceDataString.property, sentences)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseItem.name)

        val log = setExerciseLog(InsertExerciseLog(), exerciseItem.id)
        // setExerciseLog returns the object it was given, so the type check passes whenever the
        // log is non-null.
        if (log != null && log is InsertExerciseLog) {
            val logUrlString = Api.Url.property + ExerciseIdApi.Insert.property + Api.ExerciseLogs.property
            // The log is uploaded before the exercise starts and is also passed on as JSON, so the
            // exercise screen receives the same started entry.
            GlobalFunctions.uploadLog(context, log, logUrlString)
            val logDataString = Gson().toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logDataString)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Same flow as the insert exercise. Optional config values are only added when present, so the
     * exercise screen finds no extra rather than an empty list or null flag.
     */
    private fun startErrorExercise(exerciseItem: Item) {
        val intent = Intent(this, ExerciseErrorActivity::class.java)

        intent.putExtra(ExerciseExtraName.CurrentIndex.property, 0)
        val sentences: String? =
            sharedPreferences!!.getSentences(SentenceSharedPreferencesKeys.Error, exerciseItem.id)
        intent.putExtra(ExerciseExtraName.SentenceDataString.property, sentences)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseItem.name)

        if (exerciseItem.config != null) {
            val config = exerciseItem.config
            if (config!!.justifications != null) {
                val justifications = config.justifications
                // An empty justification list is not sent, so the receiver treats it the same as
                // no justifications.
                if (justifications!!.size > 0) {
                    val justificationList = Gson().toJson(config.justifications)
                    intent.putExtra(
                        ExerciseExtraName.ConfigJustification.property,
                        justificationList
                    )
                }
            }
        }
        if (exerciseItem.config?.show_tooltip != null) {
            intent.putExtra(ExerciseExtraName.ConfigShowTooltip.property, exerciseItem.config!!.show_tooltip!!)
        }

        val log = setExerciseLog(ErrorExerciseLog(), exerciseItem.id)
        if (log != null && log is ErrorExerciseLog) {
            val logUrlString = Api.Url.property + ExerciseIdApi.Error.property + Api.ExerciseLogs.property
            GlobalFunctions.uploadLog(context, log, logUrlString)
            val logDataString = Gson().toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logDataString)
        }

        startActivity(intent)
        finish()
    }

    /**
     * The config is always serialized. A null config becomes the JSON text "null", and no words
     * are added.
     */
    private fun startWheelExercise(exerciseItem: Item) {
        val gson = Gson()

        val intent = Intent(this, ExerciseWheelActivity::class.java)

        intent.putExtra(ExerciseExtraName.CurrentIndex.property, 0)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseItem.name)
        val config: ItemConfig? = exerciseItem.config
        intent.putExtra(ExerciseExtraName.ConfigWords.property, gson.toJson(config))

        val wordList =
            sharedPreferences!!.getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Words.property)

        if (wordList != null && config != null) {
            // Gson parses the whole cached word collection, and a random sample is drawn from it
            // for each start.
            val data = gson.fromJson(wordList, AdditionalDataWords::class.java).data
            config.words_count?.let {
                // Without words_count no WordsDataString extra is set. take returns at most the
                // available count, e.g. 50 stored words with words_count 8 give 8 distinct random
                // words, and 5 stored words give all 5.
                val randomList = data.shuffled().take(it)
                val randomWords = gson.toJson(randomList)
                intent.putExtra(ExerciseExtraName.WordsDataString.property, randomWords)
            }
        }

        val log = setExerciseLog(WheelExerciseLog(), exerciseItem.id)
        if (log != null && log is WheelExerciseLog) {
            val logUrlString = Api.Url.property + ExerciseIdApi.Wheel.property + Api.ExerciseLogs.property
            GlobalFunctions.uploadLog(context, log, logUrlString)
            val logDataString = gson.toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logDataString)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Same word sampling as the wheel exercise, plus a log type taken from the config.
     */
    private fun startMatchExercise(exerciseItem: Item) {
        val gson = Gson()

        val intent = Intent(this, ExerciseMatchActivity::class.java)

        intent.putExtra(ExerciseExtraName.CurrentIndex.property, 0)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseItem.name)
        val config: ItemConfig? = exerciseItem.config
        intent.putExtra(ExerciseExtraName.ConfigWords.property, gson.toJson(config))

        val wordList =
            sharedPreferences!!.getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Words.property)

        if (wordList != null && config != null) {
            val data = gson.fromJson(wordList, AdditionalDataWords::class.java).data
            config.words_count?.let {
                val randomList = data.shuffled().take(it)
                val randomWords = gson.toJson(randomList)
                intent.putExtra(ExerciseExtraName.WordsDataString.property, randomWords)
            }
        }

        val log = setExerciseLog(MatchExerciseLog(), exerciseItem.id)
        if (log != null && log is MatchExerciseLog) {
            // Only an exact drag-drop config type produces the drag-drop log type. Any other
            // value, or a null config, is logged as write.
            log.type = if (config?.type == ExerciseAdditionalData.ConfigTypeDragDrop.property) {
                ExerciseAdditionalData.ConfigTypeDragDrop.property
            } else {
                ExerciseAdditionalData.ConfigTypeWrite.property
            }

            val logUrlString = Api.Url.property + ExerciseIdApi.Match.property + Api.ExerciseLogs.property
            GlobalFunctions.uploadLog(context, log, logUrlString)
            val logDataString = gson.toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logDataString)
        }

        startActivity(intent)
        finish()
    }

    /**
     * Same word sampling, and also sends how many pages the words fill.
     */
    private fun startWordsExercise(exerciseItem: Item) {
        val gson = Gson()

        val intent = Intent(this, ExerciseWordsActivity::class.java)

        intent.putExtra(ExerciseExtraName.CurrentIndex.property, 0)
        intent.putExtra(ExerciseExtraName.ExerciseTitle.property, exerciseItem.name)
        val config: ItemConfig? = exerciseItem.config
        intent.putExtra(ExerciseExtraName.ConfigWords.property, gson.toJson(config))

        val wordList =
            sharedPreferences!!.getValueString(ExerciseAdditionalDataSharedPreferencesKeys.Words.property)

        if (wordList != null && config != null) {
            val data = gson.fromJson(wordList, AdditionalDataWords::class.java).data
            config.words_count?.let {
                val randomList = data.shuffled().take(it)
                val randomWords = gson.toJson(randomList)
                intent.putExtra(ExerciseExtraName.WordsDataString.property, randomWords)

                // Number of pages = words in total divided by words shown per round
                val wordsPerRound = config.words_per_round ?: 1
                // Dividing as Double and then truncating gives whole pages only, e.g. words_count
                // 10 with words_per_round 3 gives 3.33, which becomes 3. Without words_per_round
                // the page count equals words_count.
                val numberPages: Double = it / wordsPerRound.toDouble()
                intent.putExtra(ExerciseExtraName.NumberOfPages.property, numberPages.toInt())
            }
        }

        val log = setExerciseLog(WordsExerciseLog(), exerciseItem.id)
        if (log != null && log is WordsExerciseLog) {
            val logUrlString = Api.Url.property + ExerciseIdApi.Words.property + Api.ExerciseLogs.property
            GlobalFunctions.uploadLog(context, log, logUrlString)
            val logDataString = gson.toJson(log)
            intent.putExtra(ExerciseExtraName.Log.property, logDataString)
        }

        // Finishing after the start removes the list from the back stack, as in the other start
        // methods.
        startActivity(intent)
        finish()
    }

}
