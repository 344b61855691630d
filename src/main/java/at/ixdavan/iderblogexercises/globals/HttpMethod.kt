/*
 * Pairs each of the two HTTP verbs with its method name.
 */
package at.ixdavan.iderblogexercises.globals

enum class HttpMethod(val property: String) {
    Get("GET"),
    Post("POST")
}
