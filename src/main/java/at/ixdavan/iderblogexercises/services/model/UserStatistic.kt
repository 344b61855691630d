/*
 * Pairs a UserStatisticData payload with a success flag; by default it holds a fresh data object
 * and false.
 */
package at.ixdavan.iderblogexercises.services.model

class UserStatistic {
    var data: UserStatisticData = UserStatisticData()
    var success: Boolean = false

    constructor(){
        // empty constructor
    }

    constructor(success: Boolean, data: UserStatisticData) {
        this.success = success
        this.data = data
    }
}
