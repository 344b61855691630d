/*
 * Wraps a list of exercise logs with a success flag; the defaults are an empty list and false.
 */
package at.ixdavan.iderblogexercises.services.model.log

class ExerciseLogs {
    var data = emptyList<ExerciseLog>()
    var success = false

    constructor() {
    }

    constructor(success: Boolean, data: List<ExerciseLog>) {
        this.success = success
        this.data = data
    }
}
