package at.ixdavan.iderblogexercises.services.user

import at.ixdavan.iderblogexercises.globals.HttpMethod
import at.ixdavan.iderblogexercises.globals.IderblogExercises
import at.ixdavan.iderblogexercises.services.model.User
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class UserManager {
    companion object {
        /**
         * Returns true only if "accepted" matches TRUE in any case and every user field below is
         * present. Requests time out after 5000 ms.
         */
        public fun isUserAllowed(user: User): Boolean {
            // Setup response state
            var authenticated = false

            // Check if user is valid
            if (user.username != "" && user.password != "") {
                // Init webservice
                try {
                    // Get soapObject request
                    val soapobject = SoapManager.generateIsUserAllowedSoapObject(user)

                    //create the envelope
                    val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                    //set output SOAP object
                    envelope.setOutputSoapObject(soapobject)

                    // Execute request
                    HttpTransportSE(IderblogExercises.Url.property, 5*1000).call(
                            HttpMethod.Post.property,
                            envelope
                    )

                    // get response
                    val responseObject = (envelope.bodyIn as SoapObject)

                    // Parse respond
                    val result = SoapManager.parseResponse(responseObject)

                    // get accepted form result
                    var accepted = result["accepted"]

                    // A missing "accepted" gives null here, which compares false and leaves the
                    // user unauthenticated. The server's own casing is what gets stored.
                    if (accepted.equals("TRUE", true)) {
                        // Update user
                        user.accepted = accepted!!
                        // A missing field throws here and toInt throws on non-numbers. Fields
                        // assigned before the failure keep their new values while false is
                        // returned.
                        user.hmac = result["hmac"]!!
                        user.idUser = result["idUser"]!!
                        user.message = result["message"]!!
                        user.rank = result["rank"]!!.toInt()
                        user.roleName = result["name"]!!

                        // User is authenticated
                        authenticated = true
                    }

                } catch (ex: Exception) {
                    // Timeouts, transport errors and a body that is not a SoapObject all end here
                    // and yield false.
                    ex.printStackTrace()
                }
            }
            // [debug]
            else {
                // Debug log
                System.out.print("UserManager-isUserAllowed: [ERROR] User not valid")
            }

            // return authentication state
            return authenticated
        }

        /**
         * Proceeds only when accepted is "true" in any case, as isUserAllowed stores it.
         */
        public fun getName(user: User): Boolean {
            // Setup response state
            var validName = false

            // Check if user is valid
            if (user.accepted.equals("true", true)) {
                // Init webservice
                try {
                    // Get soapObject request
                    val soapobject = SoapManager.generateGetNameSoapObject(user)

                    //create the envelope
                    val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                    //set output SOAP object
                    envelope.setOutputSoapObject(soapobject)

                    // Execute request
                    HttpTransportSE(IderblogExercises.Url.property, 5*1000).call(
                            HttpMethod.Post.property,
                            envelope
                    )

                    // get response
                    val responseObject = (envelope.bodyIn as SoapObject)

                    // Parse respond
                    val result = SoapManager.parseResponse(responseObject)

                    // get name form result
                    var firstname = result["firstname"]
                    var lastname = result["lastname"]

                    // Missing parts become empty, so either name alone is enough to succeed.
                    if(firstname == null)
                    firstname = ""

                    if (lastname == null)
                        lastname = ""

                    // If both names are empty, the user is left unchanged and false is returned.
                    if (firstname.isNotEmpty() || lastname.isNotEmpty()) {
                        // Update user
                        user.firstName = firstname
                        user.lastName = lastname

                        // name is valid
                        validName = true
                    }

                } catch (ex: Exception) {
                    // Any failure returns false, and the user's names keep their previous values.
                    ex.printStackTrace()
                }
            }
            // [debug]
            else {
                // Debug log
                System.out.print("UserManager-getName: [ERROR] User not valid")
            }

            // return name
            return validName
        }
    }
}
