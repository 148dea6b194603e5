/*
 * Shows a searchable list of documents fetched from a server and opens ActivityItem for the chosen
 * one. onCreate wires the views, then retrieveDataAsync posts to the API on Dispatchers.IO, parses
 * the documents array into rows and, on the main thread, appends them to headerArrayList, which
 * HeaderAdapter shares by reference. Every keystroke in searchArgs runs a fresh filter over
 * doc_no, and the adapter swaps its displayed list for the result. onResume reloads a comma
 * separated list of past document numbers from shared preferences, which the history dialog offers
 * and writes back into the search box.
 */
package my.com.cyvaria.picker

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ListView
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
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class ActivityMain : AppCompatActivity() {

    /**
     * Both activity and context hold this activity, and utils is built from them in onCreate, so
     * they must be set before any Utils call.
     */
    private lateinit var activity : Activity
    private lateinit var context: Context
    private lateinit var utils: Utils
    private lateinit var progressBar: LinearProgressIndicator
    lateinit var searchArgsLyt: TextInputLayout
    lateinit var searchArgs: EditText
    private lateinit var historyButton: ImageButton
    private lateinit var exitButton: ImageButton
    private lateinit var headerRecyclerView: RecyclerView
    private lateinit var headerAdapter: HeaderAdapter
    /**
     * The same list object is handed to HeaderAdapter, so rows appended here show in the adapter
     * after notifyDataSetChanged without a new adapter.
     */
    private lateinit var headerArrayList: ArrayList<HeaderArrayList>
    //shared preferences
    private var pastDocStr = ""
    /**
     * Filled in onResume from the past_doc preference, and it keeps its last value when that
     * preference is missing or empty.
     */
    private var pastDoc:ArrayList<String> = ArrayList()
    private lateinit var sharedPref : SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root by the system bar insets, needed because enableEdgeToEdge lets content
        // draw under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        activity = this
        context = this
        utils = Utils(activity, context)

        progressBar             = findViewById(R.id.progress_bar)
        searchArgsLyt           = findViewById(R.id.search_args_lyt)
        searchArgs              = findViewById(R.id.search_args)
        searchArgs.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change builds a new Filter, so each search takes its own copy of the rows
                // present at that moment.
                headerAdapter.getFilter().filter(s.toString());
            }
        })
        searchArgsLyt.setEndIconOnClickListener {
            // Only a non-empty entry prompts, and confirming opens ActivityItem with the typed
            // text as document_no and an empty customer_code, since no list row was chosen.
            if(searchArgs.text.toString() != "") {
                val dialogBuilder = AlertDialog.Builder(this,
                    R.style.RoundedCornersDialog)
                dialogBuilder.setTitle("Warning");
                dialogBuilder.setMessage("Use this key in as document no?");
                dialogBuilder.setPositiveButton("Proceed") { dialog, _ ->
                    val intent = Intent(context, ActivityItem::class.java)
                    intent.putExtra("document_no", searchArgs.text.toString())
                    intent.putExtra("customer_code", "")
                    context.startActivity(intent)
                    dialog.dismiss()
                }
                dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss() //Dismiss the dialog if user cancels
                }
                val dialog = dialogBuilder.create()
                dialog.show()
            }
        }
        historyButton           = findViewById(R.id.history_button)
        historyButton.setOnClickListener {
            triggerPastDocDialog()
        }
        exitButton              = findViewById(R.id.exit_button)
        exitButton.setOnClickListener {
            finish()
        }

        headerRecyclerView      = findViewById(R.id.recycler_view)
        headerArrayList         = ArrayList()
        headerAdapter           = HeaderAdapter(headerArrayList, context)
        val verticalLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        headerRecyclerView.layoutManager = verticalLayoutManager
        headerRecyclerView.itemAnimator = DefaultItemAnimator()
        headerRecyclerView.adapter = headerAdapter
        // Loading starts last, after the adapter is attached, so the main-thread update inside it
        // finds headerAdapter set.
        retrieveDataAsync()
    }

    private fun logout() {
        Toast.makeText(context, "Logging out", Toast.LENGTH_SHORT).show()
        val dbVal = ContentValues()
        dbVal.put("IS_LOGIN", "NO")
        utils.getDb().updateData("user", dbVal)
        val intent = Intent(this, ActivitySplash::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Lists pastDoc in a dialog, and picking one puts it in searchArgs, which through the
     * TextWatcher filters the list to matching document numbers.
     */
    private fun triggerPastDocDialog() {
        val dialogBuilder = AlertDialog.Builder(this,
            R.style.RoundedCornersDialog)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_past_doc, null)
        dialogBuilder.setView(dialogView)
        val docListView = dialogView.findViewById<ListView>(R.id.doc_list)
        val arrayAdapter: ArrayAdapter<String> =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, pastDoc)
        docListView.adapter = arrayAdapter
        arrayAdapter.notifyDataSetChanged()
        val dialog = dialogBuilder.create()
        dialog.show()
        docListView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
            val selectedItem = adapterView.getItemAtPosition(position) as String
            searchArgs.setText(selectedItem)
            dialog.dismiss()
        }
    }

    private fun retrieveDataAsync() {
        // Clearing first drops rows from any earlier load before new ones are appended.
        headerArrayList.clear()
        progressBar.visibility = View.VISIBLE
        val apiUrl = resources.getString(R.string.api_url)
        val apiUrlVers = resources.getString(R.string.api_url_version)
        // An empty JSON object is posted to apiUrl plus apiUrlVers plus get_document.php, and the
        // response is expected to hold a documents array.
        val urlStr = apiUrl + apiUrlVers + "get_document.php"
        val postData = JSONObject()

        lifecycleScope.launch(Dispatchers.IO) {
            val resultData = utils.getApi().httpPostJson(urlStr, postData)
            // Element 1 of the returned result is parsed as the response body.
            val strResult = resultData[1]
            // Rows are collected here and join headerArrayList on the main thread, where the list
            // and the search read it.
            val rows = ArrayList<HeaderArrayList>()
            try {
                val resultObj = JSONObject(strResult)

                val documentArr = resultObj.getJSONArray("documents")
                val documentCount = documentArr.length()
                for (i in 0 until documentCount) {
                    // getString throws JSONException when a field is missing, which ends the loop,
                    // but rows parsed before it are still shown by the catch branch; for example,
                    // if the third document lacks container_no, only the first two appear.
                    val documentObj = documentArr.getJSONObject(i)
                    rows.add(
                        HeaderArrayList(
                            documentObj.getString("document_id"),
                            documentObj.getString("document_no"),
                            documentObj.getString("document_date"),
                            documentObj.getString("customer_code"),
                            documentObj.getString("customer_name"),
                            documentObj.getString("container_no")
                        )
                    )
                }
                // The list, the adapter and views are only touched on the main thread. The loading
                // itself runs on Dispatchers.IO. A search typed while loading ran over an unfinished
                // list, so it runs again.
                runOnUiThread {
                    headerArrayList.addAll(rows)
                    headerAdapter.notifyDataSetChanged()
                    headerAdapter.getFilter().filter(searchArgs.text.toString())
                    progressBar.visibility = View.GONE
                }
            } catch (e: JSONException) {
                // Same update as the success path, so the progress bar hides and any partial rows
                // show even when parsing fails.
                runOnUiThread {
                    headerArrayList.addAll(rows)
                    headerAdapter.notifyDataSetChanged()
                    headerAdapter.getFilter().filter(searchArgs.text.toString())
                    progressBar.visibility = View.GONE
                }
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so document numbers saved while another activity was in front show
        // in the history dialog.
        sharedPref = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE)
        if (sharedPref.contains("past_doc")) {
            pastDocStr = sharedPref.getString("past_doc", "").toString()
        }
        if(pastDocStr != "") {
            // For example, "A10,B2,A9" splits into three entries and sorts descending as plain
            // strings to B2, A9, A10.
            pastDoc = ArrayList(pastDocStr.split(","))
            pastDoc.sortDescending()
        }
    }

    /**
     * Shows document rows, and a click on a row opens ActivityItem with that row's doc_no and
     * cus_code.
     */
    private class HeaderAdapter(private val list: ArrayList<HeaderArrayList>, private val context: Context) :
        RecyclerView.Adapter<HeaderAdapter.MyViewHolder>(), Filterable {

        private var dataSet = ArrayList<HeaderArrayList>()
        private var dataSetCopy = ArrayList<HeaderArrayList>()

        /**
         * Both fields start as the activity's list itself, not a copy: dataSetCopy stays that full
         * list, while dataSet is replaced by each filter result.
         */
        init {
            dataSet = list
            dataSetCopy = list
        }

        /**
         * Looks up the card and four text fields once per inflated row, so binding only sets text.
         */
        class MyViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.view_header, parent, false)) {
            var card: MaterialCardView? = null
            var docNo: TextView? = null
            var docDate: TextView? = null
            var cusCode: TextView? = null
            var cusName: TextView? = null
            init {
                card = itemView.findViewById(R.id.card)
                docNo = itemView.findViewById(R.id.doc_no)
                docDate = itemView.findViewById(R.id.doc_date)
                cusCode = itemView.findViewById(R.id.cus_code)
                cusName = itemView.findViewById(R.id.cus_name)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return MyViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.docNo?.text = dataSet[position].doc_no
            holder.docDate?.text = dataSet[position].doc_date
            holder.cusCode?.text = dataSet[position].cus_code
            holder.cusName?.text = dataSet[position].cus_name
            // The listener reads dataSet at click time, using the position bound here.
            holder.card?.setOnClickListener {
                val intent = Intent(context, ActivityItem::class.java)
                intent.putExtra("document_no", dataSet[position].doc_no)
                intent.putExtra("customer_code", dataSet[position].cus_code)
                context.startActivity(intent)
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun getFilter(): Filter {
            return object : Filter() {
                // Copied on the main thread, so the filter thread never walks the list while
                // retrieveDataAsync fills it.
                private val rows = ArrayList(dataSetCopy)

                /**
                 * Runs on the filter's worker thread. Matching is a case-insensitive substring
                 * test on doc_no only, so "ab" matches "DOC-AB12" but not a customer name
                 * containing ab. An empty query returns the full list.
                 */
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    var filteredList = ArrayList<HeaderArrayList>()
                    val charSearch = constraint.toString()
                    if (charSearch.isEmpty()) {
                        filteredList = dataSetCopy
                    } else {
                        for (row in rows) {
                            if (row.doc_no.lowercase(Locale.ROOT)
                                    .contains(charSearch.lowercase(Locale.ROOT))) {
                                filteredList.add(row)
                            }
                        }
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filteredList
                    return filterResults
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Runs on the main thread, and swapping dataSet changes what getItemCount and
                    // onBindViewHolder see.
                    dataSet = results?.values as ArrayList<HeaderArrayList>
                    notifyDataSetChanged()
                }
            }
        }

    }

    /**
     * One document row as read from the API, where container_no is stored but not shown by
     * HeaderAdapter.
     */
    class HeaderArrayList(
        var id: String,
        var doc_no: String,
        var doc_date: String,
        var cus_code: String,
        var cus_name: String,
        var container_no: String
    )
}
