/*
 * Adds a type string and one MatchInputError to the shared log fields; the defaults are an empty
 * type and an empty MatchInputError.
 */
package at.ixdavan.iderblogexercises.services.model.log

class MatchExerciseLog : ExerciseLog {
    var type: String = ""
    var input_errors: MatchInputError

    constructor() : super() {
        input_errors = MatchInputError()
    }

    constructor(
        type: String,
        inputErrors: MatchInputError
    ) : super() {
        this.type = type
        this.input_errors = inputErrors
    }
}
