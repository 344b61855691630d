/*
 * Stand-in for ksoap2's SoapEnvelope (the library is served by no registry here), written from
 * this app's callers: the envelope holds the request body and, after a call, the reply body.
 */
package org.ksoap2

open class SoapEnvelope(val version: Int) {
    var bodyOut: Any? = null
    var bodyIn: Any? = null

    companion object {
        const val VER11 = 110
        const val ENV = "http://schemas.xmlsoap.org/soap/envelope/"
    }
}
