/*
 * Checks ClassDb against the app's database: the columns of the user table, then each write and
 * read helper in turn.
 */
package my.com.cyvaria.picker.libraries

import android.content.ContentValues
import my.com.cyvaria.picker.userDb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassDbTest {
    private val db = userDb()

    private fun names(): List<String> = db.getAllData("user").use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("USERNAME")) else null }.toList()
    }

    @Test
    fun tablesOfDatabaseListAreCreatedWithTheirColumns() {
        val columns = db.getAllData("user").use { it.columnNames.toList() }
        // The columns come as ID, then the names databaseList gives for user, then four audit
        // columns.
        assertEquals(listOf("ID") + databaseList()["user"]!! +
            listOf("CREATED_BY", "CREATED_DATE", "MODIFIED_BY", "MODIFIED_DATE"), columns)
    }

    @Test
    fun rowsAreInsertedReadUpdatedDeletedAndTruncated() {
        for (name in listOf("ann", "ben", "cat")) {
            db.insertData("user", ContentValues().apply { put("USERNAME", name) })
        }
        assertEquals(listOf("ann", "ben", "cat"), names())
        assertEquals(1, db.getData("user", "USERNAME = 'ben'").use { it.count })

        // With an id only row 2 changes; with no id, as in the next call, every row does.
        db.updateData("user", ContentValues().apply { put("USERNAME", "dan") }, "2")
        assertEquals(listOf("ann", "dan", "cat"), names())
        db.updateData("user", ContentValues().apply { put("IS_LOGIN", "NO") })
        assertEquals(3, db.getData("user", "IS_LOGIN = 'NO'").use { it.count })

        // The values come as one comma-joined string that fills the placeholders in order, and the
        // call returns how many rows were deleted.
        assertEquals(2, db.deleteData("user", "ID IN (?,?)", "1,3"))
        assertEquals(listOf("dan"), names())
        db.truncateData("user")
        assertEquals(emptyList<String>(), names())
    }
}
