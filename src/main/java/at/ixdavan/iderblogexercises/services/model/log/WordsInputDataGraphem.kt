/*
 * Holds one graphem string with its index; note that the constructor takes the index first.
 */
package at.ixdavan.iderblogexercises.services.model.log

class WordsInputDataGraphem {
    var graphem: String = ""
    var index: Int = 0

    constructor()

    constructor(index: Int, graphem: String) {
        this.graphem = graphem
        this.index = index
    }
}
