/*
 * Lets the user edit the news filter kept in the UserStorage singleton. Three TagLayouts hold tag
 * views built from NewsFilterHelper matcher arrays, stored in the filter map under "THEMES",
 * "LOCATIONS" and "ACTIONS". Each click listener updates its own set and then rebuilds only its
 * own layout. The refresh menu item clears every filter and rebuilds all three layouts, and
 * saveFilters is called whenever the fragment stops. initViews must run before any listener or
 * apply method fires, since they all use the inflater and layout fields it sets.
 */
package by.pribevia.mybeltelecom.fragments.main.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.BaseFragment;
import by.pribevia.mybeltelecom.ui.TagLayout;
import by.pribevia.mybeltelecom.utils.NewsFilterHelper;

public class NewsFilterFragment extends BaseFragment {

    private LayoutInflater inflater;
    private TagLayout tagLayoutThemes;
    private TagLayout tagLayoutActions;
    private TagLayout tagLayoutLocations;
    /**
     * Actions are a plain toggle with no exclusive "all" tag, so this set may become empty;
     * NewsFragment.getCall only checks whether it is empty or not.
     */
    private View.OnClickListener actionsListener = view -> {
        String tag = (String) view.getTag();
        if (UserStorage.getInstance()
                       .getNewsFilter()
                       .get("ACTIONS")
                       .contains(tag)) {
            UserStorage.getInstance().getNewsFilter().get("ACTIONS").remove(tag);
        } else {
            UserStorage.getInstance().getNewsFilter().get("ACTIONS").add(tag);
        }
        // The whole actions layout is recreated rather than only the tapped view, so every tag
        // view is built again after each toggle.
        applyActionsLayout();
    };

    public static NewsFilterFragment newInstance() {
        return new NewsFilterFragment();
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("filtres");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected, so the refresh item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the news entry checked in the navigation drawer while the filter screen is shown.
        getBaseActivity().getNavigationView().setCheckedItem(R.id.news);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.news_filters_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh resets the stored filters and then calls initAllLayout so the views match the
        // reset sets; the item is still passed on to super.
        if (item.getItemId() == R.id.refresh) {
            UserStorage.getInstance().cleanFilters();
            initAllLayout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initViews(View view) {
        // This inflater is used by all three apply methods to build the tag views, so they must
        // not run before initViews.
        inflater = LayoutInflater.from(getContext());
        tagLayoutThemes = (TagLayout) view.findViewById(R.id.tagLayoutThemes);
        tagLayoutLocations = (TagLayout) view.findViewById(R.id.tagLayoutLocations);
        tagLayoutActions = (TagLayout) view.findViewById(R.id.tagLayoutActions);
        initAllLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Edits are only changed in memory while the screen is open; saveFilters runs each time
        // the fragment stops, including when the user navigates back.
        UserStorage.getInstance().saveFilters();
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
        // Undoes the back toggle that onActivityCreated shows, so the next screen does not inherit
        // it.
        hideToggleBackButton();
    }

    private void initAllLayout() {
        applyThemesLayout();
        applyLocationLayout();
        applyActionsLayout();
    }

    // "all_Belarus" is exclusive; selecting every specific location falls back to it
    private View.OnClickListener locationListener = view -> {
        String tag = (String) view.getTag();
        // Choosing "all_Belarus" replaces the whole set with that one tag; tapping it while it is
        // already selected leaves it selected.
        if (tag.equals("all_Belarus")) {
            UserStorage.getInstance().getNewsFilter().get("LOCATIONS").clear();
            UserStorage.getInstance().getNewsFilter().get("LOCATIONS").add(tag);

        } else {
            if (UserStorage.getInstance()
                           .getNewsFilter()
                           .get("LOCATIONS")
                           .contains(tag)) {
                UserStorage.getInstance().getNewsFilter().get("LOCATIONS").remove(tag);
                // Removing the last specific location would leave the set empty, so "all_Belarus"
                // is put back; this keeps the set from ever being empty.
                if (UserStorage.getInstance()
                               .getNewsFilter()
                               .get("LOCATIONS")
                               .isEmpty()) {
                    UserStorage.getInstance()
                               .getNewsFilter()
                               .get("LOCATIONS")
                               .add("all_Belarus");
                }

            } else {
                // The "all" tag is dropped before a specific tag is added. Example: with 7
                // location matchers, selecting a 6th specific tag makes the size 6, which equals 7
                // - 1, so the set collapses back to "all_Belarus".
                UserStorage.getInstance().getNewsFilter().get("LOCATIONS").remove("all_Belarus");
                UserStorage.getInstance().getNewsFilter().get("LOCATIONS").add(tag);
                if (UserStorage.getInstance()
                               .getNewsFilter()
                               .get("LOCATIONS")
                               .size() == NewsFilterHelper.locations.length - 1) {
                    UserStorage.getInstance().getNewsFilter().get("LOCATIONS").clear();
                    UserStorage.getInstance().getNewsFilter().get("LOCATIONS").add("all_Belarus");
                }
            }
        }
        applyLocationLayout();
    };

    // "all_news" is exclusive; selecting every specific theme falls back to it
    private View.OnClickListener themesListener = view -> {
        String tag = (String) view.getTag();
        // Same rules as for locations: "all_news" replaces the set, unselecting the last theme
        // restores it, and selecting every other theme collapses the set to it.
        if (tag.equals("all_news")) {
            UserStorage.getInstance().getNewsFilter().get("THEMES").clear();
            UserStorage.getInstance().getNewsFilter().get("THEMES").add(tag);

        } else {
            if (UserStorage.getInstance()
                           .getNewsFilter()
                           .get("THEMES")
                           .contains(tag)) {
                UserStorage.getInstance().getNewsFilter().get("THEMES").remove(tag);
                if (UserStorage.getInstance()
                               .getNewsFilter()
                               .get("THEMES")
                               .isEmpty()) {
                    UserStorage.getInstance()
                               .getNewsFilter()
                               .get("THEMES")
                               .add("all_news");
                }

            } else {
                UserStorage.getInstance().getNewsFilter().get("THEMES").remove("all_news");
                UserStorage.getInstance().getNewsFilter().get("THEMES").add(tag);
                // The set holds only specific themes here, so a size of themesMatcher.length - 1
                // means every entry except one is selected.
                if (UserStorage.getInstance()
                               .getNewsFilter()
                               .get("THEMES")
                               .size() == NewsFilterHelper.themesMatcher.length - 1) {
                    UserStorage.getInstance().getNewsFilter().get("THEMES").clear();
                    UserStorage.getInstance().getNewsFilter().get("THEMES").add("all_news");
                }
            }
        }
        applyThemesLayout();
    };

    private void applyActionsLayout() {
        // Views are cleared first, so repeated calls from clicks or refresh do not append
        // duplicate tags.
        tagLayoutActions.removeAllViews();
        for (NewsFilterHelper.Matcher matcher : NewsFilterHelper.actions) {
            // The listener casts view.getTag() to String, so each view built by createView must
            // carry a String tag.
            tagLayoutActions.addView(matcher.createView(inflater, actionsListener, "ACTIONS"));
        }
    }

    private void applyLocationLayout() {
        tagLayoutLocations.removeAllViews();
        for (NewsFilterHelper.Matcher matcher : NewsFilterHelper.locations) {
            tagLayoutLocations.addView(matcher.createView(inflater, locationListener, "LOCATIONS"));
        }
    }

    private void applyThemesLayout() {
        tagLayoutThemes.removeAllViews();
        for (NewsFilterHelper.Matcher matcher : NewsFilterHelper.themesMatcher) {
            tagLayoutThemes.addView(matcher.createView(inflater, themesListener, "THEMES"));
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_filter_news;
    }
}
