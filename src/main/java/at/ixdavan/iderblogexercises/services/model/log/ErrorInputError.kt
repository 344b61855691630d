/*
 * Holds one input mistake tied to a sentence id and index, pairing a list of value entries with a
 * list of expected strings.
 */
package at.ixdavan.iderblogexercises.services.model.log

class ErrorInputError {
    var type = ""
    var values = mutableListOf<ErrorInputErrorValue>()
    var correct_values = mutableListOf<String>()
    var sentence_id = 0
    var index = 0

    constructor()

    constructor(
        sentenceId: Int,
        index: Int,
        type: String,
        values: MutableList<ErrorInputErrorValue>,
        correctValues: MutableList<String>
    ) {
        this.sentence_id = sentenceId
        this.index = index
        this.type = type
        // Stores the caller's list itself, so later changes to that list show up here.
        this.values = values
        this.correct_values = correctValues
    }
}
