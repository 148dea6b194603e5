/*
 * Robolectric tests of the document list, run against the local PHP back end restarted from its
 * seed data before each test. Setup waits until the three seeded documents are listed. The tests
 * then filter by a typed number, open a row or a typed number as the item screen, and pick from
 * the history dialog, checking intents and the rows shown. Requests finish on other threads, so
 * every check that follows one goes through waitUntil.
 */
package my.com.cyvaria.picker

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DocumentListTest {
    private lateinit var main: ActivityMain
    private lateinit var list: RecyclerView

    @Before
    fun openList() {
        BackEnd.restart()
        storeLogin()
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        list = main.findViewById(R.id.recycler_view)
        // Three is the number of documents in the seed data.
        waitUntil("the documents") { list.adapter!!.itemCount == 3 }
    }

    private fun itemOpened(): Intent {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ActivityItem::class.java.name, intent.component?.className)
        return intent
    }

    @Test
    fun documentsAreListedFilteredByNumberAndOpenTheirItems() {
        assertEquals(listOf("DO-2401", "DO-2402", "DO-2403"), texts(list, R.id.doc_no))
        assertEquals("Sinar Trading", texts(list, R.id.cus_name)[2])
        // Lowercase input still matches DO-2403, so the filter ignores case.
        main.findViewById<EditText>(R.id.search_args).setText("do-2403")
        waitUntil("the filter") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("DO-2403"), texts(list, R.id.doc_no))
        rows(list)[0].performClick()
        val intent = itemOpened()
        assertEquals("DO-2403", intent.getStringExtra("document_no"))
        assertEquals("C002", intent.getStringExtra("customer_code"))
    }

    @Test
    fun searchTypedWhileLoadingFiltersTheWholeList() {
        // The back end is paused while the screen starts and the search is typed, so the filter is
        // set before the documents arrive and must still apply to them.
        main = BackEnd.held {
            Robolectric.buildActivity(ActivityMain::class.java).setup().get().apply {
                findViewById<EditText>(R.id.search_args).setText("do-2403")
                Thread.sleep(200)
            }
        }
        list = main.findViewById(R.id.recycler_view)
        waitUntil("the filtered documents") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("DO-2403"), texts(list, R.id.doc_no))
    }

    private fun endIcon() = main.findViewById<View>(R.id.search_args_lyt)
        .findViewById<View>(com.google.android.material.R.id.text_input_end_icon)

    @Test
    fun typedNumberOpensItsItemsAfterAskingAndAnEmptyFieldDoesNothing() {
        endIcon().performClick()
        // An empty field raises no question at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main.findViewById<EditText>(R.id.search_args).setText("DO-9999")
        endIcon().performClick()
        // A typed number opens nothing until the question is confirmed.
        assertNull(shadowOf(main).nextStartedActivity)
        confirm()
        val intent = itemOpened()
        assertEquals("DO-9999", intent.getStringExtra("document_no"))
        // A typed number carries no customer, so its customer code extra is empty.
        assertEquals("", intent.getStringExtra("customer_code"))
    }

    @Test
    fun historyListsPastDocumentsAndPickingOneFillsTheSearch() {
        // commit writes at once, so the activity built next reads both past documents.
        RuntimeEnvironment.getApplication().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)
            .edit().putString("past_doc", "DO-2401,DO-2403").commit()
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<ImageButton>(R.id.history_button).performClick()
        val docs = latestDialog().findViewById<ListView>(R.id.doc_list)
        // The dialog lists the stored comma-separated numbers in reverse order, so position 1
        // below is DO-2401.
        assertEquals(listOf("DO-2403", "DO-2401"), (0 until docs.count).map { docs.getItemAtPosition(it) })
        docs.performItemClick(null, 1, 0)
        assertEquals("DO-2401", main.findViewById<EditText>(R.id.search_args).text.toString())
    }
}
