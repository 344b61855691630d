/*
 * One key per exercise, each ending in AllExercises, for the same five exercises as ExerciseId.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseSharedPreferencesKeys(val property: String) {
    Insert("insertAllExercises"),
    Words("wordsAllExercises"),
    Error("errorAllExercises"),
    Match("matchAllExercises"),
    Wheel("wheelAllExercises")
}
