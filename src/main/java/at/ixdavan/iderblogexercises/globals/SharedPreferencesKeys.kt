package at.ixdavan.iderblogexercises.globals

/**
 * Key strings of the app's own stored values; they must stay distinct from the other key enums.
 */
enum class SharedPreferencesKeys(val property: String) {
    User("user"),
    RememberUser("rememberUser"),
    UserStatistics("userStatistics"),
    AllExercisesLoaded("allExercisesLoaded"),
    TmpDataKeys("tmpDataKeys")
}
