/*
 * Base record of the fields the log subclasses share: user, role, app, state, session, timestamp
 * and exercise id. Each subclass adds its own error data on top.
 */
package at.ixdavan.iderblogexercises.services.model.log

open class ExerciseLog {
    var user_role: String = ""
    var app: String = ""
    var state: String = ""

    var user_id: Int = 0
    var session: Long = 0L
    var timestamp: Long = 0L
    var exercise_id: Int = 0

    /**
     * Leaves strings empty and numbers zero; the subclass constructors all call this one, so they
     * never set these shared fields themselves.
     */
    constructor() {
    }

    constructor(userId: Int, userRole: String, app: String, state: String, session: Long, timestamp: Long, exerciseId: Int) {
        this.user_id = userId
        this.user_role = userRole
        this.app = app
        this.state = state

        this.session = session
        this.timestamp = timestamp
        this.exercise_id = exerciseId
    }
}
