package at.ixdavan.iderblogexercises.services.model.exercisedata

import at.ixdavan.iderblogexercises.services.model.log.WordsInputDataGraphem

class WordsString(index: Int, correct: String) {
    var index: Int
    var correct: String = ""
    /**
     * Input starts empty, not null, so an untouched word passes when correct is also empty.
     */
    var input = ""
    var graphemeClicked: List<WordsInputDataGraphem>  = mutableListOf()

    init {
        this.index = index
        this.correct = correct
        this.input = ""
        this.graphemeClicked = mutableListOf()
    }

    // With a word list the input may match any of its entries, otherwise only the single correct word
    fun isCorrect(correctWords: List<String>? = null): Boolean {
        // An empty list accepts no input at all.
        return if (correctWords != null) {
            correctWords.contains(input)
        } else {
            this.correct == input
        }
    }

}
