/*
 * Exercise ids; activities send name, not property, as the ExerciseId extra.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseId(val property: String) {
    Insert("insert"),
    Words("words"),
    Error("error"),
    Match("match"),
    Wheel("wheel")
}
