/*
 * Compares an input string against the expected string at an index.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class InsertString(index: Int, correct: String) {
    var index = 0
    var correct = ""
    var input: String? = null

    init {
        this.index = index
        this.correct = correct
    }

    val isCorrect: Boolean
        get() = if (input != null) {
            correct == input
        } else {
            false
        }
}
