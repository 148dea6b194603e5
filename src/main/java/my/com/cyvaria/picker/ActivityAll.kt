/*
 * Serves as the hub screen after login. Its two cards open the check-in screen (ActivityMain) and
 * the rack screen (ActivityRack) on top of it, and the exit button asks for confirmation before
 * logging out. Logging out marks the stored user as no longer logged in through utils.db, starts
 * ActivitySplash and finishes this screen.
 */
package my.com.cyvaria.picker

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView

class ActivityAll : AppCompatActivity() {
    private val SPLASH_TIME_OUT = 3500
    private lateinit var checkinCard: MaterialCardView
    private lateinit var rackCard: MaterialCardView
    private lateinit var exitButton: ImageButton
    private lateinit var activity: Activity
    private lateinit var context: Context
    private lateinit var utils: Utils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_all)
        // enableEdgeToEdge lets content draw behind the system bars, so the root view is padded by
        // the bar insets. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.all)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        activity = this
        context = this
        // This activity is passed as both the activity and the context; logout relies on the db
        // member of the resulting Utils.
        utils = Utils(activity, context)

        checkinCard = findViewById(R.id.checkin_card)
        checkinCard.setOnClickListener {
            val i = Intent(this, ActivityMain::class.java)
            startActivity(i)
        }

        rackCard = findViewById(R.id.rack_card)
        rackCard.setOnClickListener {
            val i = Intent(this, ActivityRack::class.java)
            startActivity(i)
        }

        exitButton = findViewById(R.id.exit_button)
        exitButton.setOnClickListener {
            // Nothing changes until the user picks a button: Proceed runs logout, while Cancel
            // only dismisses the dialog.
            val dialogBuilder = AlertDialog.Builder(this, R.style.RoundedCornersDialog)
            dialogBuilder.setTitle("Warning")
            dialogBuilder.setMessage("Are you sure to logout")
            dialogBuilder.setPositiveButton("Proceed", DialogInterface.OnClickListener { dialogInterface, _ ->
                // update sql
                logout()
                dialogInterface.dismiss()
            })
            dialogBuilder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialogInterface, _ ->
                dialogInterface.dismiss()
            })
            val dialog: Dialog = dialogBuilder.create()
            dialog.show()
        }
    }

    private fun logout() {
        Toast.makeText(context, "Logging out", Toast.LENGTH_SHORT).show()
        val contentValues = ContentValues()
        // Only IS_LOGIN is written, so the stored USERID, USERNAME and FULLNAME stay in the user
        // row, and a later login in ActivityLogin updates that row rather than inserting one.
        contentValues.put("IS_LOGIN", "NO")
        utils.db.updateData("user", contentValues)
        val i = Intent(this, ActivitySplash::class.java)
        startActivity(i)
        // Finishing removes this hub from the back stack, so pressing Back on the splash screen
        // does not return here.
        finish()
    }
}
