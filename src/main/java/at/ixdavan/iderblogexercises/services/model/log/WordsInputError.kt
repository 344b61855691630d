/*
 * Records one word's attempt: the grapheme entries clicked, a list of words and the user's inputs.
 */
package at.ixdavan.iderblogexercises.services.model.log

class WordsInputError {
    var word = ""

    /**
     * This and the two lists below default to null, not empty, so code reading them must handle
     * null.
     */
    var grapheme_clicked: List<WordsInputDataGraphem>? = null

    var words: List<String>? = null
    var user_input: List<String>? = null

    constructor()

    constructor(
        word: String,
        graphemeClicked: List<WordsInputDataGraphem>?,
        words: List<String>?,
        userInput: List<String>?
    ) {
        this.word = word
        this.grapheme_clicked = graphemeClicked
        this.words = words
        this.user_input = userInput
    }
}
