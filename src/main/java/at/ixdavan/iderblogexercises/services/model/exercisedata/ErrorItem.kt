/*
 * Holds one error text with its two ids and fault locations; the no-argument constructor keeps
 * zero ids, empty text and no locations.
 */
package at.ixdavan.iderblogexercises.services.model.exercisedata

class ErrorItem {
    var exercise_id: Int = 0
    var id: Int = 0
    var text: String = ""
    var fault_locations: List<FaultLocation> = listOf()

    @Suppress("unused") constructor()
    constructor(id: Int, exerciseId: Int, text: String, faultLocations: List<FaultLocation>) {
        this.id = id
        this.exercise_id = exerciseId
        this.text = text
        this.fault_locations = faultLocations
    }
}
