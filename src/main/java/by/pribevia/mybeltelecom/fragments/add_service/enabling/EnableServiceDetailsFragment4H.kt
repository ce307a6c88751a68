/*
 * Lets the user pick a house from a list fetched by id and narrowed as they type digits, then
 * hands the pick to the parent EnableServiceFragment. getHouses loads list from the server and
 * shows all of it. Each text change runs getSearch, which refills listResult with houses whose
 * name starts with the input and rebuilds the RecyclerView adapter on them. Tapping a row stores
 * the house in the parent's model, opens tab 5 with its idData and sets isComplete; after that,
 * Done opens tab 5 too, but with id 0. Every parent call is a safe call, so nothing reaches the
 * parent unless newInstance set it.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.ModelHouse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class EnableServiceDetailsFragment4H : BaseEnableServiceDetailsFragment(), EnableServiceDetailsAdapter.Listener {

    /**
     * Every house from the last getHouses response. Each search filters this whole field, never
     * the previous matches.
     */
    var list = arrayListOf<ModelHouse>()
    /**
     * Houses matched by the last search. When Done does not move on, whether this list is empty
     * picks which toast shows.
     */
    var listResult = arrayListOf<ModelHouse>()

    private var parentFragment: EnableServiceFragment? = null
    private var adapter: EnableServiceDetailsAdapter? = null

    /**
     * Works on any instance: it returns a new fragment with the parent set and leaves the receiver
     * alone.
     */
    fun newInstance(parentFragment : EnableServiceFragment): EnableServiceDetailsFragment4H{
        val fragment = EnableServiceDetailsFragment4H()
        fragment.setParentFragment(parentFragment)
        return fragment
    }


    private fun setParentFragment(parentFragment: EnableServiceFragment) {
        this.parentFragment = parentFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
            ?.hint = getStringForLayoutByKey("mobile.enter_house_placeholder")

        // The keyboard offers digits only.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
            ?.inputType = InputType.TYPE_CLASS_NUMBER

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Always returns true, so every editor action is consumed here and the keyboard
                // does not act on it.
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    val editText = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).text.toString()
                    // A typed house number is accepted on "Done" only once the search is complete
                    if(actionId == EditorInfo.IME_ACTION_DONE && editText.isNotEmpty() && isComplete){
                        // Keeps the house picked in onItemClick.
                        parentFragment?.onClickTab(5,0)
                    }else if(actionId == EditorInfo.IME_ACTION_DONE){
                        // Example: input "12" that matches nothing leaves listResult empty, so the
                        // unavailable message shows. With matches but no row tapped, the user is
                        // asked to pick from the list.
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
                    // Fires after each edit, including the setText("") in clearField. The typed
                    // digits are matched against nameData as plain text.
                    getSearch(editable.toString(), list)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

            })
    }

    /**
     * A row that passes anything other than a ModelHouse makes the cast throw ClassCastException.
     * Here, unlike the Done path, the house's idData goes to tab 5.
     */
    override fun onItemClick(addressUser: AddressUser) {
        parentFragment?.model?.modelHouse = addressUser as ModelHouse
        parentFragment?.onClickTab(5,(addressUser as ModelHouse).idData)
        isComplete = true
    }

    fun getHouses(id: Int?) {
        // A null id returns without a request, keeping list and the views as they were.
        id?:return
        enqueue(client?.getHouses(id), object: RestFactory.CallbackResponse<ArrayList<ModelHouse>>(){
            override fun result(data: ArrayList<ModelHouse>) {
                cancelDialog()
                // An empty response empties list and the matches and swaps in the no-items text.
                if(data.isNotEmpty()){
                    // Only list changes here; listResult and isComplete keep whatever an earlier
                    // search left.
                    list = data
                    adapter = EnableServiceDetailsAdapter(list, this@EnableServiceDetailsFragment4H)
                    val manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)
                        ?.layoutManager = manager
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.rv_adds)?.setHasFixedSize(true)
                    requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.VISIBLE
                    requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.GONE

                }else{
                    // After this, getSearch returns at once on every edit until a later response
                    // brings houses.
                    list = data
                    listResult.clear()
                    isComplete = false
                    requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
                    requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
                }
            }
        })
    }

    private fun getSearch(searchString: String, list: List<ModelHouse>?) {
        // A null or empty list exits before listResult is cleared, leaving the matches, the views
        // and isComplete as they were.
        if(list.isNullOrEmpty()) return
        listResult.clear()
        // Case-insensitive prefix match on the house name
        list.forEach {
            // nameData must not be null, or the !! throws. Example: houses "12", "12A" and "3"
            // with input "12" give the first two; an empty input matches all three.
            if(it.nameData!!.startsWith(searchString, ignoreCase = true)){
                listResult.add(it)
            }
        }
        // isComplete is left as it is when there are matches, so a house picked earlier still lets
        // Done move on.
        if(listResult.isNotEmpty()){
            // Old rows are removed before a new adapter and layout manager are set for the
            // matches.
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
            // No match: the no-items text replaces the list, the key becomes Next and isComplete
            // is reset, so Done only shows a toast.
            requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
            requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
            requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions = EditorInfo.IME_ACTION_NEXT
            isComplete = false
        }
    }

    /**
     * The watcher sees the empty text. Every house in list matches an empty prefix, so the full
     * list shows again with Done offered.
     */
    override fun clearField() {
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).setText("")
    }

}
