/*
 * Checks ClassFile's helpers for files under the app's storage. It covers writing text and bytes
 * into nested folders, reading, listing, counting, checking and deleting them, copying a content
 * URI to a named file, and Base64 round trips. A small provider that names a file but serves no
 * content shows what getExternalFile returns when nothing can be read.
 */
package my.com.cyvaria.picker.libraries

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import my.com.cyvaria.picker.ActivityLogin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClassFileTest {
    /**
     * ClassFile takes an activity and a context, so a real activity is built to serve as both.
     */
    private val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
    private val files = ClassFile(activity, activity)

    @Test
    fun filesAreWrittenReadListedCountedAndDeletedUnderNestedPaths() {
        assertTrue(files.writeFile("a/b", "one.txt", "first"))
        assertTrue(files.writeFileByteArray("a/b", "two.bin", byteArrayOf(1, 2)))
        assertTrue(files.writeFile("", "top.txt", "line1\nline2"))
        // An empty file name or empty content is refused with false.
        assertFalse(files.writeFile("a", "", "x"))
        assertFalse(files.writeFile("a", "empty.txt", ""))

        assertEquals("first", files.readFile("a/b", "one.txt"))
        assertEquals("line1\nline2", files.readFile("", "top.txt"))
        // Counts this process's open descriptors; twenty reads adding fewer than ten shows that
        // reads close what they open.
        val openFiles = { File("/proc/self/fd").list()!!.size }
        val before = openFiles()
        repeat(20) { files.readFile("a/b", "one.txt") }
        assertTrue(openFiles() < before + 10)
        // A missing file reads as an empty string.
        assertEquals("", files.readFile("a/b", "none.txt"))
        assertEquals(listOf("one.txt", "two.bin"), files.getFileList("a/b").sorted())
        // Only direct entries count: a holds the single folder b.
        assertEquals(1, files.countFile("a"))
        assertEquals(0, files.countFile("none"))
        assertTrue(files.checkFileExist("a/b", "two.bin"))

        assertTrue(files.writeFile("a/b", "one.txt", "again"))
        assertEquals("again", files.readFile("a/b", "one.txt"))
        assertTrue(files.deleteFile("a/b", "one.txt"))
        // Deleting a file that is already gone returns false.
        assertFalse(files.deleteFile("a/b", "one.txt"))
        assertEquals(listOf("two.bin"), files.getFileList("a/b"))
        // retrieveFile gives null for a missing file.
        assertEquals(null, files.retrieveFile("a/b", "one.txt"))
    }

    /** Names every file "note.txt" and gives no content for it. */
    class NoContentProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("note.txt")) }
        /**
         * No descriptor is served, so a copy has nothing to read.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun externalFileWithoutContentIsNamedButNotCopied() {
        Robolectric.setupContentProvider(NoContentProvider::class.java, "picker.test")
        val copy = files.getExternalFile(Uri.parse("content://picker.test/any"))
        // The copy is named after the provider's display name inside filesDir, but it is never
        // written.
        assertEquals(File(activity.filesDir, "note.txt"), copy)
        assertFalse(copy.exists())
    }

    @Test
    fun base64RoundTrips() {
        val data = ByteArray(100) { it.toByte() }
        val text = files.encodeBase64(data)
        // The encoding breaks lines, yet decoding gives back every byte.
        assertTrue(text.contains("\n"))
        assertArrayEquals(data, files.decodeBase64(text))
        files.writeFileByteArray("", "data.bin", data)
        // Encoding the stored file gives the same text as encoding its bytes.
        assertEquals(text, files.encodeFileBase64(files.retrieveFile("", "data.bin")!!))
    }
}
