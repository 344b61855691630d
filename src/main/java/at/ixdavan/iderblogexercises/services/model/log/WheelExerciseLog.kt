/*
 * Adds one WheelInputError to the shared log fields; the no-argument constructor starts it with
 * empty strings.
 */
package at.ixdavan.iderblogexercises.services.model.log

class WheelExerciseLog : ExerciseLog {
    var input_errors: WheelInputError

    constructor() : super() {
        input_errors = WheelInputError()
    }

    constructor(inputErrors: WheelInputError) : super() {
        this.input_errors = inputErrors
    }

}
