/*
 * Pairs a string payload with a success flag; by default the string is empty and the flag false.
 */
package at.ixdavan.iderblogexercises.services.model.exercise

class ExerciseVersion {
    var data: String = ""
    var success: Boolean = false

    constructor() {
        // empty constructor
    }

    constructor(success: Boolean, data: String) {
        this.success = success
        this.data = data
    }
}
