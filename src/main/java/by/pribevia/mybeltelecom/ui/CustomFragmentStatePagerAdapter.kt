package by.pribevia.mybeltelecom.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Pager over the fragments added with addFragment, in that order; each one's title is its tab text.
 */
class CustomFragmentStatePagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

    private val fragments = arrayListOf<Fragment>()
    private val titles = arrayListOf<String>()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
