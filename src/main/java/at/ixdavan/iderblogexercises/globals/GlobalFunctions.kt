/*
 * Shared helpers for the exercise screens: a row height used by the insert exercise's layout, a
 * background log upload, and two factories for the bold mono-font labels the words exercise builds
 * its views from.
 */
package at.ixdavan.iderblogexercises.globals

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import at.ixdavan.iderblogexercises.R
import at.ixdavan.iderblogexercises.services.api.ApiManager
import at.ixdavan.iderblogexercises.services.model.log.ExerciseLog

import com.google.gson.Gson

import org.jetbrains.anko.doAsync

class GlobalFunctions {
    companion object {
        /**
         * Height in pixels of one sentence row; setStringPartsToView adds it once per row to the
         * sentence's minimum height.
         */
        var elementHeight = 60

        /**
         * upload log json
         */
        fun uploadLog(context: Context, log: ExerciseLog, logUrlString: String) {
            // Serialises the log with Gson and sends it on an Anko background thread, so the
            // caller returns at once. A null result or an exception is only printed and never
            // reported back.
            doAsync {
                try {
                    val logData : String = Gson().toJson(log)
                    val result = ApiManager.sendData(context, logUrlString, logData)
                    if (result == null) {
                        print("Error - insert log not uploaded")
                    }
                } catch (ex : Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Centred 20sp black text for instructions and result messages.
         */
        fun descriptionLabel(context: Context, string: String): TextView {
            val textView = TextView(context)
            textView.text = string
            textView.typeface = ResourcesCompat.getFont(context, R.font.roboto_mono_bold)
            textView.textSize = 20F
            textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            textView.setTextColor(Color.BLACK)
            return textView
        }

        /**
         * Centred 40sp black text on light grey, for word parts and answers; callers recolour the
         * background to mark clicked parts and wrong or right words.
         */
        fun stringLabel(context: Context, string: String): TextView {
            val textView = TextView(context)
            textView.text = string
            textView.typeface = ResourcesCompat.getFont(context, R.font.roboto_mono_bold)
            textView.textSize = 40F
            textView.setTextColor(Color.BLACK)
            textView.setBackgroundColor(Color.LTGRAY)
            textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            return textView
        }
    }
}
