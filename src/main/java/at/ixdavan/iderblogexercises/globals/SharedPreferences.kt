/*
 * Keeps every stored value of the app in one private Android preferences file, whichever enum its
 * key comes from. Writes use edit() and apply(), so a read right after a write already sees the
 * new value. The user and statistic getters parse the stored JSON with Gson on each read, and
 * getSentences picks one exercise's sentences out of a stored reply.
 */
package at.ixdavan.iderblogexercises.globals

import android.content.Context

import at.ixdavan.iderblogexercises.services.model.User
import at.ixdavan.iderblogexercises.services.model.UserStatistic

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser

/**
 * All values of the app live in one preferences file; removeAllData empties it.
 */
class SharedPreferences(context: Context) {
    private val preferences: android.content.SharedPreferences =
        context.getSharedPreferences("IderblogExercises", Context.MODE_PRIVATE)

    /**
     * Gson returns null when nothing is stored under the key, so user is null before a login or
     * after removeAllData.
     */
    val user: User?
        get() = Gson().fromJson(getValueString(SharedPreferencesKeys.User.property), User::class.java)

    val currentUserStatistics: UserStatistic?
        get() = Gson().fromJson(getValueString(SharedPreferencesKeys.UserStatistics.property), UserStatistic::class.java)

    val rememberUser: Boolean
        get() = getValueBoolean(SharedPreferencesKeys.RememberUser.property, false)

    fun save(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getValueString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun getValueBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    fun removeValue(key: String) {
        preferences.edit().remove(key).apply()
    }

    fun removeAllData() {
        preferences.edit().clear().apply()
    }

    /**
     * The stored reply holds the sentences of every exercise; only those of exerciseId are
     * returned, as a JSON array.
     */
    fun getSentences(key: SentenceSharedPreferencesKeys, exerciseId: Int): String? {
        // If stored data has exercise_id values 1, 2, 1 and exerciseId is 1, two items are
        // returned. If nothing matches, the result is "[]", not null.
        val stored = getValueString(key.property) ?: return null
        val sentences = JsonArray()
        for (item in JsonParser.parseString(stored).asJsonObject.getAsJsonArray("data")) {
            if (item.asJsonObject.get("exercise_id").asInt == exerciseId) {
                sentences.add(item)
            }
        }
        return sentences.toString()
    }
}
