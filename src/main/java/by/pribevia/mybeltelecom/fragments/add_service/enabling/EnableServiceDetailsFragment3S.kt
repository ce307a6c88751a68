/*
 * Lets the user pick a street from a list fetched by id and narrowed as they type, then hands the
 * pick to the parent EnableServiceFragment. getStreets loads list from the server and shows all of
 * it. Each text change runs getSearch, which refills listResult with prefix matches and rebuilds
 * the RecyclerView adapter on them. Tapping a row calls onItemClick, which stores the street in
 * the parent's model, opens tab 4 and sets isComplete; after that, Done opens tab 4 as well. Every
 * parent call is a safe call, so nothing reaches the parent unless newInstance set it.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.ModelStreet
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class EnableServiceDetailsFragment3S : BaseEnableServiceDetailsFragment(), EnableServiceDetailsAdapter.Listener {

    /**
     * Every street from the last getStreets response. The text watcher always searches this field,
     * and the adapter built in getStreets shows it whole.
     */
    var list = arrayListOf<ModelStreet>()
    /**
     * Streets matched by the last getSearch. When Done does not move on, the Done handler checks
     * whether this list is empty to choose the toast, and an empty server response clears it.
     */
    var listResult = arrayListOf<ModelStreet>()

    private var parentFragment: EnableServiceFragment? = null
    private var adapter: EnableServiceDetailsAdapter? = null

    /**
     * Works on any instance: it builds and returns a new fragment with the parent set and leaves
     * the receiver unchanged.
     */
    fun newInstance(parentFragment : EnableServiceFragment): EnableServiceDetailsFragment3S{
        val fragment = EnableServiceDetailsFragment3S()
        fragment.setParentFragment(parentFragment)
        return fragment
    }


    private fun setParentFragment(parentFragment: EnableServiceFragment) {
        this.parentFragment = parentFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
                ?.hint = getStringForLayoutByKey("mobile.enter_street_placeholder")

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
                ?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    // Returns true for every action id, so the keyboard's own handling of Done or
                    // Next never runs after this.
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        val editText = requireView()
                                .findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).text.toString()
                        // A typed street is accepted on "Done" only once the search is complete
                        if(actionId == EditorInfo.IME_ACTION_DONE && editText.isNotEmpty() &&
                                isComplete){
                            // Keeps the street picked in onItemClick; tab 4 opens with its id.
                            parentFragment?.onClickTab(4, parentFragment?.model?.modelStreet?.idData ?: 0)
                        }else if(actionId == EditorInfo.IME_ACTION_DONE) {
                            // Example: text is typed but no row is tapped. If the last search
                            // matched nothing, listResult is empty and the unavailable message
                            // shows; otherwise the user is told to pick from the list.
                            if (listResult.isEmpty())
                                showToastMessage(getStringForLayoutByKey("xpon_unavailable"))
                            else
                                showToastMessage(getStringForLayoutByKey("mobile.data_from_list"))
                        }
                        return true
                    }
                })
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
                ?.addTextChangedListener(object : TextWatcher{
                    override fun afterTextChanged(editable: Editable?) {
                        // Runs after every edit, including the setText("") in clearField. It
                        // always searches the full list field, never the previous matches.
                        getSearch(editable.toString(), list)
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }

                })
    }

    /**
     * The cast throws ClassCastException if a row passes anything other than a ModelStreet.
     * isComplete is set only after onClickTab has been called.
     */
    override fun onItemClick(addressUser: AddressUser) {
        parentFragment?.model?.modelStreet = addressUser as ModelStreet
        parentFragment?.onClickTab(4,(addressUser as ModelStreet).idData)
        isComplete = true
    }

    fun getStreets(id: Int?) {
        // A null id makes no request and leaves list and the views as they were.
        id?:return
        enqueue(client?.getStreets(id), object: RestFactory.CallbackResponse<ArrayList<ModelStreet>>(){
            override fun result(data: ArrayList<ModelStreet>) {
                // Runs first on both branches, before any view is touched.
                cancelDialog()
                // An empty response empties list and the results and swaps in the no-items text.
                if(data.isNotEmpty()){
                    // listResult and isComplete are not touched here, so they keep whatever an
                    // earlier search left.
                    list = data
                    adapter = EnableServiceDetailsAdapter(list, this@EnableServiceDetailsFragment3S)
                    val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)
                            ?.layoutManager = manager
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)
                            ?.setHasFixedSize(true)
                    requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.VISIBLE
                    requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.GONE

                }else{
                    // With list now empty, getSearch returns at once on every edit, so typing
                    // changes nothing until a later response brings streets.
                    list = data
                    listResult.clear()
                    isComplete = false
                    requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
                    requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * The parameter shadows the list field. A null or empty list returns before listResult is
     * cleared, so the matches, the views and isComplete stay unchanged.
     */
    private fun getSearch(searchString: String, list: List<ModelStreet>?) {
        if(list.isNullOrEmpty()) return
        listResult.clear()
        // Case-insensitive prefix match on both street names
        list.forEach {
            // Both names must be non-null. A street is added once if either name matches. An
            // empty prefix matches every name, so every street then appears.
            if(it.nameData!!.startsWith(searchString, ignoreCase = true) ||
                    it.name!!.startsWith(searchString, ignoreCase = true)){
                listResult.add(it)
            }
        }
        // Example: with streets "Oak Street" and "Olive Road" and input "o", both match, the
        // adapter is rebuilt on the two and Done is offered. isComplete keeps its value here, so a
        // street picked earlier still lets Done move on.
        if(listResult.isNotEmpty()){
            // Old rows are dropped before a fresh adapter and layout manager are attached for the
            // new matches.
            requireView().findViewById<RecyclerView>(R.id.rv_adds).removeAllViews()
            adapter = null
            adapter = EnableServiceDetailsAdapter(listResult, this)
            val manager = LinearLayoutManager(context,RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.layoutManager = manager
            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.VISIBLE
            requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.GONE
            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions = EditorInfo.IME_ACTION_DONE
        }else{
            // No match: the no-items text replaces the list and the key becomes Next. isComplete
            // is reset, so Done shows a toast instead of moving on.
            requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
            requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions = EditorInfo.IME_ACTION_NEXT
            isComplete = false
        }
    }

    /**
     * Emptying the text fires the watcher. Every street in list matches an empty prefix, so the
     * full list reappears and the key returns to Done.
     */
    override fun clearField() {
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).setText("")
    }

}
