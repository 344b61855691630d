/*
 * Holds a user's names, credentials, acceptance state, hmac, id, message, rank and role name, all
 * as plain mutable fields. The full constructor sets every field except firstName and lastName,
 * which stay empty strings. The empty constructor leaves all strings empty and rank at 0.
 */
package at.ixdavan.iderblogexercises.services.model

class User {
    var firstName: String = ""
    var lastName: String = ""
    var username: String = ""
    var password: String = ""
    var accepted: String = ""
    var hmac: String = ""
    var idUser: String = ""
    var message: String = ""
    var rank: Int = 0
    var roleName: String = ""

    constructor(){
        // empty constructor
    }

    constructor(username: String, password: String, accepted: String, hmac: String, idUser: String,
                message: String, rank: Int, roleName: String) {
        this.username = username
        this.password = password
        this.accepted = accepted
        this.hmac = hmac
        this.idUser = idUser
        this.message = message
        this.rank = rank
        this.roleName = roleName
    }
}
