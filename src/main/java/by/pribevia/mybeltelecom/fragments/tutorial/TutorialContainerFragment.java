/*
 * Shows the tutorial as a ViewPager with one page per layout id in PAGES, each page a
 * TutorialShowFragment. Both the next and skip buttons use this fragment's one click handler. A
 * page-change listener turns the next label into a start label on the last page. Clicking that
 * button there, or clicking skip, calls the host activity's finishTutorial.
 */
package by.pribevia.mybeltelecom.fragments.tutorial;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.BaseFragment;
import by.pribevia.mybeltelecom.ui.CustomFragmentStatePagerAdapter;

/**
 * Pages through the tutorial layouts, one TutorialShowFragment each. "Skip", or "next" on the last
 * page, ends the tutorial.
 */
public class TutorialContainerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The pager shows the pages in this order. The array's length also sets which page isLastPage
     * treats as the last, so a layout added here needs no other change.
     */
    private static final int[] PAGES = {R.layout.tutorial_page_1, R.layout.tutorial_page_2, R.layout.tutorial_page_3};

    private ViewPager viewPager;
    private TextView next;

    public static TutorialContainerFragment newInstance() {
        return new TutorialContainerFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_tutorial_container;
    }

    @Override
    protected boolean useTitle() {
        return false;
    }

    @Override
    protected void initViews(View view) {
        viewPager = view.findViewById(by.pribevia.my.R.id.viewPager);
        // The pages are held by this fragment's child fragment manager, so they belong to this
        // fragment rather than to the activity.
        CustomFragmentStatePagerAdapter adapter = new CustomFragmentStatePagerAdapter(getChildFragmentManager());
        for (int layoutId : PAGES) {
            adapter.addFragment(TutorialShowFragment.newInstance(layoutId), "");
        }
        viewPager.setAdapter(adapter);
        next = view.findViewById(by.pribevia.my.R.id.next);
        next.setOnClickListener(this);
        view.findViewById(R.id.skip).setOnClickListener(this);
        // The label changes only when a page is selected, so the first page keeps whatever text
        // the layout gives the next button.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                next.setText(getStringForLayoutByKey(isLastPage() ? "mobile.tutorial_start" : "mobile.tutorial_next"));
            }
        });
    }

    private boolean isLastPage() {
        // With three layouts the last index is 2, so this is true only on the third page.
        return viewPager.getCurrentItem() == PAGES.length - 1;
    }

    @Override
    public void onClick(View view) {
        // Next on pages 0 or 1 moves one page forward. Skip on any page, or next on page 2, ends
        // the tutorial.
        if (view.getId() == by.pribevia.my.R.id.next && !isLastPage()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            getOnBoardingActivity().finishTutorial();
        }
    }
}
