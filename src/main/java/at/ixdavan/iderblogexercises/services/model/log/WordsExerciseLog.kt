/*
 * Adds a mode string and one WordsInputError to the shared log fields; without arguments both
 * start empty, and the inherited fields keep their defaults.
 */
package at.ixdavan.iderblogexercises.services.model.log

class WordsExerciseLog : ExerciseLog {
    var mode: String = ""
    var input_errors: WordsInputError

    constructor() : super() {
        input_errors = WordsInputError()
    }

    constructor(
        mode: String,
        inputErrors: WordsInputError
    ) : super() {
        this.mode = mode
        this.input_errors = inputErrors
    }
}
