/*
 * Holds one text with its two ids and a nullable string-to-string gap map.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class InsertItem {
    var exercise_id: Int = 0
    var id: Int = 0
    var text: String = ""
    /**
     * Empty by default, but the full constructor can set it to null.
     */
    var gaps: HashMap<String, String>? = HashMap()

    constructor()
    constructor(id: Int, exerciseId: Int, text: String, gaps: HashMap<String, String>?) {
        this.id = id
        this.exercise_id = exerciseId
        this.text = text
        this.gaps = gaps
    }
}
