/*
 * Records one value's text with two nullable flags, one for the expected input and one for the
 * user's input.
 */
package at.ixdavan.iderblogexercises.services.model.log

class ErrorInputErrorValue {
    var text: String = ""
    /**
     * The no-argument constructor leaves both flags null.
     */
    var correct_input: Boolean? = null
    var user_input: Boolean? = null

    constructor()

    constructor(text: String, correctInput: Boolean?, userInput: Boolean?) {
        this.text = text
        this.correct_input = correctInput
        this.user_input = userInput
    }

}
