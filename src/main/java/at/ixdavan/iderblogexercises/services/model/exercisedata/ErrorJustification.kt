/*
 * Pairs a justification text with an optional expected answer and a boolean input that starts
 * false.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class ErrorJustification(text: String, correct: Boolean?) {
    var input = false
    var text = ""
    var correct: Boolean? = null

    init {
        this.text = text
        this.correct = correct
    }

    val isCorrect: Boolean
        get() = if (correct != null) {
            correct == input
        } else {
            false
        }
}
