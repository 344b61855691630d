/*
 * Intent extra keys passed between the exercise activities. Errors carries a JSON list in the
 * insert exercise but an Int count in the words exercise, so each reader must match its sender.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseExtraName(val property: String) {
    ExerciseId("exerciseId"),
    ExerciseTitle("exerciseTitle"),
    SentenceDataString("sentenceDataString"),
    WordsDataString("wordsDataString"),
    CurrentIndex("currentIndex"),
    NumberOfData("numberOfData"),
    NumberOfWrongData("numberOfWrongData"),
    NumberOfPages("numberOfPages"),
    Log("log"),
    LogUrlString("logUrlString"),

    ExerciseLogSharedPreferences("exerciseLogSharedPreferences"),
    Errors("errors"),
    ConfigWords("configWords"),
    ConfigJustification("configJustification"),
    ConfigShowTooltip("configShowTooltip")
}
