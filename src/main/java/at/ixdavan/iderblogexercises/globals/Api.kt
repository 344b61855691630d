package at.ixdavan.iderblogexercises.globals

/**
 * Url is absolute and ends with a slash; the others are relative paths. The system property
 * iderblog.apiUrl points Url at another server.
 */
enum class Api(val property: String) {
    Url(System.getProperty("iderblog.apiUrl") ?: "https://exercise-server.example/app/"),

    ExerciseVersion("check-update"),
    AllExercises("exercises"),
    AllSentences("sentences"),
    ExerciseLogs("log"),
    GetUserStatistics("api/users/"),
}
