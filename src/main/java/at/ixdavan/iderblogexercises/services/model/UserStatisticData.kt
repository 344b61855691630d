package at.ixdavan.iderblogexercises.services.model

/**
 * points starts at 0.
 */
class UserStatisticData {
    var points: Int = 0

    constructor(){
        // empty constructor
    }

    constructor(points: Int) {
        this.points = points
    }
}
