package my.com.cyvaria.picker

import android.app.Activity
import android.content.Context
import my.com.cyvaria.picker.libraries.ClassApi
import my.com.cyvaria.picker.libraries.ClassDb
import java.security.MessageDigest

/**
 * The helpers every screen shares: the local database and the HTTP client.
 */
class Utils(activity: Activity, context: Context) {
    @JvmField
    val db = ClassDb(
        context,
        context.resources.getString(R.string.db_name),
        context.resources.getString(R.string.db_version).toInt()
    )

    @JvmField
    val api = ClassApi(activity, context)

    fun getDb(): ClassDb {
        return db
    }

    fun getApi(): ClassApi {
        return api
    }
}

/**
 * Lowercase hex MD5 of the text, as login.php expects the password.
 */
fun md5(text: String): String {
    return MessageDigest.getInstance("MD5").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
