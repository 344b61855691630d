/*
 * Describes one fault as a list of indices, the faulty value, a type string and its
 * justifications; the no-argument constructor leaves all of them empty.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class FaultLocation {
    var indices: List<Int> = listOf()
    var faulty_value: String = ""
    var justifications: List<Justification> = listOf()
    var type: String = ""

    @Suppress("unused") constructor()
    constructor(indices: List<Int>, faultyValue: String,
                justifications: List<Justification>, type: String) {
        this.indices = indices
        this.faulty_value = faultyValue
        this.justifications = justifications
        this.type = type
    }
}
