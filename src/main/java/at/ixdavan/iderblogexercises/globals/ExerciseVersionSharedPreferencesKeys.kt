/*
 * One version key per exercise, covering the same five exercises as ExerciseId and ExerciseIdApi.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseVersionSharedPreferencesKeys(val property: String) {
    Insert("insertVersion"),
    Words("wordsVersion"),
    Error("errorVersion"),
    Match("matchVersion"),
    Wheel("wheelVersion")
}
