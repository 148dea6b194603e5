/*
 * Shows the lines of one document, named by the document_no and customer_code extras of the
 * launching intent, and lets the user add, edit or duplicate lines through form dialogs. onCreate
 * starts the product load and onResume loads the lines, so each return to the screen refreshes
 * them. A product chosen from the searchable stock dialog, matched from a scan or found for a
 * tapped row is stored in currSelectedStock, which the form dialogs read when they open. Saving
 * posts the form as JSON and then reloads the lines from the server. The dialog field holds
 * whichever dialog opened last, and buttons and the stock list close it through that field.
 */
package my.com.cyvaria.picker

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class ActivityItem : AppCompatActivity() {
    /**
     * Both hold this activity. They are set in onCreate before Utils and the item adapter are
     * built from them.
     */
    private lateinit var context: Context
    private lateinit var activity: Activity
    private lateinit var sharedPref: SharedPreferences
    /**
     * Supplies the local database read in onCreate and the HTTP client used by updateStockAsync,
     * retrieveStockAsync and retrieveItemAsync.
     */
    private lateinit var utils: Utils

    /**
     * Holds the dialog most recently created by triggerStockDialog, triggerItemDialog or
     * triggerDuplicateItemDialog, and each of them overwrites it. The cancel and apply buttons and
     * StockAdapter dismiss whatever it holds when they run.
     */
    private var dialog: Dialog? = null

    private lateinit var exitButton: ImageButton
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var docNo: TextView
    private lateinit var addButton: FloatingActionButton
    private lateinit var itemRecyclerView: RecyclerView
    private lateinit var itemAdapter: ItemAdapter

    /**
     * ItemAdapter keeps this same list object, so reloads change it in place with clear and
     * addAll. Assigning a new list after onCreate would leave the adapter showing the old one.
     */
    private var itemArrayList = ArrayList<ItemArrayList>()

    /**
     * Read from the intent extras in onCreate, and an absent key leaves an empty string.
     * documentNo goes with every item load and save, and customerCode with the product load.
     */
    private var documentNo = ""
    private var customerCode = ""
    /**
     * Taken from the first row of the local user table, and stays empty when that table has no
     * rows. It is sent with each save.
     */
    private var username = ""
    /**
     * Collects the characters a keyboard-style scanner has typed since the last Enter.
     * dispatchKeyEvent fills it and clears it.
     */
    private var barcode = StringBuffer()
    /**
     * pastDoc lists the document numbers for which a save has been attempted on this screen. It is
     * stored in shared preferences under past_doc as one comma-joined string, and pastDocStr is
     * that raw string.
     */
    private var pastDocStr = ""
    private var pastDoc = ArrayList<String>()

    /**
     * One document line as returned by get_items.php. Every field stays a string exactly as the
     * JSON gave it, and id is what an edit posts back.
     */
    class ItemArrayList(
        var id: String,
        var stock_code: String,
        var stock_name: String,
        var quantity: String,
        var uom: String,
        var unit_weight: String,
        var total_weight: String,
        var manufacture_date: String,
        var expiry_date: String,
        var rack: String
    )

    /**
     * Lists document lines, opens the edit form on a tap and the duplicate prompt on a long press.
     * It casts activity to ActivityItem to reach the private stock list and form methods, so it
     * only works inside this screen. dataSet and dataSetCopy both start as the activity's own
     * itemArrayList, and filtering swaps dataSet for a new list while dataSetCopy keeps the full
     * one.
     */
    private class ItemAdapter(private val list: ArrayList<ItemArrayList>, private val context: Context, private val activity: Activity) : RecyclerView.Adapter<ItemAdapter.MyViewHolder>(), Filterable {
        private var dataSet: ArrayList<ItemArrayList> = ArrayList()
        private var dataSetCopy: ArrayList<ItemArrayList> = ArrayList()

        init {
            dataSet = list
            dataSetCopy = list
        }

        // Inflates view_item and looks up its views once per holder, so binding only sets text.
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_item, parent, false)) {
            var card: MaterialCardView? = null
            var itemCode: TextView? = null
            var itemName: TextView? = null
            var weight: TextView? = null
            var quantity: TextView? = null
            var uom: TextView? = null
            var rack: TextView? = null

            init {
                card = itemView.findViewById(R.id.card)
                itemCode = itemView.findViewById(R.id.item_code)
                itemName = itemView.findViewById(R.id.item_name)
                weight = itemView.findViewById(R.id.weight)
                quantity = itemView.findViewById(R.id.quantity)
                uom = itemView.findViewById(R.id.uom)
                rack = itemView.findViewById(R.id.rack)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        // Shows the stored strings as they are, with unit_weight in the weight view. Each bind
        // sets new listeners, which replace those left from an earlier row on a recycled holder.
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.itemCode?.text = dataSet[position].stock_code
            holder.itemName?.text = dataSet[position].stock_name
            holder.weight?.text = dataSet[position].unit_weight
            holder.quantity?.text = dataSet[position].quantity
            holder.uom?.text = dataSet[position].uom
            holder.rack?.text = dataSet[position].rack

            holder.card?.setOnClickListener {
                // Looks up the stock whose code equals this row's stock_code, ignoring case. The
                // first match becomes the selection the item dialog reads; with none, no form opens.
                (activity as ActivityItem).currSelectedStock = null
                for (row in activity.stockList) {
                    if (row.code.lowercase() == dataSet[position].stock_code.lowercase()) {
                        activity.currSelectedStock = row
                        break
                    }
                }
                if (activity.currSelectedStock == null) {
                    Toast.makeText(context, "Stock ${dataSet[position].stock_code} not found", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                activity.triggerItemDialog(position)
            }

            // Finds the stock the same way a tap does, then asks for confirmation, and Duplicate
            // opens the copy form filled from this row. Returning true marks the long press as
            // handled, even when the stock is missing, so the tap listener does not also fire.
            holder.card?.setOnLongClickListener {
                (activity as ActivityItem).currSelectedStock = null
                for (row in activity.stockList) {
                    if (row.code.lowercase() == dataSet[position].stock_code.lowercase()) {
                        activity.currSelectedStock = row
                        break
                    }
                }
                if (activity.currSelectedStock == null) {
                    Toast.makeText(context, "Stock ${dataSet[position].stock_code} not found", Toast.LENGTH_SHORT).show()
                    return@setOnLongClickListener true
                }
                val dialogBuilder = AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning")
                dialogBuilder.setMessage("Are you sure to duplicate this item?")
                dialogBuilder.setPositiveButton("Duplicate") { dialog, _ ->
                    dialog.dismiss()
                    activity.triggerDuplicateItemDialog(position)
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                val dialog = dialogBuilder.create()
                dialog.show()
                true
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        // Keeps rows whose stock_code contains the search text, ignoring case, so "ab" matches
        // "XAB-1". Empty text brings back the full list.
        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    var filteredList = ArrayList<ItemArrayList>()
                    val charSearch = constraint.toString()
                    if (charSearch.isEmpty()) {
                        filteredList = dataSetCopy
                    } else {
                        for (row in dataSetCopy) {
                            if (row.stock_code.lowercase().contains(charSearch.lowercase())) {
                                filteredList.add(row)
                            }
                        }
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filteredList
                    return filterResults
                }

                /**
                 * Runs on the main thread after performFiltering. It replaces the shown list and
                 * redraws every row.
                 */
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    dataSet = results?.values as ArrayList<ItemArrayList>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * One product from get_products.php. code and scan_code are the two values a scan is matched
     * against, and code is what a document line refers to.
     */
    class StockArrayList(
        var id: String,
        var code: String,
        var name: String,
        var scan_code: String,
        var category_code: String,
        var uom: String
    )

    /**
     * Filled by retrieveStockAsync, which runs once per onCreate, and read by every lookup. Until
     * that load finishes the list is empty, so taps and scans report the stock as not found.
     */
    private var stockList = ArrayList<StockArrayList>()

    /**
     * The product that the next form dialog shows and saves. Each path that opens a form sets this
     * first, and the forms dereference it with !!.
     */
    private var currSelectedStock: StockArrayList? = null

    /**
     * Lists products inside the stock dialog. Tapping one makes it the selection, closes the
     * dialog and opens an empty form for a new line. Like ItemAdapter, it starts with dataSet and
     * dataSetCopy both pointing at the activity's stockList.
     */
    private class StockAdapter(private val list: ArrayList<StockArrayList>, private val context: Context, private val activity: Activity) : RecyclerView.Adapter<StockAdapter.MyViewHolder>(), Filterable {
        private var dataSet: ArrayList<StockArrayList> = ArrayList()
        private var dataSetCopy: ArrayList<StockArrayList> = ArrayList()

        init {
            dataSet = list
            dataSetCopy = list
        }

        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.view_stock, parent, false)) {
            var card: MaterialCardView? = null
            var stockCode: TextView? = null
            var stockName: TextView? = null
            var scanCode: TextView? = null

            init {
                card = itemView.findViewById(R.id.card)
                stockCode = itemView.findViewById(R.id.stock_code)
                stockName = itemView.findViewById(R.id.stock_name)
                scanCode = itemView.findViewById(R.id.scan_code)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.stockCode?.text = dataSet[position].code
            holder.stockName?.text = dataSet[position].name
            holder.scanCode?.text = dataSet[position].scan_code

            // dismiss runs before triggerItemDialog because that call stores the new form in the
            // shared dialog field. In the other order, the new form would be the one closed.
            holder.card?.setOnClickListener {
                (activity as ActivityItem).currSelectedStock = dataSet[position]
                activity.dialog!!.dismiss()
                activity.triggerItemDialog()
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        /**
         * stockAdapter.filter is read on every keystroke, so each search builds a new Filter with
         * a fresh snapshot of the rows.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                // Copied on the main thread, so the filter thread never walks stockList while the
                // stocks are still joining it.
                private val rows = ArrayList(dataSetCopy)

                /**
                 * A row joins once if its code, name or scan_code contains the text, ignoring
                 * case. The else-if chain stops at the first matching field, so for "10" a row
                 * with code "A10" and scan code "9910" is added once, not twice.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    var filteredList = ArrayList<StockArrayList>()
                    val charSearch = constraint.toString()
                    if (charSearch.isEmpty()) {
                        filteredList = dataSetCopy
                    } else {
                        for (row in rows) {
                            if (row.code.lowercase().contains(charSearch.lowercase())) {
                                filteredList.add(row)
                            } else if (row.name.lowercase().contains(charSearch.lowercase())) {
                                filteredList.add(row)
                            } else if (row.scan_code.lowercase().contains(charSearch.lowercase())) {
                                filteredList.add(row)
                            }
                        }
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filteredList
                    return filterResults
                }

                /**
                 * Runs on the main thread, where the adapter reads dataSet, and then redraws the
                 * list.
                 */
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    dataSet = results?.values as ArrayList<StockArrayList>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The extras, Utils and shared preferences are read before the views are set up. The item
     * adapter is built before any load can fill itemArrayList, and retrieveStockAsync runs last
     * because it needs progressBar and utils. The lines themselves are loaded by onResume, which
     * follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_item)
        // Pads the root view by the system bar insets, because edge-to-edge drawing would
        // otherwise let the bars overlap the content.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.item)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // The extras must be present or the !! throws, while missing keys fall back to empty
        // strings.
        val bundle = intent.extras!!
        documentNo = bundle.getString("document_no", "")
        customerCode = bundle.getString("customer_code", "")

        activity = this@ActivityItem
        context = this@ActivityItem

        utils = Utils(activity, context)

        sharedPref = getSharedPreferences("MySharedPref", MODE_PRIVATE)
        // A missing or empty past_doc leaves pastDoc empty. Otherwise a stored "D1,D2" becomes the
        // two entries "D1" and "D2".
        if (sharedPref.contains("past_doc")) {
            pastDocStr = sharedPref.getString("past_doc", "").toString()
        }
        if (pastDocStr != "") {
            pastDoc = pastDocStr.split(",").toCollection(ArrayList())
        }

        exitButton = findViewById(R.id.exit_button)
        exitButton.setOnClickListener {
            finish()
        }

        progressBar = findViewById(R.id.progress_bar)

        docNo = findViewById(R.id.doc_no)
        docNo.text = documentNo

        addButton = findViewById(R.id.add_button)
        addButton.setOnClickListener {
            triggerStockDialog()
        }

        itemRecyclerView = findViewById(R.id.recycler_view)
        // A fresh list is set before the adapter is built, so from here on the adapter and the
        // activity share this one object.
        itemArrayList = ArrayList()
        itemAdapter = ItemAdapter(itemArrayList, context, activity)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        itemRecyclerView.layoutManager = verticalLayoutManager
        itemRecyclerView.itemAnimator = DefaultItemAnimator()
        itemRecyclerView.adapter = itemAdapter

        // Reads USERNAME from the first row only, and the cursor is closed whether or not a row
        // was found.
        val getUser = utils.db.getAllData("user")
        if (getUser.moveToFirst()) {
            username = getUser.getString(getUser.getColumnIndexOrThrow("USERNAME"))
        }
        getUser.close()

        retrieveStockAsync()
    }

    /**
     * Builds a new StockAdapter over stockList each time the dialog opens. It stores the dialog in
     * the shared field so that a tap on a product can close it. Each text change in the search box
     * reruns the filter.
     */
    private fun triggerStockDialog() {
        val dialogBuilder = AlertDialog.Builder(this@ActivityItem, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_stock, null)
        dialogBuilder.setView(view)

        val searchText: EditText = view.findViewById(R.id.search_text)

        val stockRecyclerView: RecyclerView = view.findViewById(R.id.stock_recycler_view)
        val stockAdapter = StockAdapter(stockList, context, activity)
        val verticalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        stockRecyclerView.layoutManager = verticalLayoutManager
        stockRecyclerView.itemAnimator = DefaultItemAnimator()
        stockRecyclerView.adapter = stockAdapter
        stockAdapter.notifyDataSetChanged()

        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                stockAdapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) { }
        })

        dialog = dialogBuilder.create()
        dialog!!.show()
    }

    /**
     * Called with the trimmed scanner text when Enter arrives. Rows are walked in list order, and
     * each is tested on scan_code and then on code, ignoring case, so the first row that matches
     * on either wins. For example, "abc12" matches a row whose code is "ABC12". An empty barcode
     * skips the search and shows the not-found message.
     */
    private fun checkStock(barcode: String) {
        currSelectedStock = null
        if (barcode.isNotEmpty()) {
            for (row in stockList) {
                if (row.scan_code.lowercase() == barcode.lowercase()) {
                    currSelectedStock = row
                    break
                } else if (row.code.lowercase() == barcode.lowercase()) {
                    currSelectedStock = row
                    break
                }
            }
        }

        if (currSelectedStock != null) {
            triggerItemDialog()
        } else {
            Toast.makeText(context, "Stock $barcode not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A position of -1 means a new line: the fields start empty and id stays "0". Any other
     * position is an index into itemArrayList, whose id and values fill the form for an edit. The
     * product fields come from currSelectedStock, which must be set before the call.
     */
    private fun triggerItemDialog(position: Int = -1) {
        var id = "0"
        if (position != -1) {
            id = itemArrayList[position].id
        }

        val dialogBuilder = AlertDialog.Builder(this@ActivityItem, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_item, null)
        dialogBuilder.setView(view)

        val itemCode: TextView = view.findViewById(R.id.item_code)
        itemCode.text = currSelectedStock!!.code

        val itemName: TextView = view.findViewById(R.id.item_name)
        itemName.text = currSelectedStock!!.name

        val scanCode: TextView = view.findViewById(R.id.scan_code)
        scanCode.text = currSelectedStock!!.scan_code

        val uom: TextView = view.findViewById(R.id.uom)
        uom.text = currSelectedStock!!.uom

        val quantity: EditText = view.findViewById(R.id.quantity)
        if (position != -1) {
            quantity.setText(itemArrayList[position].quantity)
        }

        val weight: EditText = view.findViewById(R.id.weight)
        if (position != -1) {
            weight.setText(itemArrayList[position].unit_weight)
        }

        val manufactureDate: EditText = view.findViewById(R.id.manufacture_date)
        manufactureDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            builder.setTitleText("Pick Manufacture Date")
            val datePicker = builder.build()
            // The picker reports the chosen day as UTC milliseconds, so the Calendar is read in
            // GMT to keep the day from shifting with the local offset. Calendar.MONTH is
            // zero-based and both parts are zero-padded, so day 5 of month index 2 becomes "05"
            // and "03", giving year-03-05.
            datePicker.addOnPositiveButtonClickListener { utcLong ->
                val timezone = TimeZone.getTimeZone("GMT")
                val cal: Calendar = Calendar.getInstance(timezone)
                cal.timeInMillis = utcLong
                val day: String = if (cal.get(Calendar.DAY_OF_MONTH).toString().length == 1) {
                    "0" + cal.get(Calendar.DAY_OF_MONTH).toString()
                } else {
                    cal.get(Calendar.DAY_OF_MONTH).toString()
                }
                val month: String = if ((cal.get(Calendar.MONTH) + 1).toString().length == 1) {
                    "0" + (cal.get(Calendar.MONTH) + 1).toString()
                } else {
                    (cal.get(Calendar.MONTH) + 1).toString()
                }
                val year: String = cal.get(Calendar.YEAR).toString()
                val dateString = "$year-$month-$day"
                manufactureDate.setText(dateString)
            }
            // The tag names the picker fragment within the support fragment manager.
            datePicker.show(supportFragmentManager, "MyTAG")
        }
        // The stored date fills the field after the click handler is set, so an edit shows it
        // until a new pick overwrites the text.
        if (position != -1) {
            manufactureDate.setText(itemArrayList[position].manufacture_date)
        }

        val expiryDate: EditText = view.findViewById(R.id.expiry_date)
        expiryDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            builder.setTitleText("Pick Expiry Date")
            val datePicker = builder.build()
            // Uses the same conversion as the manufacture date: a GMT calendar, zero-padded day
            // and one-based month, written as year-month-day.
            datePicker.addOnPositiveButtonClickListener { utcLong ->
                val timezone = TimeZone.getTimeZone("GMT")
                val cal: Calendar = Calendar.getInstance(timezone)
                cal.timeInMillis = utcLong
                val day: String = if (cal.get(Calendar.DAY_OF_MONTH).toString().length == 1) {
                    "0" + cal.get(Calendar.DAY_OF_MONTH).toString()
                } else {
                    cal.get(Calendar.DAY_OF_MONTH).toString()
                }
                val month: String = if ((cal.get(Calendar.MONTH) + 1).toString().length == 1) {
                    "0" + (cal.get(Calendar.MONTH) + 1).toString()
                } else {
                    (cal.get(Calendar.MONTH) + 1).toString()
                }
                val year: String = cal.get(Calendar.YEAR).toString()
                val dateString = "$year-$month-$day"
                expiryDate.setText(dateString)
            }
            datePicker.show(supportFragmentManager, "MyTAG")
        }
        if (position != -1) {
            expiryDate.setText(itemArrayList[position].expiry_date)
        }

        val rack: EditText = view.findViewById(R.id.rack)
        if (position != -1) {
            rack.setText(itemArrayList[position].rack)
        }

        val dismissButton: Button = view.findViewById(R.id.cancel)
        dismissButton.setOnClickListener {
            dialog!!.dismiss()
        }

        val applyButton: Button = view.findViewById(R.id.apply)
        // Quantity is the only required field, and the other fields may be sent empty. Before
        // posting, the document number joins pastDoc once and the list is written back joined by
        // commas, so "D1" plus "D2" stores "D1,D2". The form closes as soon as the request starts,
        // and the result arrives later as a toast.
        applyButton.setOnClickListener {
            if (quantity.text.toString() == "") {
                Toast.makeText(context, "Please fill in quantity", Toast.LENGTH_SHORT).show()
            } else {
                if (!pastDoc.contains(documentNo)) {
                    pastDoc.add(documentNo)
                    val myEdit = sharedPref.edit()
                    val tempStr = pastDoc.joinToString(",")
                    myEdit.putString("past_doc", tempStr)
                    myEdit.apply()
                }

                // These keys are the fields sent to submit_staging_item.php. id carries the edited
                // line's id, or "0" for a new line.
                val tempObject = JSONObject()
                tempObject.put("username", username)
                tempObject.put("id", id)
                tempObject.put("document_no", documentNo)
                tempObject.put("stock_code", currSelectedStock!!.code)
                tempObject.put("stock_name", currSelectedStock!!.name)
                tempObject.put("uom", currSelectedStock!!.uom)
                tempObject.put("quantity", quantity.text.toString())
                tempObject.put("unit_weight", weight.text.toString())
                tempObject.put("manufacture_date", manufactureDate.text.toString())
                tempObject.put("expiry_date", expiryDate.text.toString())
                tempObject.put("rack", rack.text.toString())
                updateStockAsync(tempObject)

                dialog!!.dismiss()
            }
        }


        dialog = dialogBuilder.create()
        dialog!!.show()
    }

    /**
     * Shows the same form as triggerItemDialog, built on dialog_item_duplicate. Here id stays "0"
     * even when position names a row, so the row's values are copied into the form but the save is
     * posted without that row's id.
     */
    @SuppressLint("InflateParams")
    private fun triggerDuplicateItemDialog(position: Int = -1) {
        val id = "0"

        val dialogBuilder = AlertDialog.Builder(this@ActivityItem, R.style.RoundedCornersDialog)
        val view = layoutInflater.inflate(R.layout.dialog_item_duplicate, null)
        dialogBuilder.setView(view)

        val itemCode: TextView = view.findViewById(R.id.item_code)
        itemCode.text = currSelectedStock!!.code

        val itemName: TextView = view.findViewById(R.id.item_name)
        itemName.text = currSelectedStock!!.name

        val scanCode: TextView = view.findViewById(R.id.scan_code)
        scanCode.text = currSelectedStock!!.scan_code

        val uom: TextView = view.findViewById(R.id.uom)
        uom.text = currSelectedStock!!.uom

        val quantity: EditText = view.findViewById(R.id.quantity)
        if (position != -1) {
            quantity.setText(itemArrayList[position].quantity)
        }

        val weight: EditText = view.findViewById(R.id.weight)
        if (position != -1) {
            weight.setText(itemArrayList[position].unit_weight)
        }

        val manufactureDate: EditText = view.findViewById(R.id.manufacture_date)
        manufactureDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            builder.setTitleText("Pick Manufacture Date")
            val datePicker = builder.build()
            // Converts the date the same way as triggerItemDialog: the day is read in GMT and
            // zero-padded into year-month-day.
            datePicker.addOnPositiveButtonClickListener { utcLong ->
                val timezone = TimeZone.getTimeZone("GMT")
                val cal: Calendar = Calendar.getInstance(timezone)
                cal.timeInMillis = utcLong
                val day: String = if (cal.get(Calendar.DAY_OF_MONTH).toString().length == 1) {
                    "0" + cal.get(Calendar.DAY_OF_MONTH).toString()
                } else {
                    cal.get(Calendar.DAY_OF_MONTH).toString()
                }
                val month: String = if ((cal.get(Calendar.MONTH) + 1).toString().length == 1) {
                    "0" + (cal.get(Calendar.MONTH) + 1).toString()
                } else {
                    (cal.get(Calendar.MONTH) + 1).toString()
                }
                val year: String = cal.get(Calendar.YEAR).toString()
                val dateString = "$year-$month-$day"
                manufactureDate.setText(dateString)
            }
            datePicker.show(supportFragmentManager, "MyTAG")
        }
        if (position != -1) {
            manufactureDate.setText(itemArrayList[position].manufacture_date)
        }

        val expiryDate: EditText = view.findViewById(R.id.expiry_date)
        expiryDate.setOnClickListener {
            val builder = MaterialDatePicker.Builder.datePicker()
            builder.setTitleText("Pick Expiry Date")
            val datePicker = builder.build()
            datePicker.addOnPositiveButtonClickListener { utcLong ->
                val timezone = TimeZone.getTimeZone("GMT")
                val cal: Calendar = Calendar.getInstance(timezone)
                cal.timeInMillis = utcLong
                val day: String = if (cal.get(Calendar.DAY_OF_MONTH).toString().length == 1) {
                    "0" + cal.get(Calendar.DAY_OF_MONTH).toString()
                } else {
                    cal.get(Calendar.DAY_OF_MONTH).toString()
                }
                val month: String = if ((cal.get(Calendar.MONTH) + 1).toString().length == 1) {
                    "0" + (cal.get(Calendar.MONTH) + 1).toString()
                } else {
                    (cal.get(Calendar.MONTH) + 1).toString()
                }
                val year: String = cal.get(Calendar.YEAR).toString()
                val dateString = "$year-$month-$day"
                expiryDate.setText(dateString)
            }
            datePicker.show(supportFragmentManager, "MyTAG")
        }
        if (position != -1) {
            expiryDate.setText(itemArrayList[position].expiry_date)
        }

        val rack: EditText = view.findViewById(R.id.rack)
        if (position != -1) {
            rack.setText(itemArrayList[position].rack)
        }

        val dismissButton: Button = view.findViewById(R.id.cancel)
        dismissButton.setOnClickListener {
            dialog!!.dismiss()
        }

        val applyButton: Button = view.findViewById(R.id.apply)
        // Saves exactly as the edit form does: quantity is required, pastDoc is updated once, the
        // JSON is posted, and the dialog closes before the reply comes.
        applyButton.setOnClickListener {
            if (quantity.text.toString() == "") {
                Toast.makeText(context, "Please fill in quantity", Toast.LENGTH_SHORT).show()
            } else {
                if (!pastDoc.contains(documentNo)) {
                    pastDoc.add(documentNo)
                    val myEdit = sharedPref.edit()
                    val tempStr = pastDoc.joinToString(",")
                    myEdit.putString("past_doc", tempStr)
                    myEdit.apply()
                }

                val tempObject = JSONObject()
                tempObject.put("username", username)
                tempObject.put("id", id)
                tempObject.put("document_no", documentNo)
                tempObject.put("stock_code", currSelectedStock!!.code)
                tempObject.put("stock_name", currSelectedStock!!.name)
                tempObject.put("uom", currSelectedStock!!.uom)
                tempObject.put("quantity", quantity.text.toString())
                tempObject.put("unit_weight", weight.text.toString())
                tempObject.put("manufacture_date", manufactureDate.text.toString())
                tempObject.put("expiry_date", expiryDate.text.toString())
                tempObject.put("rack", rack.text.toString())
                updateStockAsync(tempObject)

                dialog!!.dismiss()
            }
        }


        dialog = dialogBuilder.create()
        dialog!!.show()
    }

    /**
     * Shows the progress bar, posts the form on the IO dispatcher and reports the result on the
     * main thread. A status of "NO" shows the server's message, and any other status counts as
     * success. In both cases the lines are then reloaded, and that reload is what hides the
     * progress bar. lifecycleScope ties the request to this activity's lifecycle.
     */
    private fun updateStockAsync(postData: JSONObject) {
        progressBar.visibility = View.VISIBLE

        // The base URL and API version come from string resources, and the endpoint name is
        // appended to them.
        val urlStr = resources.getString(R.string.api_url) + resources.getString(R.string.api_url_version) + "submit_staging_item.php"

        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = utils.api.httpPostJson(urlStr, postData)
            // Index 1 of the result is parsed as the JSON body. A body that does not parse hides the
            // progress bar and tells the user that the item was not saved.
            val contentStr: String = result[1]
            try {
                val contentObject = JSONObject(contentStr)
                // A body without a status key makes getString throw, which lands in the catch
                // below.
                if (contentObject.getString("status") == "NO") {
                    runOnUiThread {
                        Toast.makeText(context, contentObject.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(context, "Item Inserted/Updated", Toast.LENGTH_SHORT).show()
                    }
                }

                runOnUiThread {
                    retrieveItemAsync()
                }
            } catch (e : JSONException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(context, "Item not saved, please try again", Toast.LENGTH_SHORT).show()
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears stockList on the main thread before the request, posts customer_code, and adds the
     * parsed products when the reply arrives. On a parse failure the products read before the bad
     * entry are still added, so a partly valid reply gives a partial list.
     */
    private fun retrieveStockAsync() {
        stockList.clear()
        progressBar.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url) + resources.getString(R.string.api_url_version) + "get_products.php"
        val postData = JSONObject()
        postData.put("customer_code", customerCode)

        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = utils.api.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]
            // Rows are collected here and join stockList on the main thread, which reads it.
            val rows = ArrayList<StockArrayList>()
            try {
                val contentObject = JSONObject(contentStr)
                // A missing stocks array, or any missing field in an entry, throws JSONException
                // and ends the loop.
                val stocks = contentObject.getJSONArray("stocks")
                for (i in 0 until stocks.length()) {
                    val stockObject = stocks.getJSONObject(i)
                    rows.add(
                        StockArrayList(
                            stockObject.getString("stock_id"),
                            stockObject.getString("stock_code"),
                            stockObject.getString("stock_name"),
                            stockObject.getString("scan_code"),
                            stockObject.getString("category_code"),
                            stockObject.getString("uom")
                        )
                    )
                }

                runOnUiThread {
                    stockList.addAll(rows)
                    progressBar.visibility = View.GONE
                }
            } catch (e : JSONException) {
                runOnUiThread {
                    stockList.addAll(rows)
                    progressBar.visibility = View.GONE
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs from onResume and after each save. It posts documentNo to get_items.php and expects an
     * items array whose entries carry every ItemArrayList field.
     */
    private fun retrieveItemAsync() {
        // Rows are read on the IO thread and replace the list on the main thread, where the adapter
        // reads it, so reloads that overlap never mix their rows.
        progressBar.visibility = View.VISIBLE

        val urlStr = resources.getString(R.string.api_url) + resources.getString(R.string.api_url_version) + "get_items.php"
        val postData = JSONObject()
        postData.put("document_no", documentNo)

        lifecycleScope.launch(Dispatchers.IO) {
            val result: Array<String> = utils.api.httpPostJson(urlStr, postData)
            val contentStr: String = result[1]
            val rows = ArrayList<ItemArrayList>()
            try {
                val contentObject = JSONObject(contentStr)
                val items = contentObject.getJSONArray("items")
                for (i in 0 until items.length()) {
                    val itemObject = items.getJSONObject(i)
                    rows.add(
                        ItemArrayList(
                            itemObject.getString("id"),
                            itemObject.getString("stock_code"),
                            itemObject.getString("stock_name"),
                            itemObject.getString("quantity"),
                            itemObject.getString("uom"),
                            itemObject.getString("unit_weight"),
                            itemObject.getString("total_weight"),
                            itemObject.getString("manufacture_date"),
                            itemObject.getString("expiry_date"),
                            itemObject.getString("rack")
                        )
                    )
                }

                // clear and addAll keep the adapter's shared list object, and notifyDataSetChanged
                // then redraws every row.
                runOnUiThread {
                    itemArrayList.clear()
                    itemArrayList.addAll(rows)
                    itemAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                }
            } catch (e : JSONException) {
                runOnUiThread {
                    // Replaced on failure too, so the list on screen matches the empty or partly
                    // read data.
                    itemArrayList.clear()
                    itemArrayList.addAll(rows)
                    itemAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * The activity sees every key before the focused view does, so scans are collected wherever
     * focus is.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // A scanner that types like a keyboard sends one ACTION_DOWN per character, and
                // the characters collect in barcode until Enter. Keys that type no character, such
                // as the Shift before a capital, add nothing.
                val pressedKey = event.unicodeChar.toChar()
                if (event.unicodeChar != 0) barcode.append(pressedKey)
            }
        }

        if (event != null) {
            // On Enter the buffer is checked and then emptied, so the next scan starts clean.
            // trim() drops surrounding whitespace, such as a newline the Enter key itself may have
            // appended above.
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                checkStock(barcode.toString().trim())
                barcode.delete(0, barcode.length)
            }
        }
        // The event still goes on to super, so a focused view also receives the keys.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Reloads the lines each time the screen comes back, including right after onCreate, since
     * onResume follows it.
     */
    override fun onResume() {
        super.onResume()
        retrieveItemAsync()
    }
}
