/*
 * Pairs a list of WordData entries with a success flag; by default the list is empty and the flag
 * false.
 */
package at.ixdavan.iderblogexercises.services.model.exercise

class AdditionalDataWords {
    var data: List<WordData> = listOf()
    var success: Boolean = false

    constructor() {
        // empty constructor
    }

    constructor(success: Boolean, data: List<WordData>) {
        this.success = success
        this.data = data
    }
}
