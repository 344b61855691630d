package at.ixdavan.iderblogexercises.globals

/**
 * Url is absolute and ends with a slash; the others are relative paths.
 */
enum class Api(val property: String) {
    Url("https://exercise-server.example/app/"),

    ExerciseVersion("check-update"),
    AllExercises("exercises"),
    AllSentences("sentences"),
    ExerciseLogs("log"),
    GetUserStatistics("api/users/"),
}
