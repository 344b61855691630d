/*
 * Stand-in for ksoap2's SoapObject, written from this app's callers: an element in a namespace
 * with named properties in order; a property is a string or a nested SoapObject.
 */
package org.ksoap2.serialization

class SoapObject(val namespace: String?, val name: String) {
    private val properties = mutableListOf<PropertyInfo>()

    val propertyCount: Int
        get() = properties.size

    fun addProperty(name: String, value: Any?): SoapObject {
        properties.add(PropertyInfo().also { it.name = name; it.value = value })
        return this
    }

    fun getProperty(index: Int): Any? = properties[index].value

    fun getPropertyInfo(index: Int, propertyInfo: PropertyInfo) {
        propertyInfo.name = properties[index].name
        propertyInfo.value = properties[index].value
    }

    fun getPropertyAsString(index: Int): String = properties[index].value.toString()
}
