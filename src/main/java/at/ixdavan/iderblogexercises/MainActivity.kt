/*
 * The home screen, which downloads the exercise data and keeps it in SharedPreferences so
 * exercises can be started from the tiles. Downloads run in a doAsync block on a background
 * thread, and views are changed only inside uiThread blocks. Each exercise type is downloaded only
 * when the server's version differs from the stored version. Words and graphemes are then
 * downloaded every time. Any failed step clears responseOk, which is saved as the
 * AllExercisesLoaded flag, so the next onCreate starts the download again. The user's name and
 * points are loaded at the same time by a separate background task, and logging out clears the
 * stored data and returns to the login screen.
 */
package at.ixdavan.iderblogexercises

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import at.ixdavan.iderblogexercises.globals.Api
import at.ixdavan.iderblogexercises.globals.ExerciseAdditionalDataSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.globals.ExerciseId
import at.ixdavan.iderblogexercises.globals.ExerciseIdApi
import at.ixdavan.iderblogexercises.globals.ExerciseSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseTmpLogsSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.ExerciseVersionSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.SentenceSharedPreferencesKeys
import at.ixdavan.iderblogexercises.globals.SettingsApi
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys
import at.ixdavan.iderblogexercises.services.api.ApiManager
import at.ixdavan.iderblogexercises.services.model.UserStatistic
import at.ixdavan.iderblogexercises.services.model.exercise.ExerciseVersion
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {
    val context = this
    /**
     * Set back to true only when loadExerciseData starts, and cleared by any failed step in that
     * method or in uploadStoredLogs. Only loadExerciseData reads it, at its end, to decide the
     * saved flag and the toast.
     */
    var responseOk = true
    var sharedPreferences: SharedPreferences? = null

    private lateinit var loadExerciseButton: Button
    lateinit var usernameTextView: TextView
    lateinit var pointsTextView: TextView
    private lateinit var loadingView : LinearLayout
    /**
     * Starts at 0. It is replaced first by the cached statistics, then by the server's answer if
     * one arrives, and is written to pointsTextView on the UI thread.
     */
    internal var currentPoints = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPreferences = SharedPreferences(this)

        loadExerciseButton = findViewById(R.id.buttonLoadExercises)

        val matchExerciseLinearLayout: LinearLayout = findViewById(R.id.matchLinearLayout)
        val wheelExerciseLinearLayout: LinearLayout = findViewById(R.id.wheelLinearLayout)
        val statisticLinearLayout: LinearLayout = findViewById(R.id.statisticLinearLayout)
        val insertExerciseLinearLayout: LinearLayout = findViewById(R.id.insertLinearLayout)
        val errorExerciseLinearLayout: LinearLayout = findViewById(R.id.errorLinearLayout)
        val wordListExerciseLinearLayout: LinearLayout = findViewById(R.id.wordsLinearLayout)
        val logoutLinearLayout: LinearLayout = findViewById(R.id.logoutLinearLayout)

        usernameTextView = findViewById(R.id.textViewUsername)
        pointsTextView = findViewById(R.id.textViewPoints)
        loadingView = findViewById(R.id.loadingViewMain)

        loadExerciseButton.visibility = LinearLayout.VISIBLE

        // Load the data if it has never been loaded completely
        if (sharedPreferences != null && !sharedPreferences!!.getValueBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, false)) {
            loadData()
        }

        loadExerciseButton.setOnClickListener {
             loadData()
        }

        matchExerciseLinearLayout.setOnClickListener {
            exerciseHome(ExerciseId.Match)
        }

        wheelExerciseLinearLayout.setOnClickListener {
            exerciseHome(ExerciseId.Wheel)
        }

        statisticLinearLayout.setOnClickListener {
        }

        insertExerciseLinearLayout.setOnClickListener {
            exerciseHome(ExerciseId.Insert)
        }

        errorExerciseLinearLayout.setOnClickListener {
            exerciseHome(ExerciseId.Error)
        }

        wordListExerciseLinearLayout.setOnClickListener {
            exerciseHome(ExerciseId.Words)
        }

        logoutLinearLayout.setOnClickListener {
            showLogoutAlert()
        }

        // Runs alongside the exercise download started above, so the two background tasks may both
        // be in progress when the screen first appears.
        getCurrentUserPoints()
    }

    /**
     * Shows the cached points first, so a value is still shown when the server cannot be reached.
     * It then asks for fresh statistics for the stored user's id and saves the raw JSON under the
     * UserStatistics key. When sharedPreferences is null, nothing is written to the two text
     * views.
     */
    private fun getCurrentUserPoints() {
        doAsync {

            if (sharedPreferences != null) {
                val userStatistics = sharedPreferences?.currentUserStatistics
                if (userStatistics != null) {
                    currentPoints = userStatistics.data.points
                }

                val currentUser = sharedPreferences?.user

                if (currentUser != null) {
                    // The URL is built by joining the base URL, the statistics path and the user
                    // id. An id of 42 therefore gives a URL that ends in "42".
                    val fullUrl = Api.Url.property + Api.GetUserStatistics.property + currentUser.idUser
                    var sharedPreferencesKeys = SharedPreferencesKeys.UserStatistics.property

                    val dataStr: String? = ApiManager.getServerData(fullUrl)
                    if (dataStr != null) {
                        sharedPreferences?.save(sharedPreferencesKeys, dataStr)
                    }

                    // Gson returns null for a null string. A failed request therefore leaves
                    // currentPoints at the cached value.
                    var responseObject = Gson().fromJson<UserStatistic>(dataStr, UserStatistic::class.java)

                    if (responseObject != null) {
                        currentPoints = responseObject.data.points
                    }
                }

                uiThread {
                    // With no stored user this shows "- " with a trailing space, and a null last
                    // name also leaves a trailing space after the first name.
                    usernameTextView.text = "${currentUser?.firstName ?: "-"} ${currentUser?.lastName ?: ""}"
                    pointsTextView.text = currentPoints.toString()
                }
            }
        }
    }

    private fun loadData() {
        loadExerciseData()
    }

    /**
     * For each ExerciseId, the stored version is compared with the server's version. Only changed
     * exercises are downloaded again, and stored data is never deleted when a request fails.
     */
    private fun loadExerciseData() {
        doAsync {
            // Every load starts afresh, so a retry that succeeds is stored as complete.
            responseOk = true

            uiThread {
                showLoadingView()
            }

            for (exerciseId in ExerciseId.values()) {

                try {

                    var gson = Gson()
                    // valueOf resolves by the exercise's enum name, so every key enum needs a
                    // constant with the same name. Otherwise it throws IllegalArgumentException,
                    // which the catch below turns into a failed load for this exercise only.
                    val apiVariableName = ExerciseIdApi.valueOf(exerciseId.name).property
                    val sharedPreferencesVersionKey = ExerciseVersionSharedPreferencesKeys.valueOf(exerciseId.name).property

                    val versionUrl = Api.Url.property + apiVariableName + Api.ExerciseVersion.property
                    val versionStr: String? = ApiManager.getServerData(versionUrl)

                    if (sharedPreferences != null && versionStr != null) {
                        val version = gson.fromJson<ExerciseVersion>(versionStr, ExerciseVersion::class.java)

                        val storedExerciseVersion = sharedPreferences?.getValueString(sharedPreferencesVersionKey)

                        // When no version is stored, an empty string is parsed. Gson returns null
                        // for it, so the check below treats the exercise as never downloaded.
                        val storedVersion = gson.fromJson<ExerciseVersion>(storedExerciseVersion ?: "", ExerciseVersion::class.java)


                        // The != compares the data values with equals. When the versions match,
                        // nothing is fetched for this exercise and responseOk is left as it is.
                        if (storedVersion == null || version.data != storedVersion.data) {
                            var dataLoaded = true

                            val allFullUrl = Api.Url.property + apiVariableName + Api.AllExercises.property
                            val sharedPreferencesKeyId = ExerciseSharedPreferencesKeys.valueOf(exerciseId.name).property

                            val exercisesDataStr: String? = ApiManager.getServerData(allFullUrl)

                            if (exercisesDataStr != null) {
                                sharedPreferences?.save(sharedPreferencesKeyId, exercisesDataStr)
                            } else {
                                responseOk = false
                                dataLoaded = false
                            }


                            // Only the Insert and Error exercises also need a sentence list. If
                            // either request fails, the version stays unsaved and the next load
                            // fetches both again.
                            if (exerciseId == ExerciseId.Insert || exerciseId == ExerciseId.Error) {
                                val sentencesFullUrl = Api.Url.property + apiVariableName + Api.AllSentences.property
                                val sentencesSharedPreferencesKeyId = SentenceSharedPreferencesKeys.valueOf(exerciseId.name).property


                                val sentencesDataStr: String? = ApiManager.getServerData(sentencesFullUrl)

                                if (sentencesDataStr != null) {
                                    sharedPreferences?.save(sentencesSharedPreferencesKeyId, sentencesDataStr)
                                } else {
                                    responseOk = false
                                    dataLoaded = false
                                }
                            }

                            // The version is stored only once all its data is, so a failed
                            // download is tried again on the next load.
                            if (dataLoaded) {
                                sharedPreferences?.save(sharedPreferencesVersionKey, versionStr)
                            }
                        }
                    } else {
                        // A missing version response counts as a failure, but any data already
                        // stored for the exercise is kept.
                        responseOk = false
                    }

                } catch (ex: Exception) {
                    // The catch sits inside the loop, so a failure for one exercise does not stop
                    // the others from loading.
                    ex.printStackTrace()
                    responseOk = false
                }
            }

            // Words and graphemes have no version check and are downloaded on every load. Both
            // share one try, so an exception while fetching words skips the graphemes too.
            try {

                // WORDS
                val fullUrlWords = Api.Url.property + SettingsApi.Words.property
                val sharedPreferencesKeyWords = ExerciseAdditionalDataSharedPreferencesKeys.Words.property

                val dataStrWords : String? = ApiManager.getServerData(fullUrlWords)

                if (sharedPreferences != null && dataStrWords != null)  {
                    sharedPreferences?.save(sharedPreferencesKeyWords, dataStrWords)
                } else {
                    responseOk = false
                }

                // GRAPHEMES
                val fullUrlGrapheme = Api.Url.property + SettingsApi.Grapheme.property
                val sharedPreferencesKeyGrapheme = ExerciseAdditionalDataSharedPreferencesKeys.Grapheme.property

                val dataStrGrapheme : String? = ApiManager.getServerData(fullUrlGrapheme)

                if (sharedPreferences != null && dataStrGrapheme != null)  {
                    sharedPreferences?.save(sharedPreferencesKeyGrapheme, dataStrGrapheme)
                } else {
                    responseOk = false
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
                responseOk = false
            }

            // sharedPreferences is assigned in onCreate before any load starts. The flag is true
            // only if every request in this run succeeded, and false makes the next onCreate call
            // loadData again.
            sharedPreferences!!.saveBoolean(SharedPreferencesKeys.AllExercisesLoaded.property, responseOk)

            if (!responseOk) {
                uiThread {
                    // The toast is posted from uiThread because Toast must be shown on the main
                    // thread.
                    Toast.makeText(baseContext, getString(R.string.not_all_data_loaded), Toast.LENGTH_LONG).show()
                }
            }

            uiThread {
                hideLoadingView()
            }
        }
    }

    /**
     * The overlay is shown by the download and upload tasks and hidden again at their end. Both
     * calls are made from uiThread blocks.
     */
    @SuppressLint("WrongConstant")
    internal fun showLoadingView() {
        loadingView.visibility = LinearLayout.VISIBLE
    }

    @SuppressLint("WrongConstant")
    internal fun hideLoadingView() {
        // INVISIBLE hides the overlay but keeps its layout space.
        loadingView.visibility = LinearLayout.INVISIBLE
    }

    /**
     * Sends each exercise's stored temporary logs to the server and deletes them only after
     * sendData returns a result. Logs that were not sent stay stored for a later upload.
     */
    fun uploadStoredLogs() {
        doAsync {
            uiThread {
                showLoadingView()
            }

            try {
                // Unlike the download, the try wraps the whole loop, so an exception for one
                // exercise skips the exercises after it.
                for (exerciseId in ExerciseId.values()) {
                    val apiVariableName = ExerciseIdApi.valueOf(exerciseId.name).property
                    val sharedPreferencesKeyLogs = ExerciseTmpLogsSharedPreferencesKeys.valueOf(exerciseId.name).property

                    val fullUrl = Api.Url.property + apiVariableName + Api.ExerciseLogs.property

                    if (sharedPreferences != null) {
                        val logsJsonStr = sharedPreferences?.getValueString(sharedPreferencesKeyLogs)

                        if (logsJsonStr != null) {
                            val resultStr: String? = ApiManager.sendData(context, fullUrl, logsJsonStr)

                            if (resultStr != null) { // Everything went ok - we can remove the logs
                                sharedPreferences?.removeValue(sharedPreferencesKeyLogs)
                            }
                        }
                    } else {
                        responseOk = false
                    }
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
                responseOk = false
            }

            uiThread {
                hideLoadingView()
            }
        }
    }

    /**
     * The exercise is passed as its enum name string under the ExerciseExtraName.ExerciseId key.
     */
    private fun exerciseHome(exerciseId: ExerciseId) {
        val intent = Intent(this, ExerciseHomeActivity::class.java)
        intent.putExtra(ExerciseExtraName.ExerciseId.property, exerciseId.name)
        startActivity(intent)
    }

    /**
     * Clears the stored data, opens the login screen, and calls finish so Back does not return to
     * this screen.
     */
    private fun logout() {
        if (sharedPreferences != null) {
            sharedPreferences?.removeAllData()
        }

        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun showLogoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Abmelden")
        builder.setMessage("Willst du dich wirklich abmelden?")

        // Both buttons share this listener, but only the positive button logs out. The negative
        // button just dismisses the dialog, which AlertDialog does by itself.
        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> logout()
            }
        }

        builder.setPositiveButton("Ja", dialogClickListener)

        builder.setNegativeButton("Nein", dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
