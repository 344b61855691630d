/*
 * Pairs a text with a value; both are strings that default to empty.
 */
package at.ixdavan.iderblogexercises.services.model.log

class MatchCategoryInput {
    var text: String = ""
    var value: String = ""

    constructor()

    constructor(text: String, value: String) {
        this.text = text
        this.value = value
    }
}
