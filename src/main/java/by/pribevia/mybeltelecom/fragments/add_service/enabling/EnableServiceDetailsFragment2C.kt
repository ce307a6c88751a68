/*
 * Lets the user pick a locality for a region and district pair: the loaded list is filtered by
 * name prefix as they type, and the choice goes to the parent EnableServiceFragment. getCities
 * fills list from the server. afterTextChanged feeds each edit to getSearch, which rebuilds the
 * RecyclerView from the matches in listResult and switches the keyboard action between DONE and
 * NEXT. onItemClick stores the ModelCity on the parent's model, opens tab 3 and sets isComplete,
 * and the Done handler requires that flag together with non-empty text. clearField drops the
 * stored city and empties the field.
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
import by.pribevia.mybeltelecom.rest.models.response.ModelCity
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView

import java.util.ArrayList

/**
 * Заполнение деталей подключения услуги (выбор местности)
 */
class EnableServiceDetailsFragment2C : BaseEnableServiceDetailsFragment(),
    EnableServiceDetailsAdapter.Listener {

    /**
     * Set only through newInstance; while null, picks and Done update no model and open no tab,
     * since every use goes through ?.
     */
    private var parentFragment: EnableServiceFragment? = null

    private var adapter: EnableServiceDetailsAdapter? = null

    /**
     * Cities from the last response; getSearch always filters this full list.
     */
    var list = ArrayList<ModelCity>()
    /**
     * Prefix matches for the current text; their emptiness picks the toast on a refused Done.
     */
    var listResult = ArrayList<ModelCity>()

    /**
     * Returns a separate new fragment; the parent link lives only in a field, not in the
     * fragment's arguments.
     */
    fun newInstance(parentFragment: EnableServiceFragment): EnableServiceDetailsFragment2C {
        val fragment = EnableServiceDetailsFragment2C()
        fragment.setParentFragment(parentFragment)
        return fragment
    }

    private fun setParentFragment(parentFragment: EnableServiceFragment) {
        this.parentFragment = parentFragment
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.hint =
            getStringForLayoutByKey("mobile.enter_city_placeholder")

        // Done moves on only with text in the field and isComplete set; otherwise a toast explains
        // which case applies.
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.setOnEditorActionListener { view, actionId, _ ->

            val input = requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)

            val s = input.text.toString()

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (s.isNotEmpty() && isComplete) {
                    // Keeps the city stored by onItemClick. Tab 3 then opens with the picked
                    // city's id.
                    parentFragment?.onClickTab(3, parentFragment?.model?.modelCity?.getIdData() ?: 0)
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // No matches means the text fits no city or none were returned; otherwise the
                    // user typed without picking a row.
                    if (listResult.isEmpty()) {
                        showToastMessage(getStringForLayoutByKey("xpon_unavailable"))
                    } else {
                        showToastMessage(getStringForLayoutByKey("mobile.data_from_list"))
                    }
                }
            }
            // Every editor action is reported as handled, so NEXT is consumed here too.
            true

        }

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Called after every edit, including clearField's setText; an empty string matches
                // all cities, so the full list returns.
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

    /**
     * The item must be a ModelCity or the cast throws. Tab 3 receives the real id here, as on the
     * Done path.
     */
    override fun onItemClick(addressUser: AddressUser) {
        // The city is saved on the model before tab 3 opens; isComplete is set only after the
        // switch.
        parentFragment?.model?.modelCity = addressUser as ModelCity
        parentFragment?.onClickTab(3, (addressUser as ModelCity).getIdData())
        isComplete = true
    }

    /**
     * Nothing is requested unless both ids are non-null. An empty answer empties list and the
     * matches and shows the no-results text.
     */
    fun getCities(idRegion: Int?, idDistricts: Int?) {

        if (idRegion != null && idDistricts != null) {
            // cancelDialog runs first on every result, empty or not.
            enqueue(getClient()?.getCities(idRegion, idDistricts), object : RestFactory.CallbackResponse<ArrayList<ModelCity>>() {
                override fun result(data: ArrayList<ModelCity>) {
                    cancelDialog()
                    if (data.isNotEmpty()) {
                        // listResult is not refilled here; it keeps earlier matches until the next
                        // edit.
                        list = data

                        // The fresh adapter shows every returned city until the user types.
                        adapter = EnableServiceDetailsAdapter(list, this@EnableServiceDetailsFragment2C)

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

    // поиск Name city в зависимости от введенной буквы
    private fun getSearch(line: String, list: List<ModelCity>?) {
        // Skipped while list is empty, before any response or after an empty one, leaving the view
        // as it was.
        if (!list.isNullOrEmpty()) {
            listResult.clear()
            for (i in list) {
                // Each city needs a non-null nameData, or the !! throws.
                val nameCity = i.nameData!!
                // Case-insensitive prefix match: "no" keeps "Novo" and "NOva" but not "Ozno".
                if (nameCity.startsWith(line, true)) {
                    listResult.add(i)
                }
            }
            if (!listResult.isNullOrEmpty()) {
                // Each edit with matches clears the rows and rebuilds adapter and layout manager
                // over listResult.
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
                // The keyboard offers DONE only while matches exist; with none, the else branch
                // sets NEXT.
                requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions =
                    EditorInfo.IME_ACTION_DONE

            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_adds).visibility = View.GONE
                requireView().findViewById<LocalizedTextView>(R.id.txt_no_adds).visibility = View.VISIBLE
                requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).imeOptions =
                    EditorInfo.IME_ACTION_NEXT
                // Only an edit with no matches resets isComplete; edits that still match keep an
                // earlier pick's flag.
                isComplete = false
            }
        }
    }

    override fun clearField() {
        // The stored city is cleared before the field; the setText then reruns getSearch with an
        // empty string, which matches every city.
        parentFragment?.model?.modelCity = null
        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds).setText("")
    }


}
