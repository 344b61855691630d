/*
 * Pairs a list of exercise Items with a success flag; by default the list is empty and the flag
 * false.
 */
package at.ixdavan.iderblogexercises.services.model.exercise

class ExerciseData {
    var data: List<Item> = listOf()
    var success: Boolean = false

    constructor() {
        // empty constructor
    }

    constructor(success: Boolean, data: List<Item>) {
        this.success = success
        this.data = data
    }
}
