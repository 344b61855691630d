package at.ixdavan.iderblogexercises.services.model.exercise

/**
 * Holds optional settings for one exercise. Every field defaults to null, so an unset option can
 * be told apart from zero or false. The second constructor sets only show_tooltip and leaves the
 * others null.
 */
class ItemConfig {
    var show_tooltip: Int? = null
    var justifications: List<ConfigJustification>? = null
    var words_count: Int? = null
    var words_per_round: Int? = null
    var chars_clickable: Boolean? = null
    var show_wrong_input: Boolean? = null
    var time_read: Int? = null
    var time_write: Int? = null
    var time_wrong_input: Int? = null
    var type: String? = null
    var unlock_points: Int? = null
    var visibility: Boolean? = null

    constructor(){
        // empty constructor
    }

    constructor(showTooltip: Int?) {
        this.show_tooltip = showTooltip
    }
}
