/*
 * Stand-in for ksoap2's HttpTransportSE, written from this app's callers: posts the envelope's
 * SoapObject as a SOAP 1.1 request and parses the reply's Body into a SoapObject tree.
 */
package org.ksoap2.transport

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.w3c.dom.Element
import org.w3c.dom.Node

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

class HttpTransportSE(private val url: String, private val timeout: Int) {

    fun call(soapAction: String, envelope: SoapEnvelope) {
        val request = envelope.bodyOut as SoapObject
        val body = StringBuilder()
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>")
            .append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace ?: "")).append("\">")
        for (i in 0 until request.propertyCount) {
            val info = PropertyInfo()
            request.getPropertyInfo(i, info)
            body.append('<').append(info.name).append('>').append(escape(info.value?.toString() ?: ""))
                .append("</").append(info.name).append('>')
        }
        body.append("</n0:").append(request.name).append("></v:Body></v:Envelope>")

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        connection.setRequestProperty("SOAPAction", soapAction)
        connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        val stream = if (status < 400) connection.inputStream else connection.errorStream
            ?: throw IOException("HTTP $status")
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        val document = stream.use { factory.newDocumentBuilder().parse(it) }
        val soapBody = document.getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0) as? Element
            ?: throw IOException("HTTP $status: no SOAP body")
        val reply = childElements(soapBody).firstOrNull() ?: throw IOException("HTTP $status: empty SOAP body")
        if (reply.localName == "Fault") {
            throw IOException("SOAP fault: " + reply.textContent.trim())
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP $status")
        }
        envelope.bodyIn = toSoapObject(reply)
    }

    private fun toSoapObject(element: Element): SoapObject {
        val soapObject = SoapObject(element.namespaceURI, element.localName ?: element.nodeName)
        for (child in childElements(element)) {
            val name = child.localName ?: child.nodeName
            if (childElements(child).isEmpty()) {
                soapObject.addProperty(name, child.textContent)
            } else {
                soapObject.addProperty(name, toSoapObject(child))
            }
        }
        return soapObject
    }

    private fun childElements(element: Element): List<Element> {
        val children = element.childNodes
        return (0 until children.length).map { children.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE }.map { it as Element }
    }

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
