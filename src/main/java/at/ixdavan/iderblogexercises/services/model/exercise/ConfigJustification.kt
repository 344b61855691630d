package at.ixdavan.iderblogexercises.services.model.exercise

/**
 * A justification text of an exercise's config, found by its id.
 */
class ConfigJustification {
    var id: Int? = null
    var text: String? = null

    constructor(){
        // empty constructor
    }

    constructor(id: Int?, text: String?) {
        this.id = id
        this.text = text
    }
}
