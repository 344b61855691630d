/*
 * Records one sentence's mistake: the expected sentence, the user's typed input, and the numbers
 * of the wrong gaps.
 */
package at.ixdavan.iderblogexercises.services.model.log

class InsertInputError {
    var correct_sentence: String = ""
    var user_input: String = ""
    var gaps_wrong = mutableListOf<Int>()
    var sentence_id: Int = 0

    constructor()

    constructor(
        sentenceId: Int,
        correctSentence: String,
        userInput: String,
        gapsWrong: MutableList<Int>
    ) {
        this.sentence_id = sentenceId
        this.correct_sentence = correctSentence
        this.user_input = userInput
        // Stores the caller's list, not a copy, so later changes to it show up here.
        this.gaps_wrong = gapsWrong
    }
}
