package my.com.cyvaria.picker

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Shows the rack movement page from the API server in a WebView for the stored user. onCreate
 * first reads USERID from the local user table, then builds the page URL from the API string
 * resources and that id and loads it. The exit button only finishes the activity, which returns to
 * the screen underneath.
 */
class ActivityRack : AppCompatActivity() {
    private val SPLASH_TIME_OUT = 3500
    private var userId = ""
    private var userSession = ""
    private var mainUrl = ""
    private lateinit var webView: WebView
    private lateinit var exitButton: ImageButton
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var utils: Utils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_rack)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rack)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        activity = this
        context = this
        utils = Utils(activity, context)
        webView = findViewById(R.id.webView)
        // retrieveProfile must run before mainUrl is built, because the URL embeds userId.
        retrieveProfile()
        // For a stored USERID of 42, the page requested is api_url + api_url_version +
        // "html_rack_movement.php?id=42".
        mainUrl = resources.getString(R.string.api_url) + resources.getString(R.string.api_url_version) + "html_rack_movement.php?id=" + userId
        Log.w("mainUrl", mainUrl)
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(mainUrl)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)

        exitButton = findViewById(R.id.exit_button)
        exitButton.setOnClickListener {
            finish()
        }
    }

    private fun retrieveProfile() {
        val getUser: Cursor? = utils.db.getAllData("user")
        if (getUser != null) {
            // Only the first row is read. If the table is empty, userId stays "" and the URL ends
            // in "id=".
            if (getUser.moveToFirst()) {
                userId = getUser.getString(getUser.getColumnIndexOrThrow("USERID"))
            }
        }
        getUser!!.close()
    }
}
