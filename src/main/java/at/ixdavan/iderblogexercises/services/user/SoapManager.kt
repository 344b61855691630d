/*
 * Builds the SOAP requests for two operations and flattens SOAP responses into one name-to-string
 * map. The request builder for IsUserAllowed signs its parameters with a keyed hash. The GetName
 * builder sends only the user's id. The caller wraps the returned object in an envelope, sends it,
 * and passes the response body to parseResponse.
 */
package at.ixdavan.iderblogexercises.services.user

import at.ixdavan.iderblogexercises.globals.IderblogExercises
import at.ixdavan.iderblogexercises.globals.hashSha256
import at.ixdavan.iderblogexercises.globals.hmacSha256
import at.ixdavan.iderblogexercises.services.model.User
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

class SoapManager {
    companion object {
        /**
         * The HMAC input joins the username, the hashed password and the app id with no
         * separators, and the same three values go out as username, password and idApp.
         */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun generateIsUserAllowedSoapObject(user: User): SoapObject {
            // generate hashed password
            val password = hashSha256(user.password)

            // generate message
            var hmacMessage = user.username + password + IderblogExercises.AppId.property
            // generate HmacClient
            var hmacClient = hmacSha256(IderblogExercises.Key.property, hmacMessage)

            // Create SoapObject
            val soapobject = SoapObject(IderblogExercises.Url.property, IderblogExercises.IsUserAllowed.property)

            // Add User params
            soapobject.addProperty("username", user.username)
            soapobject.addProperty("password", password)
            soapobject.addProperty("idApp", IderblogExercises.AppId.property)
            soapobject.addProperty("hmacClient", hmacClient)

            // return
            return soapobject
        }

        /**
         * Sends only user.idUser, with no HMAC, so idUser must already hold the id the service
         * expects.
         */
        fun generateGetNameSoapObject(user: User): SoapObject {
            // Create SoapObject
            val soapobject = SoapObject(IderblogExercises.Url.property, IderblogExercises.GetName.property)

            // Add User params
            soapobject.addProperty("id", user.idUser)

            // return
            return soapobject
        }

        /**
         * Nested layers are merged into one flat map, and a later property with the same name
         * overwrites an earlier one. For example, "rank" found at two depths keeps whichever one
         * the walk meets last.
         */
        fun parseResponse(soapObject: SoapObject): HashMap<String, String> {
            val parseResponse = HashMap<String, String>()

            parseResponseLayer(soapObject, parseResponse)

            return parseResponse;
        }

        private fun parseResponseLayer(soapObjectIn: SoapObject, parsedResponse: HashMap<String, String>) {
            try {
                // Fetch value
                for (x in 0 until soapObjectIn.propertyCount) {
                    // A nested object is walked depth-first, and its own property name is not
                    // stored.
                    if (soapObjectIn.getProperty(x) is SoapObject) {
                        // Go a Layer deeper
                        parseResponseLayer(soapObjectIn.getProperty(x) as SoapObject, parsedResponse)
                    } else {
                        // Fetch value form objekt
                        val property: PropertyInfo = PropertyInfo()

                        // Fetch Name and message
                        soapObjectIn.getPropertyInfo(x, property)

                        // Check if value is valid
                        if (property.name != null && property.name != "" && soapObjectIn.getProperty(x) != null) {
                            // Set response
                            parsedResponse[property.name] = soapObjectIn.getPropertyAsString(x)
                        }
                    }
                }

            } catch (ex: Exception) {
                // An exception stops the walk but keeps the entries already stored, so the caller
                // gets a partial map and no error.
                ex.printStackTrace()
            }
        }
    }
}
