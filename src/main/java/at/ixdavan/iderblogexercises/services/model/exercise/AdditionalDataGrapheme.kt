/*
 * Pairs a list of strings with a success flag; by default the list is empty and the flag false.
 */
package at.ixdavan.iderblogexercises.services.model.exercise

class AdditionalDataGrapheme {
    var data: List<String> = listOf()
    var success: Boolean = false

    constructor() {
        // empty constructor
    }

    constructor(success: Boolean, data: List<String>) {
        this.success = success
        this.data = data
    }
}
