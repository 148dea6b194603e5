/*
 * Exercises ClassApi's JSON and form posts against the local PHP back end. Each call returns a
 * two-element array: YES with the body on success, and NO with an empty body on a missing page or
 * a refused connection.
 */
package my.com.cyvaria.picker.libraries

import kotlinx.coroutines.runBlocking
import my.com.cyvaria.picker.BackEnd
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClassApiTest {
    private val api = ClassApi(null, RuntimeEnvironment.getApplication())
    private val url = "http://127.0.0.1:8089/api/"

    @Test
    fun postsReturnYesWithTheBodyOn200AndNoWithAnEmptyBodyOtherwise() = runBlocking {
        BackEnd.restart()
        val json = api.httpPostJson(url + "login.php",
            JSONObject().put("username", "admin").put("password", "01aaacfa5159477ac1c6c3a1a7b2de18"))
        assertEquals("YES", json[0])
        assertEquals("Store Admin", JSONObject(json[1]).getJSONObject("profile").getString("full_name"))

        val form = api.httpPost(url + "get_document.php", hashMapOf("a" to "x y"))
        assertEquals("YES", form[0])
        assertEquals(3, JSONObject(form[1]).getJSONArray("documents").length())

        api.httpPostJson(url + "submit_staging_item.php",
            JSONObject().put("id", "0").put("document_no", "DO-2402").put("stock_name", "Café Ō"))
        // Accented text survives the JSON post and reads back unchanged.
        assertEquals("Café Ō", BackEnd.items("DO-2402").getJSONObject(0).getString("stock_name"))

        assertArrayEquals(arrayOf("NO", ""), api.httpPostJson(url + "missing.php", JSONObject()))
        assertArrayEquals(arrayOf("NO", ""), api.httpPost(url + "missing.php", hashMapOf()))
        // Nothing listens on port 1, so the connection fails and gives the same NO result.
        assertArrayEquals(arrayOf("NO", ""), api.httpPostJson("http://127.0.0.1:1/", JSONObject()))
    }
}
