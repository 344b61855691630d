/*
 * Adds one ErrorInputError record to the fields shared by exercise logs; both constructors leave
 * the inherited fields at their defaults.
 */
package at.ixdavan.iderblogexercises.services.model.log

class ErrorExerciseLog : ExerciseLog {
    var input_errors: ErrorInputError

    constructor() : super() {
        input_errors = ErrorInputError()
    }

    constructor(inputErrors: ErrorInputError) : super() {
        this.input_errors = inputErrors
    }

}
