/*
 * Preferences keys for extra exercise data; ExerciseWordsActivity reads its graphemes under
 * Grapheme.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseAdditionalDataSharedPreferencesKeys(val property: String) {
    ErrorJustification("errorJustification"),
    Words("words"),
    Grapheme("grapheme"),
}
