/*
 * Compares an input string against the expected string at an index, and carries a correctCategory
 * flag that the check ignores.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class MatchString(index: Int, correct: String, correctCategory: Boolean) {
    var index = 0
    var correctCategory = false
    var correct = ""
    var input: String? = null

    init {
        this.index = index
        this.correct = correct
        this.correctCategory = correctCategory
    }

    val isCorrect: Boolean
        get() = if (input != null) {
            correct == input
        } else {
            false
        }
}
