/*
 * Saves, loads and deletes JPEG images in the app's private "imageDir" directory, with each image
 * keyed by a name, and converts bitmaps to and from Base64 strings, content URIs and HTTP URLs.
 * Every file method rebuilds the same path, the directory plus "<picName>.jpg", from the context,
 * so the context must be set first. saveFile refuses to overwrite, so replacing an image means
 * calling removeImage before saving again. URI and URL reads block the calling thread.
 */
package my.com.cyvaria.picker.libraries

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ClassPhoto (var activity: Activity? = null, var context: Context? = null) {

    /**
     * Rotates b by rotation degrees through the matrix, with filtering, into a new bitmap and
     * writes it at JPEG quality 50. Returns true only when a new file was written, and false both
     * when the file already exists and on IOException.
     */
    fun saveFile(b: Bitmap, picName: String?, rotation: Float): Boolean {
        val matrix = Matrix()

        matrix.postRotate(rotation)

        val bitmap = Bitmap.createBitmap(b, 0, 0, b.width, b.height, matrix, true)
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)

        Log.d("DIR",  directory.absolutePath.toString())
        // String templating turns a null picName into the file name "null.jpg".
        val myPath = File(directory, "${picName}.jpg")

        if (!myPath.exists()) {
            Log.d("path",  myPath.toString())
            try {
                val fos = FileOutputStream(myPath)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
                fos.flush()
                fos.close()
                return true
            } catch (e: IOException) {
                return false
            }
        }
        return false
    }

    fun checkFileExist(picName: String?): Boolean {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val myPath = File(directory, "${picName}.jpg")

        if (myPath.exists()) {
            return true
        }
        return false
    }

    /**
     * Returns the File for picName whether or not it exists, so callers that need a real file
     * should check checkFileExist first.
     */
    fun getImage(picName: String?): File {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val myPath = File(directory, "${picName}.jpg")

        Log.d("path",  myPath.toString())

        return myPath
    }

    fun getImageAsBitmap(picName: String?): Bitmap? {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val myPath = File(directory, "${picName}.jpg")

        if (myPath.exists()) {
            Log.d("path",  myPath.toString())
            // decodeFile returns null when the file cannot be decoded as an image.
            return BitmapFactory.decodeFile(myPath.path)

        }
        return null
    }

    /**
     * Opens the URI read-only through the content resolver and decodes it. If openFileDescriptor
     * returns null, the !! throws, and a FileNotFoundException from the resolver passes straight
     * to the caller.
     */
    fun getBitmapFromUri (uri: Uri): Bitmap? {
        val parcelFileDescriptor: ParcelFileDescriptor? =
            context!!.contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor: FileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val image: Bitmap? = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()

        return image
    }

    /**
     * Fetches and decodes over HTTP on the calling thread. An IOException is printed and turned
     * into null, and decodeStream also yields null for data that is not an image. On Android's
     * main thread the fetch throws NetworkOnMainThreadException, which this catch does not handle.
     */
    fun getBitmapFromUrl (url: URL): Bitmap? {
        var bmp : Bitmap?
        try {
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            conn.doInput = true
            conn.connect()
            val input = conn.inputStream
            bmp = input.use { BitmapFactory.decodeStream(it) }
            conn.disconnect()
        } catch (e : IOException) {
            e.printStackTrace()
            bmp = null
        }

        return bmp
    }

    /**
     * Compresses at JPEG quality 70, unlike saveFile, which uses 50.
     */
    fun getBytesFromBitmap(bitmap: Bitmap): ByteArray? {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        return stream.toByteArray()
    }

    fun convertBitmapToString (bitmap: Bitmap): String {
        // NO_WRAP produces one line with no newlines, and convertStringToBitmap decodes it with
        // DEFAULT, which accepts that form.
        val imageStr: String = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.NO_WRAP)
        return imageStr
    }

    fun  convertStringToBitmap (imageStr: String): Bitmap? {
        val decodedString: ByteArray = Base64.decode(imageStr, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

        return decodedByte
    }

    /**
     * Deletes only picName.jpg. A missing file is ignored, because the boolean that delete returns
     * is not checked.
     */
    fun removeImage (picName: String) {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)

        if (directory.isDirectory) {
            val toDelete = File(directory, "${picName}.jpg")
            toDelete.delete()
        }
    }

    fun removeAllImages () {
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir("imageDir", Context.MODE_PRIVATE)

        if (directory.isDirectory) {
            // Deletes every entry in the directory, not just .jpg files. File.delete does not
            // recurse, so a subdirectory that still has contents stays.
            val children = directory.list()
            for (i in children.indices) {
                File(directory, children[i]).delete()
            }
        }
    }
}
