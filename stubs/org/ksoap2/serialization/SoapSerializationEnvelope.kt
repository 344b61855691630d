/*
 * Stand-in for ksoap2's SoapSerializationEnvelope, written from this app's callers.
 */
package org.ksoap2.serialization

import org.ksoap2.SoapEnvelope

class SoapSerializationEnvelope(version: Int) : SoapEnvelope(version) {
    fun setOutputSoapObject(soapObject: Any?) {
        bodyOut = soapObject
    }
}
