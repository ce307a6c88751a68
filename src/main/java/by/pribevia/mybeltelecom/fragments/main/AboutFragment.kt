/*
 * Shows the about screen: a scrollable info text, a logo with a localized app name in a font from
 * the assets, and five tappable rows. One click listener serves all five rows, and onClick tells
 * them apart by view id. It sends each row to a custom tab, the Play Store, or the developer's
 * store page. onStart turns the title black and shows the back button, and onDestroyView hides
 * that button again.
 */
package by.pribevia.mybeltelecom.fragments.main

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.utils.Utils
import kotlinx.android.synthetic.main.fragment_about.*

class AboutFragment : BaseAnimatedFragment(), View.OnClickListener{

    override fun getTitle(): String = getStringForLayoutByKey("ios.other_about")

    // This hook turns the title white, while onStart turns it black. Which colour stays depends on
    // when the base class calls this hook compared with onStart.
    override fun onViewCreate() {
        super.onViewCreate()
        baseActivity.setTitleColorWhite()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ScrollingMovementMethod lets the TextView scroll its own text when the text is taller
        // than the view, so no enclosing ScrollView is needed.
        infoText.movementMethod = ScrollingMovementMethod()
        cellWeb?.setOnClickListener(this)
        agreement?.setOnClickListener(this)
        rateApp?.setOnClickListener(this)
        browser?.setOnClickListener(this)
        link_developer?.setOnClickListener(this)
        version?.text = "v2.3.6"

        val tvLogo = view.findViewById<TextView>(R.id.textLogo)
        // The logo takes the localized app name only once localData holds data. Otherwise it keeps
        // the text from the layout.
        if (localData.getData() != null) {
            tvLogo.text = localData.getStringForLayoutByKey("ios.app_name")
        }

        // The font is loaded from the APK assets again each time the view is created.
        val font = Typeface.createFromAsset(resources.assets, "prg76__c.ttf")
        tvLogo.typeface = font
    }

    // onStart runs every time the fragment becomes visible, so the title colour and back button
    // are set again when the user returns to this screen.
    override fun onStart() {
        super.onStart()
        baseActivity.setTitleColorBlack()
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // context!! throws if the fragment is no longer attached when the click arrives.
            R.id.cellWeb -> Utils.openUrlInCustomTab(context!!, "http://my.operator.example")
            R.id.agreement -> {
                // The language comes from localData.getLocalization(). With "ru" the final URL is
                // ".../about?nogui=true&lang=ru&agreement=true".
                val baseUrl = "https://my.operator.example/about?nogui=true&lang=${localData.getLocalization()}"
                val url = baseUrl + "&agreement=true"
                Utils.openUrlInCustomTab(context!!, url)
            }
            R.id.rateApp -> {
                val appPackageName = baseActivity.packageName
                // The market: scheme needs an app that handles it. When none does, startActivity
                // throws ActivityNotFoundException, and the same package id is opened as a web
                // page instead.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }

            }
            R.id.browser -> Utils.openUrlInCustomTab(context!!, "https://myapi.operator.example/assets/pdf/manual_android.pdf")
            // This starts through the activity rather than a custom tab, so the link opens in
            // whatever app handles it.
            R.id.link_developer -> baseActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleOperator")))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The back toggle shown in onStart is hidden here so the next screen does not inherit it.
        hideToggleBackButton()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_about

    override fun initViews(view: View) = Unit

    companion object {

        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
