/*
 * Hosts the language list. It inflates its layout and, once the view exists, attaches a
 * LangAdapter built from mainActivity and the current language to a vertical RecyclerView. When
 * the activity is created, it shows the back button and turns the title black. When the view is
 * destroyed, it hides the back button again.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.localeManager
import kotlinx.android.synthetic.main.fragment_lang.*

class LangFragment : BaseFragment() {

    var adapter: LangAdapter? = null

    override fun getLayoutRes(): Int = R.layout.fragment_lang

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lang, container, false)
    }

    override fun getTitle(): String =
            getStringForLayoutByKey("ios.settings_lang")

    override fun initViews(view: View) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs here because rv_lang can only be found after the view has been created.
        initSpeedAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)

        baseActivity.setTitleColorBlack()
    }

    private fun initSpeedAdapter() {
        adapter = LangAdapter(mainActivity, localeManager.lang)
        // The item count comes from a fixed resource array, so the list's size never changes.
        rv_lang?.setHasFixedSize(true)
        rv_lang?.layoutManager = LinearLayoutManager(mainActivity)
        rv_lang?.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the back toggle shown in onActivityCreated.
        hideToggleBackButton()
    }
}
