/*
 * Display titles for the same five exercises as ExerciseId.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseTitle(val property: String) {
    Insert("Einsetzen"),
    Words("Merkwörter"),
    Error("Fehlerstellen"),
    Match("Zuordnen"),
    Wheel("Glücksrad")
}
