/*
 * Shows one tutorial page whose entire content is the layout resource id supplied when it is
 * created; no views are bound after inflation.
 */
package by.pribevia.mybeltelecom.fragments.tutorial;

import android.os.Bundle;
import android.view.View;

import by.pribevia.mybeltelecom.fragments.BaseFragment;

public class TutorialShowFragment extends BaseFragment {


    public static TutorialShowFragment newInstance(int layoutId) {
        Bundle bundle = new Bundle();
        // The key is TutorialContainerFragment's simple name, and getLayoutRes must read the id
        // back under this same key.
        bundle.putInt(TutorialContainerFragment.class.getSimpleName(), layoutId);
        TutorialShowFragment fragment = new TutorialShowFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        // Falls back to 0 when the fragment was created without arguments.
        if (getArguments() != null) return getArguments().getInt(TutorialContainerFragment.class.getSimpleName());
        else return 0;
    }

    @Override
    protected void initViews(View v) {
    }


}
