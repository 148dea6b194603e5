/*
 * Robolectric tests of one document's item screen, run against the local PHP back end restarted
 * from seed data, with a stored login. Each test opens the screen with a document number and
 * customer code as extras and waits for both the item list and the stock list. It then drives the
 * screen by tapping rows, the add button, scanned key events and the item form, and checks the
 * rows shown, the toasts and what the back end saved. The helpers share the item and list fields,
 * so open must run before scan, apply or the row helpers.
 */
package my.com.cyvaria.picker

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemTest {
    private lateinit var item: ActivityItem
    private lateinit var list: RecyclerView

    @Before
    fun startBackEnd() {
        BackEnd.restart()
        storeLogin()
    }

    /** Opens a document's items as the document list does, once its items and stocks are in. */
    private fun open(documentNo: String, customerCode: String, items: Int, stocks: Int) {
        val intent = Intent().putExtra("document_no", documentNo).putExtra("customer_code", customerCode)
        item = Robolectric.buildActivity(ActivityItem::class.java, intent).setup().get()
        list = item.findViewById(R.id.recycler_view)
        // stockList is private, so it is read by reflection; stocks load apart from items, and
        // scans and the stock picker need them in place.
        val stockList = ActivityItem::class.java.getDeclaredField("stockList").apply { isAccessible = true }
        waitUntil("items and stocks") {
            list.adapter!!.itemCount == items && (stockList.get(item) as List<*>).size == stocks
        }
    }

    /** Types the code as a keyboard scanner does, pressing Shift before each capital. */
    private fun scan(code: String) {
        for (c in code) {
            // Digits and letters map by offset: '7' gives KEYCODE_0 + 7, and 'M' gives KEYCODE_A +
            // 12, since 'm' - 'a' is 12.
            val key = when (c) {
                in '0'..'9' -> KeyEvent.KEYCODE_0 + (c - '0')
                '-' -> KeyEvent.KEYCODE_MINUS
                else -> KeyEvent.KEYCODE_A + (c.lowercaseChar() - 'a')
            }
            val shift = if (c.isUpperCase()) KeyEvent.META_SHIFT_ON else 0
            // Each capital sends a separate Shift key-down first and also carries META_SHIFT_ON,
            // so the activity sees Shift both as a key and as meta state.
            if (shift != 0) item.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT))
            item.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, shift))
        }
        item.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Fills the open item form and applies it, then waits for the list to show the result. */
    private fun apply(form: Dialog, quantity: String, rows: Int) {
        // The rack is always set to R-09; the weight is left to the caller.
        form.findViewById<EditText>(R.id.quantity).setText(quantity)
        form.findViewById<EditText>(R.id.rack).setText("R-09")
        form.findViewById<Button>(R.id.apply).performClick()
        // The save is answered off the main thread, so this waits for any toast before checking
        // its text.
        waitUntil("the saved item") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Item Inserted/Updated", ShadowToast.getTextOfLatestToast())
        waitUntil("the reloaded list") { list.adapter!!.itemCount == rows }
    }

    @Test
    fun itemsOfTheDocumentAreListed() {
        open("DO-2401", "C001", 2, 3)
        assertEquals("DO-2401", item.findViewById<TextView>(R.id.doc_no).text.toString())
        assertEquals(listOf("RICE-5", "OIL-2"), texts(list, R.id.item_code))
        assertEquals(listOf("A-01-1", "A-02-3"), texts(list, R.id.rack))
    }

    @Test
    fun reloadsThatOverlapListEachItemOnce() {
        val intent = Intent().putExtra("document_no", "DO-2401").putExtra("customer_code", "C001")
        // The back end is paused across a start and two pause-resume cycles, so three item loads
        // are sent before any of them is answered.
        item = BackEnd.held {
            Robolectric.buildActivity(ActivityItem::class.java, intent).setup().pause().resume().pause().resume().get()
        }
        list = item.findViewById(R.id.recycler_view)
        // Each load logs its answer under the tag Data 1; three log lines that contain an items
        // field mean every load has been answered.
        waitUntil("every load") { ShadowLog.getLogsForTag("Data 1").count { it.msg.contains("\"items\"") } == 3 }
        // Lets late answers reach the main looper and runs them; the two items must still appear
        // once each after every load has been applied.
        Thread.sleep(300)
        shadowOf(item.mainLooper).idle()
        assertEquals(listOf("RICE-5", "OIL-2"), texts(list, R.id.item_code))
    }

    @Test
    fun addingAnItemPicksAStockAndSavesTheForm() {
        // DO-2402 has no items yet. Customer C001 has three stocks, while an empty code gives
        // five, as the search test shows.
        open("DO-2402", "C001", 0, 3)
        item.findViewById<FloatingActionButton>(R.id.add_button).performClick()
        val picker = latestDialog()
        val stocks = picker.findViewById<RecyclerView>(R.id.stock_recycler_view)
        picker.findViewById<EditText>(R.id.search_text).setText("uht")
        // The query narrows the picker to a single stock, which the form below shows as MILK-1 in
        // CTN.
        waitUntil("the stock filter") { stocks.adapter!!.itemCount == 1 }
        rows(stocks)[0].performClick()
        assertTrue(!picker.isShowing)
        val form = latestDialog()
        assertEquals("MILK-1", form.text(R.id.item_code))
        assertEquals("CTN", form.text(R.id.uom))
        form.findViewById<EditText>(R.id.weight).setText("1.5")
        apply(form, "4", 1)
        assertEquals(listOf("MILK-1"), texts(list, R.id.item_code))
        val saved = BackEnd.items("DO-2402").getJSONObject(0)
        assertEquals("4", saved.getString("quantity"))
        // The total weight is quantity times weight: 4 × 1.5 gives 6.
        assertEquals("6", saved.getString("total_weight"))
        assertEquals("R-09", saved.getString("rack"))
        // Saving records the document number as past_doc, the history that the document list
        // reads.
        assertEquals("DO-2402", item.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)
            .getString("past_doc", ""))
    }

    @Test
    fun stockSearchMatchesCodeNameOrScanCode() {
        open("", "", 0, 5)
        item.findViewById<FloatingActionButton>(R.id.add_button).performClick()
        val picker = latestDialog()
        val stocks = picker.findViewById<RecyclerView>(R.id.stock_recycler_view)
        // Each query matches exactly one stock: by part of its code, by part of its name including
        // a space, or by part of its scan code.
        for ((query, code) in listOf("tiss" to "TISS-10", "bar so" to "SOAP-B", "1000029" to "OIL-2")) {
            picker.findViewById<EditText>(R.id.search_text).setText(query)
            waitUntil("the stock filter for $query") { stocks.adapter!!.itemCount == 1 }
            assertEquals(listOf(code), texts(stocks, R.id.stock_code))
        }
    }

    @Test
    fun emptyQuantityIsRefused() {
        open("DO-2402", "C001", 0, 3)
        scan("9556001000012")
        val form = latestDialog()
        form.findViewById<Button>(R.id.apply).performClick()
        assertEquals("Please fill in quantity", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isShowing)
        assertEquals(0, BackEnd.items("DO-2402").length())

        form.findViewById<EditText>(R.id.quantity).setText("2")
        // With the back end stopped the save fails, and the form reports the failure in a toast.
        BackEnd.stop()
        form.findViewById<Button>(R.id.apply).performClick()
        waitUntil("the failed save") { ShadowToast.getTextOfLatestToast() == "Item not saved, please try again" }
    }

    @Test
    fun itemWhoseStockIsNotListedOpensNoForm() {
        open("DO-2403", "C001", 1, 3)
        scan("9556001000012")
        // The scan leaves a dismissed form as the latest dialog, so the isShowing checks below can
        // tell that no new form opened.
        latestDialog().dismiss()
        rows(list)[0].performClick()
        // SOAP-B is not among the stocks loaded for C001, so a tap and a long press both stop at
        // this toast.
        assertEquals("Stock SOAP-B not found", ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)
        ShadowToast.reset()
        rows(list)[0].performLongClick()
        assertEquals("Stock SOAP-B not found", ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun tappingAnItemEditsItAndLongPressDuplicatesIt() {
        open("DO-2401", "C001", 2, 3)
        rows(list)[1].performClick()
        val edit = latestDialog()
        assertEquals("OIL-2", edit.text(R.id.item_code))
        assertEquals("5", edit.text(R.id.quantity))
        apply(edit, "8", 2)
        assertEquals(listOf("10", "8"), texts(list, R.id.quantity))
        // The edited row keeps id 2, so the save updates it rather than adding a row.
        assertEquals("2", BackEnd.items("DO-2401").getJSONObject(1).getString("id"))

        ShadowToast.reset()
        assertTrue(rows(list)[0].performLongClick())
        confirm()
        val copy = latestDialog()
        assertEquals("RICE-5", copy.text(R.id.item_code))
        assertEquals("10", copy.text(R.id.quantity))
        apply(copy, "3", 3)
        val copied = BackEnd.items("DO-2401").getJSONObject(2)
        // The copy is saved as a new row with id 4, keeping the source row's stock code and
        // manufacture date.
        assertEquals("4", copied.getString("id"))
        assertEquals("RICE-5", copied.getString("stock_code"))
        assertEquals("2024-04-01", copied.getString("manufacture_date"))
    }

    @Test
    fun scannedCodeOpensTheFormOfItsStockIgnoringCase() {
        open("DO-2402", "C001", 0, 3)
        // A scan code, a stock code in lowercase and a stock code in capitals each find their
        // stock.
        scan("9556001000029")
        assertEquals("OIL-2", latestDialog().text(R.id.item_code))
        latestDialog().dismiss()
        scan("milk-1")
        assertEquals("MILK-1", latestDialog().text(R.id.item_code))
        latestDialog().dismiss()
        scan("RICE-5")
        assertEquals("RICE-5", latestDialog().text(R.id.item_code))
        latestDialog().dismiss()
        // An unknown code shows a toast that names it.
        scan("123")
        assertEquals("Stock 123 not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedDateLandsInTheFieldAsYearMonthDay() {
        open("DO-2402", "C001", 0, 3)
        scan("9556001000012")
        val field = latestDialog().findViewById<EditText>(R.id.manufacture_date)
        field.performClick()
        // The date field shows a MaterialDatePicker fragment tagged MyTAG; pending transactions
        // run first so that the lookup finds it.
        item.supportFragmentManager.executePendingTransactions()
        val picker = item.supportFragmentManager.findFragmentByTag("MyTAG") as MaterialDatePicker<*>
        // Its positive-button listeners are private, so they are read by reflection and called
        // with an epoch-millisecond value, as the OK button would call them. The field must then
        // show the value as year-month-day.
        val listeners = MaterialDatePicker::class.java.getDeclaredField("onPositiveButtonClickListeners")
            .apply { isAccessible = true }.get(picker) as Iterable<*>
        @Suppress("UNCHECKED_CAST")
        listeners.forEach {
            (it as com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener<Any>)
                .onPositiveButtonClick(1709596800000L)
        }
        assertEquals("2024-03-05", field.text.toString())
    }
}
