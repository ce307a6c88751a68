/*
 * Static screen that offers two actions: choosing a service category to add, or adding a contract
 * by login. Each button pushes the matching fragment into the activity container and onto the back
 * stack. The title comes from a localized string key, and the screen switches the back button to
 * the menu icon and the title color to black.
 */
package by.pribevia.mybeltelecom.fragments.add_service;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractByLoginFragment;

public class AddServiceFragment extends BaseAnimatedFragment implements View.OnClickListener {
    /**
     * Shown but disabled and not refreshing, so it acts as a plain container and a pull gesture
     * does nothing.
     */
    private SwipeRefreshLayout emptyController;

    public static AddServiceFragment newInstance() {
        return new AddServiceFragment();
    }

    private RelativeLayout logoLayout;

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.menu_add_service");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_add_service;
    }

    @Override
    protected void initViews(View v) {
        emptyController = v.findViewById(R.id.emptyController);
        emptyController.setVisibility(View.VISIBLE);
        emptyController.setRefreshing(false);
        emptyController.setEnabled(false);

        v.findViewById(R.id.addService).setOnClickListener(this);
        v.findViewById(R.id.addNewContract).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the activity exists, because it changes the activity's back button image and
        // title color.
        changeBackButtonImage(R.drawable.ic_left_menu_black);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onClick(View v) {
        // Both targets are added to the back stack, so Back returns to this screen.
        switch (v.getId()) {
            case R.id.addService:
                replaceFragment(by.pribevia.my.R.id.container, SelectCategoryFragment.newInstance(), true);
                break;
            case R.id.addNewContract:
                replaceFragment(by.pribevia.my.R.id.container, AddContractByLoginFragment.newInstance(), true);
                break;
        }
    }
}
