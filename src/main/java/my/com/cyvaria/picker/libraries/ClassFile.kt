/*
 * Reads, writes, lists and deletes files under the app's private files directory, and copies
 * content picked through a content Uri into that directory. Every path argument is relative to
 * context.filesDir: a non-empty path is joined to the name with a slash, and an empty path means
 * the file sits directly in filesDir, where Activity.openFileOutput and openFileInput are used
 * instead of plain streams. The context must be set before any method that touches files, and the
 * activity too whenever the path is empty, since both are dereferenced with !!. Base64 helpers and
 * a MIME lookup by extension complete the set.
 */
package my.com.cyvaria.picker.libraries

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class ClassFile(var activity: Activity? = null, var context:Context? = null) {

    /**
     * Returns false without touching disk when the name or the text is empty. Otherwise it creates
     * any missing directories and the file, then replaces the whole content with dataStr. For
     * filepath "a/b" and filename "c.txt" the target is filesDir/a/b/c.txt. Write failures inside
     * the try become false, while an IOException from createNewFile before the try still
     * propagates.
     */
    @Throws(IOException::class)
    fun writeFile(filepath: String, filename: String, dataStr: String):Boolean {
        Log.d("FILE", "WRITE")
        if (filename=="") return false
        if (dataStr=="") return false
        if (filepath!="") {
            // Create every missing directory along the path, one level at a time
            val fileArray = filepath.split("/").toTypedArray()
            Log.d("FilePath", "FILECOUNT: "+fileArray.size)
            var childFilePath = ""
            for (i in fileArray.indices) {
                // Builds the prefix cumulatively, so "a/b" yields "a" and then "a/b". Because of
                // this, mkdir only ever creates one level whose parent already exists.
                childFilePath = if (childFilePath == "") fileArray[i] else "$childFilePath/"+fileArray[i]
                Log.d("FilePath", "FILE: "+childFilePath)
                val childDir = File(context!!.filesDir, childFilePath)
                if (!childDir.exists()) {
                    Log.d("File", "Not Exist "+childFilePath)
                    childDir.mkdir()
                }
            }
        }
        val fileFullPath = if (filepath!="") "$filepath/$filename" else filename
        Log.d("Path",fileFullPath)
        val file = File(context!!.filesDir,fileFullPath)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            // Both branches open in overwrite mode, so earlier content is discarded; MODE_PRIVATE
            // keeps the root-level file readable only by this app.
            val fileOut: FileOutputStream = if (filepath!="") FileOutputStream(file) else activity!!.openFileOutput(fileFullPath, Activity.MODE_PRIVATE)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write(dataStr)
            // Closing flushes the writer's buffer; without it the text could stay unwritten.
            outputWriter.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    @Throws(IOException::class)
    fun clearFile(filename:String):Boolean {
        if (filename=="") return false
        val file = File(context!!.filesDir,filename)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            val fileOut = activity!!.openFileOutput(filename, Activity.MODE_PRIVATE)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write("")
            outputWriter.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Returns the whole file as text, or an empty string when the name is empty, the file is
     * missing or reading fails. An empty file and an absent one therefore give the same result.
     */
    fun readFile(filepath: String,filename:String):String {
        var dataStr = ""
        if (filename=="") return dataStr
        val fileFullPath = if (filepath!="") "$filepath/$filename" else filename
        val file = File(context!!.filesDir,fileFullPath)
        if (!file.exists()) {
            Log.i("Information", "File Not Exist")
            return dataStr
        } else {
            Log.i("Information", "File Exist")
        }
        try {
            val fileInputStream = if (filepath!="") FileInputStream(file) else activity!!.openFileInput(filename)
            // The text comes back as written, line breaks included, and use closes the stream.
            dataStr = BufferedReader(InputStreamReader(fileInputStream)).use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dataStr
    }

    /**
     * True only if File.delete removed the entry; a missing file or a non-empty directory gives
     * false.
     */
    fun deleteFile(filePath:String, filename:String):Boolean {
        val fileFullPath = if (filePath!="") "$filePath/$filename" else filename
        val file = File (context!!.filesDir,fileFullPath)
        return file.delete()
    }

    /**
     * Counts direct entries of a directory under filesDir, files and subdirectories alike; a
     * missing path gives 0.
     */
    fun countFile(filePath:String):Int {
        val file = File(context!!.filesDir,filePath)
        if (!file.exists()) return 0
        return file.listFiles()!!.size
    }

    /**
     * Collects bare entry names, not paths, in whatever order listFiles yields them; a missing
     * directory gives an empty list.
     */
    fun getFileList(filePath:String):ArrayList<String> {
        val list = ArrayList<String>()
        val directory = File(context!!.filesDir, filePath)
        if (directory.exists()) {
            val files = directory.listFiles()!!
            for (f in files) {
                list.add(f.name)
            }
        }
        return list
    }

    /**
     * Binary counterpart of writeFile with the same directory and path rules, but only the name is
     * checked, so an empty array still leaves an empty file.
     */
    @Throws(IOException::class)
    fun writeFileByteArray(filepath: String,filename: String, data:ByteArray):Boolean {
        Log.d("FILE", "WRITE")
        if (filename=="") return false

        if (filepath!="") {
            // Create every missing directory along the path, one level at a time
            val fileArray = filepath.split("/").toTypedArray()
            Log.d("FilePath", "FILECOUNT: "+fileArray.size)
            var childFilePath = ""
            for (i in fileArray.indices) {
                childFilePath = if (childFilePath == "") fileArray[i] else "$childFilePath/"+fileArray[i]
                Log.d("FilePath", "FILE: "+childFilePath)
                val childDir = File(context!!.filesDir, childFilePath)
                if (!childDir.exists()) {
                    Log.d("File", "Not Exist "+childFilePath)
                    childDir.mkdir()
                }
            }
        }
        val fileFullPath = if (filepath!="") "$filepath/$filename" else filename
        Log.d("Path",fileFullPath)
        val file = File(context!!.filesDir,fileFullPath)
        if (!file.exists()) {
            file.createNewFile()
        }
        try {
            val fileOut: FileOutputStream? = if (filepath!="") FileOutputStream(file) else activity!!.openFileOutput(fileFullPath, Activity.MODE_PRIVATE)
            if (fileOut!=null) {
                fileOut.write(data)
                fileOut.flush()
                fileOut.close()
                return true
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * An empty name gives false without a lookup; directories count as existing too, since only
     * exists is tested.
     */
    fun checkFileExist(filepath:String,filename:String): Boolean {
        if (filename=="") return false
        val fileFullPath = if (filepath!="") "$filepath/$filename" else filename
        val file = File(context!!.filesDir,fileFullPath)
        if (file.exists()) {
            Log.w("FILE","EXIST")
            return true
        } else {
            Log.w("FILE","NOT EXIST")
            return false
        }
    }

    /**
     * Same lookup as checkFileExist, but it hands back the File, or null when the name is empty or
     * nothing exists there.
     */
    fun retrieveFile(filepath:String,filename:String): File? {
        if (filename=="") return null
        val fileFullPath = if (filepath!="") "$filepath/$filename" else filename
        val file = File(context!!.filesDir,fileFullPath)
        if (file.exists()) return file
        return null
    }

    /**
     * With the DEFAULT flag, decoding accepts padded input containing line breaks and throws
     * IllegalArgumentException on malformed data.
     */
    fun decodeBase64(dataStr:String): ByteArray {
        return android.util.Base64.decode(dataStr, android.util.Base64.DEFAULT)
    }

    /**
     * The DEFAULT flag pads with '=' and inserts a line break every 76 characters.
     */
    fun encodeBase64(byteArray:ByteArray):String {
        return android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT)
    }

    /**
     * Reads the whole file into memory before encoding, so memory use grows with file size.
     */
    @Throws(IOException::class)
    fun encodeFileBase64(file:File):String {
        val data = file.readBytes()
        return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT)
    }

    fun getMimeType(extension:String):String {
        val mimeType: String
        val ext = extension.replace(".","")
        if (ext.isNotEmpty()) {
            val webkitMimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            mimeType = webkitMimeType ?: "*/*"
        } else {
            mimeType = "*/*"
        }
        return mimeType
    }

    /**
     * Copies the content behind a Uri into filesDir under the provider's display name. Only the
     * last name segment is kept, and the canonical-parent check rejects a name that resolves
     * outside filesDir. Failures after the name lookup are logged, not thrown, and the returned
     * File names the target either way.
     */
    fun getExternalFile(uri: Uri): File {
        val name = File(queryName(uri)).name
        val newFile = File(context!!.filesDir.path + File.separatorChar + name)
        try {
            if (newFile.canonicalFile.parentFile != context!!.filesDir.canonicalFile) {
                throw IOException("Invalid file name: $name")
            }
            context!!.contentResolver.openInputStream(uri).use { ins ->
                createFileFromStream(ins!!, newFile)
            }
        } catch (ex: Exception) {
            Log.e("Save File", ex.toString())
            ex.printStackTrace()
        }

        return newFile
    }

    /**
     * Exceptions are logged and swallowed. The output stream is closed by use, while ins is left
     * for the caller to close.
     */
    fun createFileFromStream(ins: InputStream, destination: File?) {
        try {
            FileOutputStream(destination).use { os ->
                val buffer = ByteArray(4096)
                var length: Int
                // The loop stops when read returns -1 at end of stream or 0. Only the first length
                // bytes of each chunk are written, because the final read usually fills the buffer
                // only partly.
                while (ins.read(buffer).also { length = it } > 0) {
                    os.write(buffer, 0, length)
                }
                os.flush()
            }
        } catch (ex: Exception) {
            Log.e("Save File", ex.toString())
            ex.printStackTrace()
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the provider's first row, and use closes the cursor even on
     * the early return. A null cursor throws at the !! before any row is read.
     */
    private fun queryName(uri: Uri): String {
        val returnCursor: Cursor = context!!.contentResolver.query(uri, null, null, null, null)!!
        returnCursor.use {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            return returnCursor.getString(nameIndex)
        }
    }
}
