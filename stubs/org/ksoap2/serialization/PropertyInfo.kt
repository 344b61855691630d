/*
 * Stand-in for ksoap2's PropertyInfo, written from this app's callers: the name and value of one
 * property of a SoapObject.
 */
package org.ksoap2.serialization

class PropertyInfo {
    var name: String = ""
    var value: Any? = null
}
