package at.ixdavan.iderblogexercises.globals

/**
 * One key per exercise with sentences; member names match ExerciseId.
 */
enum class SentenceSharedPreferencesKeys(val property: String) {
    Insert("insertSentences"),
    Error("errorSentences")
}
