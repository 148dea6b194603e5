/*
 * Exercises ClassPhoto against a Robolectric application: saving a bitmap under a name, refusing a
 * second save under that name, reading it back rotated, deleting one or all images, and encoding
 * to and from Base64 text.
 */
package my.com.cyvaria.picker.libraries

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClassPhotoTest {
    private val photos = ClassPhoto(null, RuntimeEnvironment.getApplication())
    /**
     * A 40 by 30 solid red bitmap, so width and height differ and any rotation shows up as swapped
     * dimensions.
     */
    private val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    @Test
    fun imagesAreSavedWithoutOverwriteLoadedAndRemoved() {
        assertTrue(photos.saveFile(bitmap, "shelf", 90f))
        assertFalse(photos.saveFile(bitmap, "shelf", 0f))
        assertTrue(photos.checkFileExist("shelf"))
        assertTrue(photos.getImage("shelf").length() > 0)
        val loaded = photos.getImageAsBitmap("shelf")!!
        // Saved with 90 degrees, the 40x30 source comes back 30 wide and 40 tall.
        assertEquals(30, loaded.width)
        assertEquals(40, loaded.height)

        assertTrue(photos.saveFile(bitmap, "door", 0f))
        photos.removeImage("shelf")
        assertFalse(photos.checkFileExist("shelf"))
        assertNull(photos.getImageAsBitmap("shelf"))
        photos.removeAllImages()
        assertFalse(photos.checkFileExist("door"))
    }

    @Test
    fun bitmapsRoundTripThroughBase64() {
        val text = photos.convertBitmapToString(bitmap)
        // The encoded text must be a single line.
        assertFalse(text.contains("\n"))
        val back = photos.convertStringToBitmap(text)
        assertNotNull(back)
        assertEquals(40, back!!.width)
        assertEquals(30, back.height)
    }
}
