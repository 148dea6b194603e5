package my.com.cyvaria.picker

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import my.com.cyvaria.picker.libraries.ClassApi
import my.com.cyvaria.picker.libraries.ClassDb
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.IOException
import java.net.Socket

/** The back-end stand-in from stubs/, started afresh from its seed data for each test. */
object BackEnd {
    // Servers started earlier in this run, from whichever test sandbox, are children of this JVM.
    fun stop() = ProcessHandle.current().children().forEach { it.destroy(); it.onExit().join() }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    fun restart() {
        stop()
        val server = ProcessBuilder("php", "-S", "127.0.0.1:8089", "stubs/router.php")
            .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        repeat(200) {
            try {
                Socket("127.0.0.1", 8089).close()
                check(server.isAlive) { "port 8089 is taken by another server" }
                return
            } catch (e: IOException) {
                Thread.sleep(25)
            }
        }
        error("the back-end stand-in did not start")
    }

    /** Runs the block with the stand-in stopped, so that requests made in it wait for their answers. */
    fun <T> held(block: () -> T): T {
        signal("STOP")
        try {
            return block()
        } finally {
            signal("CONT")
        }
    }

    private fun signal(name: String) = ProcessHandle.current().children().forEach {
        ProcessBuilder("kill", "-$name", it.pid().toString()).start().waitFor()
    }

    /** Posts to the stand-in through the app's own client and parses the answer. */
    fun post(endpoint: String, body: JSONObject = JSONObject()): JSONObject = runBlocking {
        val url = "http://127.0.0.1:8089/api/$endpoint"
        JSONObject(ClassApi(null, RuntimeEnvironment.getApplication()).httpPostJson(url, body)[1])
    }

    fun items(documentNo: String) =
        post("get_items.php", JSONObject().put("document_no", documentNo)).getJSONArray("items")
}

/** Runs the main looper until the check holds, while requests finish on their own threads. */
fun waitUntil(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    shadowOf(Looper.getMainLooper()).idle()
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun userDb() = RuntimeEnvironment.getApplication().let {
    ClassDb(it, it.getString(R.string.db_name), it.getString(R.string.db_version).toInt())
}

/** Stores the profile that a login of user 2 ("picker") leaves behind. */
fun storeLogin() {
    val values = ContentValues()
    values.put("USERID", "2")
    values.put("USERNAME", "picker")
    values.put("FULLNAME", "Lee Picker")
    values.put("IS_LOGIN", "YES")
    userDb().insertData("user", values)
}

fun userRow(column: String): String {
    val cursor = userDb().getAllData("user")
    cursor.use { return if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(column)) else "" }
}

/** Lays the list out as a screen would, then gives its row views. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 6000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun texts(list: RecyclerView, id: Int) = rows(list).map { it.findViewById<TextView>(id).text.toString() }

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses the positive button of the question on screen; its handler runs on the main looper. */
fun confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
