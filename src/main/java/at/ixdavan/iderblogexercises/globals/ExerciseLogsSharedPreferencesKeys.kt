/*
 * One logs key per exercise, covering the same five exercises as ExerciseId.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseLogsSharedPreferencesKeys(val property: String) {
    Insert("insertLogs"),
    Words("wordsLogs"),
    Error("errorLogs"),
    Match("matchLogs"),
    Wheel("wheelLogs")
}
