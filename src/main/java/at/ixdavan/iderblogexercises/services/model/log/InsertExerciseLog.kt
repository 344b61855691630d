/*
 * Adds a list of InsertInputError records to the shared log fields; the no-argument constructor
 * starts with an empty list.
 */
package at.ixdavan.iderblogexercises.services.model.log

class InsertExerciseLog : ExerciseLog {
    var input_errors: List<InsertInputError>

    constructor() : super() {
        input_errors = emptyList()
    }

    constructor(inputErrors: List<InsertInputError>) : super() {
        this.input_errors = inputErrors
    }

}
