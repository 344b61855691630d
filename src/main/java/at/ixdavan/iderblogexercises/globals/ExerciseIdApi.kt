/*
 * Per-exercise API paths; Api.Url, this path and Api.ExerciseLogs together form the log URL.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseIdApi(val property: String) {
    Insert("einsetzen/api/"),
    Words("merkwoerter/api/"),
    Error("fehlerstellen/api/"),
    Match("zuordnen/api/"),
    Wheel("gluecksrad/api/")
}
