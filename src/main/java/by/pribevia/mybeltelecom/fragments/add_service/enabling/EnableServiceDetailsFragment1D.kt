/*
 * Lets the user pick a district from a list loaded for a region and filtered as they type, then
 * passes the choice to the parent EnableServiceFragment. getDistricts fills list from the server,
 * and each text change runs getSearch, which rebuilds the RecyclerView from the case-insensitive
 * prefix matches in listResult. Choosing a row in onItemClick stores the district on the parent's
 * model, opens tab 2 with its id and sets isComplete. The keyboard's Done repeats that step only
 * while isComplete is set. The parent must be supplied through newInstance before any of this can
 * reach it.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.ModelDistrict
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView

import java.util.ArrayList

/**
 * Заполнение деталей подключения услуги (выбор области)
 */
class EnableServiceDetailsFragment1D : BaseEnableServiceDetailsFragment(), EnableServiceDetailsAdapter.Listener {

    /**
     * Set only by newInstance; while it is null, every parentFragment?. call in this class is
     * skipped, so neither a pick nor Done opens a tab.
     */
    private var parentFragment: EnableServiceFragment? = null
    private var adapter: EnableServiceDetailsAdapter? = null

    /**
     * Full district list from the last response; getSearch always filters this list, never the
     * adapter's current rows.
     */
    var list = ArrayList<ModelDistrict>()
    /**
     * Current prefix matches; the Done handler checks whether it is empty to choose which toast to
     * show.
     */
    var listResult = ArrayList<ModelDistrict>()

    /**
     * Called on an existing instance but returns a new fragment, whose parent link is kept only in
     * a field, not in its arguments.
     */
    fun newInstance(parentFragment: EnableServiceFragment): EnableServiceDetailsFragment1D {
        val fragment = EnableServiceDetailsFragment1D()
        fragment.setParentFragment(parentFragment)
        return fragment
    }

    private fun setParentFragment(parentFragment: EnableServiceFragment) {
        this.parentFragment = parentFragment
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.hint =
            getStringForLayoutByKey("mobile.enter_region_placeholder")

        // Done moves on only when the field has text and a district was picked from the list
        // (isComplete = true in onItemClick). Otherwise a toast explains why.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.setOnEditorActionListener { view, actionId, _ ->

            val input = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)

            val s = input.text.toString()

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (s.isNotEmpty() && isComplete) {
                    // Falls back to id 0 when the model or its stored district is null.
                    parentFragment?.onClickTab(2, parentFragment?.model?.modelDistrict?.getIdData() ?: 0)
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // Empty matches mean nothing fits the text or the region has no districts;
                        // non-empty matches mean a row still has to be picked.
                        if (listResult.isEmpty()) {
                            showToastMessage(getStringForLayoutByKey("xpon_unavailable"))
                        } else {
                            showToastMessage(getStringForLayoutByKey("mobile.data_from_list"))
                        }
                }
            }
            // Returning true marks every editor action as handled, NEXT included, so none goes on
            // to the default handling.
            true

        }

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Runs after every edit, including the setText in clearField; an empty string
                // matches every name, so clearing the field shows the whole list again.
                getSearch(editable.toString(), list)

            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

    }

    override fun onItemClick(addressUser: AddressUser) {
        // The cast throws unless the adapter item is a ModelDistrict. The district is saved on the
        // model before tab 2 opens, and isComplete is set only after the switch.
        parentFragment?.model?.modelDistrict = addressUser as ModelDistrict
        parentFragment?.onClickTab(2, (addressUser as ModelDistrict).getIdData())
        isComplete = true
    }

    /**
     * A null region sends no request. An empty response empties list and the matches and shows the
     * no-results text.
     */
    fun getDistricts(idRegion: Int?) {
        if (idRegion != null) {
            enqueue(
                getClient()?.getDistricts(idRegion),
                object : RestFactory.CallbackResponse<ArrayList<ModelDistrict>>() {
                    override fun result(data: ArrayList<ModelDistrict>) {
                        cancelDialog()
                        if (data.isNotEmpty()) {
                            // list is replaced but listResult keeps its old matches until the next
                            // text change runs getSearch.
                            list = data

                            // This adapter shows the whole list, not filtered matches, until the
                            // user types.
                            adapter = EnableServiceDetailsAdapter(list, this@EnableServiceDetailsFragment1D)

                            val manager = LinearLayoutManager(
                                context,
                                RecyclerView.VERTICAL,
                                false
                            )
                            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.layoutManager = manager
                            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
                            requireView().findViewById<RecyclerView>(R.id.rv_adds)?.setHasFixedSize(true)
                            requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.VISIBLE
                            requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.GONE
                        } else {
                            list = data
                            listResult.clear()
                            isComplete = false
                            requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
                            requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
                        }
                    }
                })
        }
    }

    private fun getSearch(line: String, list: List<ModelDistrict>?) {
        // Does nothing while list is empty, that is before a response or after an empty one, so
        // the view keeps its current state.
        if (!list.isNullOrEmpty()) {
            listResult.clear()
            for (i in list) {
                // Every district needs a non-null nameData; the !! throws otherwise.
                val nameDistricts = i.nameData!!
                // Case-insensitive prefix test: typing "ab" keeps "Abc" and "ABd" but drops "Cab".
                if (nameDistricts.startsWith(line, true)) {
                    listResult.add(i)
                }
            }
            if (!listResult.isNullOrEmpty()) {
                // Each edit with matches removes the rows and builds a fresh adapter and layout
                // manager over listResult.
                requireView().findViewById<RecyclerView>(R.id.rv_adds).removeAllViews()
                adapter = null
                adapter = EnableServiceDetailsAdapter(listResult, this)

                val manager = LinearLayoutManager(
                    context,
                    RecyclerView.VERTICAL,
                    false
                )
                requireView().findViewById<RecyclerView>(R.id.rv_adds)?.layoutManager = manager
                requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
                requireView().findViewById<RecyclerView>(R.id.rv_adds)?.setHasFixedSize(true)
                requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.VISIBLE
                requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.GONE
                // DONE is offered only while some district matches; the else branch switches the
                // key to NEXT.
                requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions =
                    EditorInfo.IME_ACTION_DONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
                requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
                requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions =
                    EditorInfo.IME_ACTION_NEXT
                // Only an edit with no matches clears isComplete; an edit that still leaves
                // matches keeps the flag from an earlier pick.
                isComplete = false
            }
        }
    }

    override fun clearField() {
        // Leaves the model's district unchanged; the text change that follows reruns getSearch
        // with an empty string.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).setText("")
    }


}
