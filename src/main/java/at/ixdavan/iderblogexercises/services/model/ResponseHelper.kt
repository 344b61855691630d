/*
 * Carries only a success flag, false unless passed to the constructor.
 */
package at.ixdavan.iderblogexercises.services.model

class ResponseHelper {
    constructor() {
        // empty constructor
    }

    constructor(success: Boolean) {
        this.success = success
    }

    var success: Boolean = false
}
