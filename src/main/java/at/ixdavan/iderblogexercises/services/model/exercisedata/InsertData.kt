/*
 * Pairs a success flag with a list of InsertItem entries, defaulting to false and an empty list.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class InsertData {
    var data: List<InsertItem> = listOf()
    var success: Boolean = false

    @Suppress("unused") constructor()

    constructor(success: Boolean, data: List<InsertItem>) {
        this.success = success
        this.data = data
    }
}
