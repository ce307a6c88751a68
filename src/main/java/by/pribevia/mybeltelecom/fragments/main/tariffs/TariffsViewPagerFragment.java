/*
 * Hosts two TariffsDetailsFragment pages for one tariff group in a ViewPager, with two text tabs
 * and underline views styled by selectTab. Page 0 is built with isCorp false and page 1 with
 * isCorp true, and both have isOrder false. The inflated view and the pager adapter are cached in
 * fields so that onCreateView can return the same view again. The first getCount call schedules a
 * one-time check 500 ms later. That check moves to page 1 when the group is named "maxiphone" and
 * page 0's list is still empty.
 */
package by.pribevia.mybeltelecom.fragments.main.tariffs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.BaseFragment;
import by.pribevia.mybeltelecom.rest.TariffGroup;
import by.pribevia.mybeltelecom.ui.LocalizedTextView;

public class TariffsViewPagerFragment extends BaseFragment implements View.OnClickListener {
    private ViewPager viewPager;

    private View view;
    private FragmentStatePagerAdapter fragmentStatePagerAdapter;
    private LocalizedTextView tabFirst, tabSecond;
    private View leftLine, rightLine;
    /**
     * Kept so the delayed check can read the first page's list size.
     */
    private TariffsDetailsFragment page1;
    private Handler handlerOpenPage2;
    private TariffGroup tariffGroup;

    public static TariffsViewPagerFragment newInstance(TariffGroup tariffGroup) {
        TariffsViewPagerFragment f = new TariffsViewPagerFragment();
        f.setTariffGroup(tariffGroup);
        return f;
    }

    public void setTariffGroup(TariffGroup tariffGroup) {
        this.tariffGroup = tariffGroup;
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().getNavigationView().setCheckedItem(R.id.tariffs);
    }

    @Override
    public String getTitle() {
        return AppKt.getLocalData().getContractName(tariffGroup.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view means initViews and its listener setup run only once per
        // fragment instance.
        if(view != null) return view;
        view = inflater.inflate(getLayoutRes(), null);

        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        viewPager = (ViewPager) view.findViewById(by.pribevia.my.R.id.viewPager);
        if(fragmentStatePagerAdapter == null) {
            fragmentStatePagerAdapter = new FragmentStatePagerAdapter(getFragmentManager()) {
                @Override
                public Fragment getItem(int i) {
                    if(i == 0) {
                        // (i % 2) != 0 gives false for 0 and true for 1, so the first page lists
                        // non-corporate tariffs and the second corporate ones.
                        page1 = TariffsDetailsFragment.newInstance(tariffGroup, (i % 2) != 0, false);
                        return page1;
                    }
                    return TariffsDetailsFragment.newInstance(tariffGroup, (i % 2) != 0, false);
                }

                @Override
                public int getCount() {
                    // The ViewPager calls getCount repeatedly, but the null check on the handler
                    // means the delayed check is scheduled only once.
                    openPage2IfListEmptyOnPage1();
                    return 2;
                }

                @Override
                public int getItemPosition(Object object) {
                    // POSITION_NONE tells the pager to drop and recreate every page whenever the
                    // adapter's data set changes.
                    return POSITION_NONE;
                }
            };
            viewPager.setAdapter(fragmentStatePagerAdapter);

        } else {
            viewPager.setAdapter(fragmentStatePagerAdapter);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Position 1 yields isSecond true, so the second tab is styled as active.
                boolean isSecond = (position % 2) != 0;
                selectTab(isSecond);
            }
        });
        tabFirst = (LocalizedTextView) view.findViewById(R.id.firstTab);
        tabSecond = (LocalizedTextView) view.findViewById(R.id.secondTab);
        rightLine = view.findViewById(R.id.rightLine);
        leftLine = view.findViewById(R.id.leftLine);

        tabFirst.setOnClickListener(this);
        tabSecond.setOnClickListener(this);
        // The first tab starts active to match the pager's initial page 0.
        selectTab(false);
    }

    private void openPage2IfListEmptyOnPage1() {
        if (handlerOpenPage2 == null) {
            handlerOpenPage2 = new Handler();
            handlerOpenPage2.postDelayed(() -> {
                // The check runs 500 ms later, so it stops if the fragment has been detached by
                // then.
                if (!this.isAdded()) {
                    return;
                }
                // Example: group "maxiphone" and page1.getSizeList() returns 0 at 500 ms, so the
                // second tab is styled and page 1 shown; any other group name stays on page 0.
                if (page1 != null && page1.getSizeList() == 0 && tariffGroup.getName().equals("maxiphone")) {
                    selectTab(true);
                    viewPager.setCurrentItem(1);
                    handlerOpenPage2.removeCallbacksAndMessages(null);
                }
            }, 500);
        }
    }

    private void selectTab(boolean isSecond){
        // The active tab is made non-clickable and drawn black with the accent underline; the
        // other tab is grey, clickable and has a transparent underline.
        tabFirst.setClickable(isSecond);
        tabFirst.setTextColor(getResources().getColor(!isSecond ?  R.color.black : R.color.textColorGrey));
        leftLine.setBackgroundColor(getResources().getColor(!isSecond ? R.color.colorAccent : R.color.transparent));
        rightLine.setBackgroundColor(getResources().getColor(!isSecond ? R.color.transparent : R.color.colorAccent));
        tabSecond.setClickable(!isSecond);
        tabSecond.setTextColor(getResources().getColor(!isSecond ?  R.color.textColorGrey : R.color.black));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reverses showToggleAndHandleBackButton from onActivityCreated when the view goes away.
        hideToggleBackButton();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_pager_application_tariffs;
    }

    @Override
    public void onClick(View view) {
        // firstTab moves the pager to page 0 and secondTab to page 1.
        switch (view.getId()){
            case R.id.firstTab:{
                selectTab(true);
                viewPager.setCurrentItem(0);
                break;
            }
            case R.id.secondTab:{
                selectTab(false);
                viewPager.setCurrentItem(1);
                break;
            }
        }
    }

}
