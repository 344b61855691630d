package at.ixdavan.iderblogexercises.services.model.exercise

/**
 * Describes one exercise by id, name and description, plus an optional ItemConfig. The config is
 * null when not given, while id defaults to 0 and the texts to empty strings.
 */
class Item {
    var id: Int = 0
    var name: String = ""
    var description: String = ""
    var config: ItemConfig? = null

    constructor(){
        // empty constructor
    }

    constructor(id: Int, name: String, description: String, config: ItemConfig?) {
        this.id = id
        this.name = name
        this.description = description
        this.config = config
    }
}
