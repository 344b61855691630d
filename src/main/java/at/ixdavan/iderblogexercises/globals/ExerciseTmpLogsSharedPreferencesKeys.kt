/*
 * One key per exercise, each ending in TmpStoreLogs, for the same five exercises as ExerciseId.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseTmpLogsSharedPreferencesKeys(val property: String) {
    Insert("insertTmpStoreLogs"),
    Words("wordsTmpStoreLogs"),
    Error("errorTmpStoreLogs"),
    Match("matchTmpStoreLogs"),
    Wheel("wheelTmpStoreLogs")
}
