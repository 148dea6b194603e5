package my.com.cyvaria.picker.libraries

import android.app.Activity
import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import my.com.cyvaria.picker.R
import org.json.JSONObject

/*
* CLASS   : ClassApi
* PURPOSE : HTTP request helpers
*/

class ClassApi(
    var activity: Activity? = null,
    var context: Context? = null
) {
    /**
     * The database helper is built when ClassApi is constructed, so context must be non-null by
     * then or construction throws, and the db_version string must parse as an Int.
     */
    private var db = ClassDb(

        context!!,
        context!!.resources.getString(R.string.db_name),
        context!!.resources.getString(R.string.db_version).toInt()
    )

    /*
    FUNCTION    : httpPost
    PROCEDURES  :
        . init var
        . errChk, if got error then return default empty dArr
        . errChk, if connection is not OK(200) then return default empty dArr
        . render result into dArr
        . disconnect & close stream
        . return dArr
    */
    suspend fun httpPost(urlStr : String, postData: HashMap<String, String>): Array<String> {

        Log.d("Data","Run");
        //Init var
        var dataArr = Array(2){ "" };
        // Result contract: index 0 is "YES" or "NO", and index 1 holds the response body only on
        // "YES", otherwise an empty string.
        dataArr[0] = "";
        dataArr[1] = "";

        //Try catch fetch
        try {

            //Connection
            val url               = URL(urlStr);
            // The body is encoded before the connection opens so its byte count can be sent as
            // Content-Length.
            val postDataString    = getPostString(postData);
            val postDataBytes     = postDataString.toByteArray();
            val conn              = url.openConnection() as HttpURLConnection;
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Content-Length", postDataBytes.size.toString());
            conn.setRequestProperty("Accept", "application/json");
            // 300000 ms is five minutes of waiting for response data; the connect timeout keeps
            // its default.
            conn.readTimeout =  300000;
            conn.requestMethod = "POST";
            conn.doOutput = true;
            conn.doInput = true;

            Log.d("TEST", "METHOD: " + conn.requestMethod);

            //Send data
            val wr = DataOutputStream(conn.outputStream);
            wr.write(postDataBytes);
            wr.flush();
            wr.close();
            // Reading responseCode after the output stream is closed sends the request and blocks
            // until the status line arrives.
            Log.d("Data", "Response: " + conn.responseCode);

            //errChk, if got error
            if(conn.responseCode !=  HttpURLConnection.HTTP_OK) {

                // Any status other than 200, including other 2xx codes such as 201 or 204, is
                // reported as "NO" with no body.
                Log.d("Data", "Connection Error");
                //dataArr = error
                dataArr[0] = "NO";
                dataArr[1] = "";

                //Disconnect
                conn.disconnect();

                //Return
                return dataArr;

            }

            //Store data
            try {

                //Store data
                val input = DataInputStream(conn.inputStream);
                // The whole body is read into one string in memory; use closes the reader and the
                // streams under it.
                val data = BufferedReader(InputStreamReader(input))
                    .use { it.readText() };

                //Disconnect
                conn.disconnect();

                //Close data
                input.close();

                //Print
                Log.d("Data 1", data);

                //dataArr = result
                dataArr[0] = "YES";
                dataArr[1] = data;

            }
            //If catch
            catch(e : Exception) {

                // This catch covers failures while reading a 200 response, and the outer one
                // covers URL, connect and send failures; both give the same "NO" result.
                Log.d("Data", "Exception 1");
                e.printStackTrace()

                //dataArr = error
                dataArr[0] = "NO";
                dataArr[1] = "";

            }

        } catch(e : Exception) {

            Log.d("Data", "Exception 2");
            e.printStackTrace()

            //dataArr = error
            dataArr[0] = "NO";
            dataArr[1] = "";

        }

        //Return value
        return dataArr;

    }


    /*
    FUNCTION    : httpPostJson
    PROCEDURES  :
        . init var
        . errChk, if got error then return default empty dArr
        . errChk, if connection is not OK(200) then return default empty dArr
        . render result into dArr
        . disconnect & close stream
        . return dArr
    */
    suspend fun httpPostJson(urlStr : String, postData: JSONObject): Array<String> {

        Log.d("Data","Run");
        //Init var
        var dataArr = Array(2){ "" };
        dataArr[0] = "";
        dataArr[1] = "";

        //Try catch fetch
        try {

            //Connection
            val url              = URL(urlStr);
            // No Content-Length is set here, so HttpURLConnection works out the body length
            // itself.
            val conn             = url.openConnection() as HttpURLConnection;
            conn.requestMethod   = "POST";
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.readTimeout     =  300000;
            conn.doOutput        = true;
            conn.doInput         = true;

            //Send data
            // The body goes out as UTF-8, as the Content-Type header declares.
            val sendData = DataOutputStream(conn.outputStream);
            sendData.write(postData.toString().toByteArray());
            sendData.flush()
            sendData.close();
            Log.d("Data", "Response: " + conn.responseCode);
            //errChk, if got error
            if(conn.responseCode !=  HttpURLConnection.HTTP_OK) {

                Log.d("Data", "Connection Error");
                //dataArr = error
                dataArr[0] = "NO";
                dataArr[1] = "";

                //Disconnect
                conn.disconnect();

                //Return
                return dataArr;

            }

            //Store data
            try {

                //Store data
                val input = DataInputStream(conn.inputStream);
                val data = BufferedReader(InputStreamReader(input))
                    .use { it.readText() };

                //Disconnect
                conn.disconnect();

                //Close recieve data
                input.close();

                //Print
                Log.d("Data 1", data);

                //dataArr = result
                dataArr[0] = "YES";
                dataArr[1] = data;

            }
            //If catch
            catch(e : Exception) {

                Log.d("Data", "Exception 1");
                e.printStackTrace()

                //dataArr = error
                dataArr[0] = "NO";
                dataArr[1] = "";

            }

        } catch(e : Exception) {

            Log.d("Data", "Exception 2");
            e.printStackTrace()

            //dataArr = error
            dataArr[0] = "NO";
            dataArr[1] = "";

        }

        //Return value
        return dataArr;

    }

    //Prepare post data
    private fun getPostString(params: HashMap<String, String>): String {

        // Builds a form body with every key and value URL-encoded, e.g. {a="x y", b="1&2"} gives
        // "a=x+y&b=1%262"; pair order follows HashMap iteration, and an empty map gives "".
        val result = StringBuilder()
        var first = true

        for ((key, value) in params) {

            if (first) {

                // Skipping the separator on the first pair keeps a leading "&" off the body.
                first = false;

            } else {

                result.append("&")
            }

            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"));

        }

        return result.toString();

    }

}
