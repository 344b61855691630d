/*
 * Pairs an optional text with an optional boolean value; both stay null until set.
 */
package at.ixdavan.iderblogexercises.services.model.exercise

class Category {
    var text: String? = null
    var value: Boolean? = null

    constructor(){
        // empty constructor
    }

    constructor(text: String?, value: Boolean?) {
        this.text = text
        this.value = value
    }
}
