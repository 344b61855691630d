/*
 * Records one word's matching attempt: the category inputs for it and, optionally, the categories
 * that were selected.
 */
package at.ixdavan.iderblogexercises.services.model.log

class MatchInputError {
    var word: String
    var categories_input: List<MatchCategoryInput>
    /**
     * Only the second constructor sets this at creation; the first leaves it null rather than an
     * empty list.
     */
    var categories_selected: List<String>? = null

    constructor() {
        word = ""
        categories_input = emptyList()
    }

    constructor(
        word: String,
        categories_input: List<MatchCategoryInput>,
        categoriesSelected: List<String>?
    ) {
        this.word = word
        this.categories_input = categories_input
        this.categories_selected = categoriesSelected
    }

}
