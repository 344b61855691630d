/*
 * Shows the result screen after an exercise, using the title, log, log URL, wrong-answer count and
 * exercise id passed in the launching intent. When both the log and its URL are present, the log
 * is uploaded on a background thread through ApiManager.sendData, and the summary depends on
 * whether the wrong-answer count is zero. If either is missing, no upload happens and a generic
 * error message is shown. The exit button opens ExerciseHomeActivity with the same exercise id and
 * closes this screen.
 */
package at.ixdavan.iderblogexercises

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import at.ixdavan.iderblogexercises.globals.ExerciseExtraName
import at.ixdavan.iderblogexercises.services.api.ApiManager

import org.jetbrains.anko.doAsync

class ExerciseStatisticActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before the background upload reads it; reading it earlier
     * throws because it is lateinit.
     */
    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_exercise_statistic)

        val textViewTitle = findViewById<TextView>(R.id.textViewStatisticTitle)
        val textViewSummary = findViewById<TextView>(R.id.textViewStatisticSummary)
        val buttonExit = findViewById<Button>(R.id.buttonStatisticExit)

        val title = intent.getStringExtra(ExerciseExtraName.ExerciseTitle.property)
        textViewTitle.text = title

        val log = intent.getStringExtra(ExerciseExtraName.Log.property)
        val logUrlString = intent.getStringExtra(ExerciseExtraName.LogUrlString.property)
        // A missing extra yields -1, which is not zero, so the "not all solved" message appears
        // rather than the success message.
        val numberOfWrongData = intent.getIntExtra(ExerciseExtraName.NumberOfWrongData.property, -1)
        val exerciseId = intent.getStringExtra(ExerciseExtraName.ExerciseId.property)

        val summary: String
        if (log != null && logUrlString != null) {
            // The upload is started and not awaited, so the summary is shown whether or not
            // sending succeeds.
            doAsync {
                ApiManager.sendData(context, logUrlString, log)
            }

            if (numberOfWrongData != 0) {
                summary =
                    "Oh je, du hast nicht alle Beispiele fehlerfrei lösen können. Probiere es erneut, dass nächste Mal gelingt es dir besser! 👍"
            } else {
                summary = "Super, du hast alle Beispiele richtig lösen können. 😃"
            }
        } else {
            summary = "Ups, leider ist etwas schief gegangen!"
        }

        textViewSummary.text = summary
        textViewSummary.textSize = 32f

        buttonExit.setOnClickListener {
            val myIntent = Intent(this, ExerciseHomeActivity::class.java)
            // The id is passed back so the home screen can return to the same exercise; it may be
            // null if the extra was absent.
            myIntent.putExtra(ExerciseExtraName.ExerciseId.property, exerciseId)
            this.startActivity(myIntent)
            finish()
        }
    }
}
