package at.ixdavan.iderblogexercises.services.model.exercise

/**
 * Pairs a word's text with its list of Category entries; by default the text and the list are
 * empty.
 */
class WordData {
    var text: String = ""
    var categories: List<Category> = listOf()

    constructor(){
        // empty constructor
    }

    constructor(text: String, categories: List<Category>) {
        this.text = text
        this.categories = categories
    }
}
