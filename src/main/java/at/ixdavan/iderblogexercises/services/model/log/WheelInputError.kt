/*
 * Pairs a word with the user's input; both are empty strings by default.
 */
package at.ixdavan.iderblogexercises.services.model.log

class WheelInputError {
    var word = ""
    var user_input = ""

    constructor()

    constructor(word: String, userInput: String) {
        this.word = word
        this.user_input = userInput
    }
}
