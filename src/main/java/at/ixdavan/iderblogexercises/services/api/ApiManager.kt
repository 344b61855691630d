/*
 * Sends HTTP requests over plain URL connections and returns the response body as text. Both
 * public entry points go through openConnection. It sets a JSON content type, an app header and
 * timeouts, and returns either a connection or an error string that callers hand back unchanged.
 * getServerData issues a GET. sendData first uploads payloads queued in shared preferences, each
 * through sendDataToServer, and only then posts the given data. Bodies are read line by line in
 * getJsonObject.
 */
package at.ixdavan.iderblogexercises.services.api

import android.content.Context

import at.ixdavan.iderblogexercises.globals.HttpMethod
import at.ixdavan.iderblogexercises.globals.SharedPreferences
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

class ApiManager {
    companion object {
        val context = this

        /**
         * Returns the body text on HTTP 200 and null on a non-200 reply or an IOException. A bad
         * URL yields an error text instead.
         */
        @Suppress("SpellCheckingInspection")
        fun getServerData(urlString: String): String? {
            try {
                // openConnection returns Any, so this type check separates a usable connection
                // from an error message string.
                when(val conn = openConnection(urlString, HttpMethod.Get)) {
                    is HttpURLConnection -> {
                        conn.doInput = true
                        // Reading responseCode sends the request, so any status other than 200
                        // turns into null here.
                        return if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                            println("Failed : HTTP error code : ${conn.responseMessage}")
                            null
                        } else {
                            val inputStream = BufferedInputStream(conn.inputStream)
                            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                            val jsonObject = getJsonObject(bufferedReader)

                            bufferedReader.close()
                            inputStream.close()
                            conn.disconnect()

                            jsonObject.toString()
                        }
                    }
                    else -> return conn.toString()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return null
        }


        /**
         * Uploads the queued data before the new data, for example: the index holds ["a","b"] and
         * "a" holds ["x","y"]. Then x and y are posted and "a" is removed, then b's entries are
         * posted and "b" is removed. Then the index is removed, and last the data argument is
         * posted. Its result is the result of that final post.
         */
        fun sendData(context: Context, urlString: String, data: String): String? {
            val sharedPref = SharedPreferences(context)
            val gson = Gson()

            // The index preference holds a JSON array of further preference keys. Each of those
            // keys holds a JSON array of payload strings.
            val tmpDataKeysProperty = SharedPreferencesKeys.TmpDataKeys.property
            val preferenceValue = sharedPref.getValueString(tmpDataKeysProperty)
            // only if there is temporary data
            preferenceValue?.let {
                val typeList = object : TypeToken<List<String>>() {}.type
                val forAdditionalData = gson.fromJson<List<String>>(it, typeList)
                for (string in forAdditionalData) {
                    val forSpecificData = gson.fromJson<List<String>>(sharedPref.getValueString(string), typeList)
                    for (innerString in forSpecificData) {
                        // A failed upload stops before the main data is sent. The current key and
                        // the index stay stored, while keys already finished have been removed.
                        if (sendDataToServer(context, urlString ,innerString) == null) {
                            println("Error: temporary data cannot be uploaded")
                            return null
                        }
                    }
                    // deleting specific data
                    sharedPref.removeValue(string)
                }
                // deleting additional data
                sharedPref.removeValue(tmpDataKeysProperty)
            }

            // at last, send initial main data
            return sendDataToServer(context, urlString, data)
        }

        private fun sendDataToServer(context: Context, urlString: String, data: String): String? {
            try {
                // The body is encoded as UTF-8, so the Content-length below counts bytes rather
                // than characters: "é" gives 2.
                val postData: ByteArray = data.toByteArray(StandardCharsets.UTF_8)
                when (val conn = openConnection(urlString, HttpMethod.Post)) {
                    is HttpURLConnection -> {
                        conn.setRequestProperty("charset", "utf-8")
                        conn.setRequestProperty("Content-length", postData.size.toString())
                        conn.doOutput = true

                        // The body is written and the stream closed before responseCode is read,
                        // because reading the code completes the request.
                        val outputStream = BufferedOutputStream(conn.outputStream)
                        outputStream.write(postData)
                        outputStream.flush()
                        outputStream.close()

                        // On a non-200 reply no body is read and null is returned.
                        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                            println("Failed: ${conn.responseMessage}")
                            return null
                        }
                        // reading result of query
                        val inputStream = BufferedInputStream(conn.inputStream)
                        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                        val jsonObject = getJsonObject(bufferedReader)

                        bufferedReader.close()
                        inputStream.close()
                        conn.disconnect()

                        return jsonObject.toString()
                    } else -> return conn.toString()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return null
        }

        /**
         * Only prepares the request; no data is sent until a caller writes the body or reads the
         * response. On failure it returns a message starting with "Url Error" or "Connect Error"
         * instead of a connection.
         */
        private fun openConnection(urlString: String, method: HttpMethod): Any {
            try {
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = method.property
                // The JSON content type and the app header are set for GET and POST alike.
                conn.addRequestProperty("Content-Type", "application/json")
                conn.addRequestProperty("App-Type", "iderblog")
                // Both limits are in milliseconds: connecting and each read wait at most five
                // seconds. After that an IOException is thrown, which the callers turn into null.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                return conn
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
                return "Url Error: ${ex.message}"
            } catch (ex: IOException) {
                ex.printStackTrace()
                return "Connect Error: ${ex.message}"
            }
        }

        /**
         * Collects the whole body as text and adds "\n" after every line, so lines "a" and "b"
         * become "a\nb\n". An empty body gives an empty buffer. No JSON parsing happens here.
         */
        private fun getJsonObject(bufferedReader: BufferedReader): StringBuffer {
            var input: String?
            val stringBuffer = StringBuffer()
            do {
                input = bufferedReader.readLine()
                if (input == null) break
                stringBuffer.append(input + "\n")
            } while (true)
            return stringBuffer
        }
    }
}
