/*
 * Shows the splash layout edge to edge. After a fixed delay it reads the first row of the local
 * user table and opens either the dashboard or the login screen, then finishes itself so Back does
 * not return here. The delayed task runs on the main looper and uses the Utils database handle
 * made earlier in onCreate.
 */
package my.com.cyvaria.picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class ActivitySplash : AppCompatActivity() {
    /**
     * Delay in milliseconds; StartAndLoginTest expects nothing to start at 3000 ms and the switch
     * to have happened by 3500.
     */
    private val SPLASH_TIME_OUT = 3500
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var utils: Utils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.splash)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        activity = this
        context = this
        utils = Utils(activity, context)

        // A stored login (IS_LOGIN "YES" in the first user row) goes straight to the dashboard.
        Handler(Looper.getMainLooper()).postDelayed({
            // Stays empty when the table has no rows, which leads to the login screen.
            var isLogin = ""
            val getUser = utils.db.getAllData("user")
            if (getUser.moveToFirst()) {
                isLogin = getUser.getString(getUser.getColumnIndexOrThrow("IS_LOGIN"))
            }
            getUser.close()
            val next = if (isLogin == "YES") ActivityAll::class.java else ActivityLogin::class.java
            startActivity(Intent(this, next))
            finish()
        }, SPLASH_TIME_OUT.toLong())
    }
}
