package at.ixdavan.iderblogexercises.services.model.exercisedata

/**
 * All fields are nullable; value is the expected answer, text the shown reason.
 */
class Justification {
    var id: Int? = null
    var value: Boolean? = null
    var text: String? = null

    @Suppress("unused") constructor()

    constructor(value: Boolean?, id: Int?, text: String?) {
        this.value = value
        this.id = id
        this.text = text
    }
}
