/*
 * Pairs a success flag with a list of ErrorItem entries, defaulting to false and an empty list.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class ErrorData {
    var data: List<ErrorItem> = listOf()
    var success: Boolean = false

    @Suppress("unused") constructor()

    constructor(success: Boolean, data: List<ErrorItem>) {
        this.success = success
        this.data = data
    }
}
