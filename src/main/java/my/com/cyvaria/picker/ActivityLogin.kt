/*
 * Signs a user in against a remote API and stores the returned profile locally. The button handler
 * checks both fields and disables itself, then loginAsync posts the username and the md5 of the
 * password as JSON to login.php on the IO dispatcher. On status YES it writes the profile with
 * IS_LOGIN set to YES into the user table and replaces this screen with ActivityAll. A non-YES
 * status or a JSONException re-enables the button and hides the progress bar on the UI thread, so
 * the user can try again.
 */
package my.com.cyvaria.picker

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class ActivityLogin : AppCompatActivity() {
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var utils: Utils
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var loginButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_login)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        activity = this
        context = this
        utils = Utils(activity, context)
        progressBar = findViewById(R.id.progress_bar)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        loginButton = findViewById(R.id.login_button)
        loginButton.setOnClickListener {
            // Disabling the button first keeps repeated taps from starting parallel requests; each
            // failure path below turns it back on.
            loginButton.isEnabled = false
            // The check compares against the empty string exactly, so input made only of spaces
            // still goes to the server.
            if (username.text.toString() != "" && password.text.toString() != "") {
                loginAsync()
            } else {
                loginButton.isEnabled = true
                Toast.makeText(context, "Please fill in usernamd and password before proceed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loginAsync() {
        progressBar.visibility = View.VISIBLE
        // No separators are added between the parts, so any slashes must already be present in the
        // api_url and api_url_version resources.
        val urlStr = resources.getString(R.string.api_url) + resources.getString(R.string.api_url_version) +  "login.php"
        Log.d("URL", urlStr)
        val postData = JSONObject()
        postData.put("username", username.text.toString())
        // The password is sent through md5 rather than as typed.
        postData.put("password", md5(password.text.toString()))
        // Only the field names go to the log, never the username or the password hash.
        Log.d("JSON", postData.keys().asSequence().toList().toString())

        // The network call and the database writes run on Dispatchers.IO, and lifecycleScope
        // cancels them if the activity is destroyed. Every view change is posted back through
        // runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = utils.api.httpPostJson(urlStr, postData)
            // Only element 1 of the result is parsed as the JSON body. For example,
            // {"response":{"status":"NO","message":"Wrong password"}} takes the else branch and
            // shows that message.
            val contentStr = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                // A missing "response" or "status" key, or on success a missing "profile", "id",
                // "username" or "full_name", throws a JSONException that lands in the catch below.
                val response = contentObject.getJSONObject("response")
                val status = response.getString("status")
                if (status == "YES") {
                    val resultObj = contentObject.getJSONObject("profile")
                    val contentValues = ContentValues()
                    contentValues.put("USERID", resultObj.getString("id"))
                    contentValues.put("USERNAME", resultObj.getString("username"))
                    contentValues.put("FULLNAME", resultObj.getString("full_name"))
                    contentValues.put("IS_LOGIN", "YES")

                    // A row is inserted only when the user table is empty; otherwise the existing
                    // data is updated with this profile.
                    val cursor = utils.db.getAllData("user")
                    if (cursor.count > 0) {
                        utils.db.updateData("user", contentValues)
                    } else {
                        utils.db.insertData("user", contentValues)
                    }
                    cursor.close()
                    // The progress bar is left visible here because this activity finishes right
                    // after starting ActivityAll.
                    runOnUiThread {
                        val i = Intent(this@ActivityLogin, ActivityAll::class.java)
                        startActivity(i)
                        finish()

                        Toast.makeText(context, "Welcome back", Toast.LENGTH_LONG).show()
                    }
                } else {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        loginButton.isEnabled = true

                        // The message comes from the same "response" object that held the status.
                        val message = response.getString("message")
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: JSONException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    loginButton.isEnabled = true
                    Toast.makeText(context, "Login failed, please try again", Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        }
    }
}
