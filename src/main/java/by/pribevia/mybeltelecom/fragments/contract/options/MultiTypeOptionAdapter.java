/*
 * Binds a two-level expandable list of contract options. Each OptionContract is a group row, and
 * each of its OptionsItem entries becomes either a header row or an option row showing a price, a
 * connection date, sub-info text and an on/off switch. Switch flips arrive at onCheckedChanged. It
 * refuses to turn an option on while the application has an active forced block, and otherwise
 * reports ENABLED_TARGET or DISABLED_TARGET to the click listener. Options whose extra action is
 * SMS verification or a CCTV password open their own fragment in place of the list. setNewItems
 * swaps the groups while keeping their expanded state, and with exactly two groups it decides
 * whether the second group's empty message may show.
 */
package by.pribevia.mybeltelecom.fragments.contract.options;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.util.SparseBooleanArray;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.OnClickToShowInfoDialog;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.fragments.FragmentUtils;
import by.pribevia.mybeltelecom.fragments.contract.block.BlockFragment;
import by.pribevia.mybeltelecom.fragments.contract.cctv.CctvTariffFragment;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.BlockingHistory;
import by.pribevia.mybeltelecom.rest.models.DelayedData;
import by.pribevia.mybeltelecom.rest.models.OptionsItem;
import by.pribevia.mybeltelecom.rest.models.Pivot;
import by.pribevia.mybeltelecom.ui.LocalizedTextView;

import com.thoughtbot.expandablerecyclerview.MultiTypeExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * The adapter is also the switch listener. Binding attaches it only to switches of changeable
 * options, and onCheckedChanged reads the OptionsItem back from the switch tag.
 */
public class MultiTypeOptionAdapter extends MultiTypeExpandableRecyclerViewAdapter<MultiTypeOptionAdapter.TypeOptionViewHolder, ChildViewHolder>
        implements CompoundButton.OnCheckedChangeListener {


    /**
     * Target codes passed as the third argument of RVClickListener.onCellClick. DISABLED_TARGET
     * and ENABLED_TARGET come from switch flips, and DELAYED_TARGET comes from a tap on the delay
     * action view.
     */
    public static final int DISABLED_TARGET = 0;
    public static final int ENABLED_TARGET = 1;
    public static final int SHOW_TARGET = 2;
    public static final int DELAYED_TARGET = 3;
    /**
     * Child view types returned by getChildViewType. isChild accepts only these two values, and
     * onCreateChildViewHolder throws for any other.
     */
    public static final int HEADER_VIEW_TYPE = 333;
    public static final int OPTION_VIEW_TYPE = 666;

    /**
     * Blocking history type, compared case-insensitively in onCheckedChanged. An active block of
     * this type stops any option from being switched on.
     */
    public static final String FORCED = "forced";

    private RVClickListener<OptionsItem> optionsItemRVClickListener;
    /**
     * Each bound item is stamped with this application's id. Its blocking histories gate enabling,
     * and it is handed to the SMS and CCTV fragments.
     */
    public final Application application;
    private OnClickToShowInfoDialog onClickToShowInfoDialog;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Request passed unchanged to the SMS and CCTV fragments. It stays null until setCall is
     * invoked.
     */
    private Call<ResponseBody> call;

    /**
     * Told which option was tapped just before the SMS fragment opens.
     */
    private SetCallForSmsCallback callForSmsCallback;
    private ReloadOptionsCallback reloadAction;


    /**
     * The groups go to the library base class. The other arguments are kept for binding and click
     * handling, and context supplies the pretext string used in price lines.
     */
    public MultiTypeOptionAdapter(ArrayList<OptionContract> optionContracts,
                                  RVClickListener<OptionsItem> optionsItemRVClickListener, Application application,
                                  OnClickToShowInfoDialog onClickToShowInfoDialog, FragmentManager fragmentManager,
                                  SetCallForSmsCallback callForSmsCallback, ReloadOptionsCallback reloadAction, Context context) {
        super(optionContracts);
        this.optionsItemRVClickListener = optionsItemRVClickListener;
        this.application = application;
        this.onClickToShowInfoDialog = onClickToShowInfoDialog;
        this.fragmentManager = fragmentManager;
        this.callForSmsCallback = callForSmsCallback;
        this.reloadAction = reloadAction;
        this.context = context;
    }

    /**
     * Milliseconds after setVisibilityProgress at which the group spinner is hidden and its arrow
     * restored, whatever the data state is by then.
     */
    public static final long timeWaiting = 8000;
    public boolean isNotLoaded = false;
    /**
     * Set by setNewItems when there are exactly two groups and the second has no items.
     * showEmptyOptions needs it true to show the empty message.
     */
    private boolean isShowEmpty = false;

    public void setNewItems(List<OptionContract> newOptions) {
        // The group list is cleared and refilled in place. The raw List cast lets OptionContract
        // items be added despite its wildcard type.
        getGroups().clear();
        ((List) getGroups()).addAll(newOptions);

        // Expanded state is rebuilt for the new group count. Key i keeps its old flag while i is
        // below the number of saved entries, and every further index starts collapsed. For
        // example, two saved entries and three new groups give indexes 0 and 1 their old flags and
        // index 2 false.
        SparseBooleanArray expanded = expandableList.expandedGroupIndexes.clone();
        expandableList.expandedGroupIndexes = new SparseBooleanArray();
        for (int i = 0; i < getGroups().size(); i++) {
            if (i < expanded.size()) {
                expandableList.expandedGroupIndexes.put(i, expanded.get(i));
            } else {
                expandableList.expandedGroupIndexes.put(i, false);
            }
        }

        // With exactly two groups, the empty message depends on whether the second group has
        // items. Any other count resets isNotLoaded and clears the empty flag.
        ArrayList<? extends ExpandableGroup> list = (ArrayList) expandableList.groups;
        if (list.size() == 2) {
            isShowEmpty = ((OptionContract) list.get(1)).getItems().isEmpty();
        } else {
            isNotLoaded = false;
            isShowEmpty = false;
        }

        // Full refresh, since the groups, their expansion and the empty flag may all have changed.
        notifyDataSetChanged();
    }

    /**
     * Every group row uses the same layout, whatever the view type.
     */
    @Override
    public TypeOptionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_type, parent, false);
        return new TypeOptionViewHolder(view);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case OPTION_VIEW_TYPE:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option, parent, false);
                return new OptionViewHolder(view1);
            case HEADER_VIEW_TYPE:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_header, parent, false);
                return new HeaderViewHolder(view2);
            default:
                throw new IllegalArgumentException("Invalid viewType");
        }
    }

    /**
     * Binds one child row. Before either row type is filled, the item is given the application's
     * id. Any exception during binding is printed, and the row is left as far as binding got.
     */
    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        try {
            // The flat position gives the row type, which getChildViewType derives from the item's
            // isHeader flag.
            final int viewType = getItemViewType(flatPosition);
            final OptionsItem optionsItem = ((OptionContract) group).getItems().get(childIndex);
            optionsItem.setAppId(application.getId());
            switch (viewType) {
                case OPTION_VIEW_TYPE:
                    OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
                    // A tap on sub-info flips whether an option with extra data shows its values
                    // or the prompt text, then redraws every row. Nothing happens without a click
                    // listener.
                    optionViewHolder.subInfo.setOnClickListener(view -> {
                        if (optionsItemRVClickListener == null) return;
                        if (optionViewHolder.subInfo.getVisibility() == View.VISIBLE) {
                            if (optionsItem.isShowExtraData()) {
                                optionsItem.setShowExtraData(false);
                            } else {
                                optionsItem.setShowExtraData(true);
                            }
                        }
                        notifyDataSetChanged();
                    });
                    // The holder goes under a keyed tag and the item under the default tag, so
                    // both can be read back from the cell view.
                    optionViewHolder.cell.setTag(R.integer.key_tag, holder);

                    optionViewHolder.cell.setTag(optionsItem);
                    String title = optionsItem.getTitle();
                    String info = optionsItem.getDescription();
                    final Pivot pivot = optionsItem.getPivot();

                    optionViewHolder.title.setText(title);

                    // Cost is shown only when the period is non-empty and the price is non-null
                    // and not "0". With price "5", the line reads as a bold 5, the localized rub
                    // label, then the pretext_in string and the localized period. An empty
                    // localized period drops that postfix.
                    if (optionsItem.getPeriod() != null && !optionsItem.getPeriod().isEmpty() && optionsItem.getPrice() != null && !optionsItem.getPrice().equals("0")) {
                        String period = optionsItem.getPeriod();
                        String rub = optionsItem.getPrice() != null ? optionsItem.getPrice() : pivot.getPivotData().getPrice();
                        String childLabelPeriod = AppKt.getLocalData()
                                .getStringForLayoutByKey(period);
                        String postfix = "";
                        if (!childLabelPeriod.isEmpty()) {
                            postfix = " " + context.getString(R.string.pretext_in) + " " + childLabelPeriod;
                        }
                        String optionsInfo = "<b>" + rub + "</b>" + " " + AppKt.getLocalData()
                                .getStringForLayoutByKey("rub") + postfix;
                        optionViewHolder.itemCost.setText(Html.fromHtml(optionsInfo));
                        optionViewHolder.itemCost.setVisibility(View.VISIBLE);
                    } else {
                        optionViewHolder.itemCost.setVisibility(View.GONE);
                    }

                    // The connection date appears only when the pivot carries a start date.
                    if (pivot != null && pivot.getStartAt() != null) {
                        String date = AppKt.getLocalData().getStringForLayoutByKey("mobile.connected_from") + " "
                                + pivot.getStartAt();
                        optionViewHolder.itemDate.setText(date);
                        optionViewHolder.itemDate.setVisibility(View.VISIBLE);
                    } else {
                        optionViewHolder.itemDate.setVisibility(View.GONE);
                    }

                    // Sub-info comes from the first case that matches: delayed data, pivot extra
                    // values, description text, a removal date, then an end date for an enabled
                    // option. If none matches, sub-info and the icon are hidden.
                    final DelayedData delayedData = optionsItem.getDelayedData();

                    if (delayedData != null) {
                        // Shows the delayed start date and hides the icon. A failure while reading
                        // it is swallowed, and the rest of the bind continues.
                        try {
                            String date = optionsItem.getDelayedData().getStartAt();
                            optionViewHolder.subInfo.setText(date);
                            optionViewHolder.subInfo.setVisibility(View.VISIBLE);
                            optionViewHolder.imgOpt.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.getMessage();
                        }

                    } else if (pivot != null && pivot.getExtra() != null && pivot.getExtra().size() != 0) {

                        // options with any other action type are not bound further
                        if (optionsItem.getExtra() != null
                                && optionsItem.getExtra().getAction() != null
                                && optionsItem.getExtra().getAction().getType() != null
                                && !optionsItem.getExtra().getAction().getType().equals("external_wot_authorization_token")
                                && !optionsItem.getExtra().getAction().getType().equals("cctv_set_password")
                                && !optionsItem.getExtra().getAction().getType().equals("sms_phone_verification")) {
                            return;
                        }
                        // The first extra value is a localization key for the label, and an empty
                        // translation falls back to the s_ip key. A second value, if present, is
                        // appended after " : ", so label L and value V give "L : V".
                        String extraTitle = pivot.getExtra().get(0);
                        String ipTitle = AppKt.getLocalData()
                                .getStringForLayoutByKey(extraTitle);
                        if (ipTitle.isEmpty()) {
                            ipTitle = AppKt.getLocalData()
                                    .getStringForLayoutByKey("s_ip");
                        }

                        String ip = pivot.getExtra().size() > 1 ? ipTitle + " : "
                                + pivot.getExtra().get(1) : ipTitle;
                        // Until the user taps sub-info to reveal them, the values are replaced by
                        // a prompt text.
                        if (!optionsItem.isShowExtraData()) {
                            ip = AppKt.getLocalData()
                                    .getStringForLayoutByKey("ios.show_extra_for_options");
                        }

                        String changeAvailableTitle = AppKt.getLocalData()
                                .getStringForLayoutByKey("change_available_from");

                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(ip);

                        // The literal text "null", in any case, counts as no removal date. When a
                        // date is present, a new line with the change-available label and the date
                        // follows, and the time icon is shown.
                        if (pivot.getPivotData() != null && pivot.getPivotData().getCanRemoveDate() != null && !pivot.getPivotData().getCanRemoveDate().equalsIgnoreCase("null")) {
                            stringBuilder.append("\n");
                            stringBuilder.append(changeAvailableTitle);
                            stringBuilder.append(" ");
                            stringBuilder.append(pivot.getPivotData().getCanRemoveDate());
                            optionViewHolder.imgOpt.setImageResource(R.drawable.ic_opt_time);
                            optionViewHolder.imgOpt.setVisibility(View.VISIBLE);
                        }

                        optionViewHolder.subInfo.setVisibility(View.VISIBLE);
                        optionViewHolder.subInfo.setText(stringBuilder);
                        optionViewHolder.switchView.setAlpha(0.4F);

                    } else if (!TextUtils.isEmpty(info)) {
                        optionViewHolder.imgOpt.setVisibility(View.GONE);
                        optionViewHolder.subInfo.setVisibility(View.VISIBLE);
                        optionViewHolder.subInfo.setText(info);

                        // The line count is known only after layout, so the check is posted to the
                        // view. With three or more lines, a sub-info tap opens a dialog with the
                        // title and full text, replacing the toggle set above. The cell's own
                        // click is then cleared and the SMS or CCTV click is wired again. With
                        // fewer lines, sub-info has no click handler.
                        optionViewHolder.subInfo.post(() -> {
                            Layout layout = optionViewHolder.subInfo.getLayout();

                            if (layout != null) {
                                int lines = layout.getLineCount();
                                if (lines >= 3) {
                                    optionViewHolder.subInfo.setOnClickListener(view -> {
                                        if (optionsItemRVClickListener == null) return;
                                        if (optionViewHolder.subInfo.getLineCount() > 1) {
                                            onClickToShowInfoDialog.showDialog(optionViewHolder.title.getText()
                                                    .toString(), optionViewHolder.subInfo.getText().toString());
                                        }
                                    });
                                    optionViewHolder.cell.setOnClickListener(null);
                                    handleClickSmsOrCctv(optionsItem, optionViewHolder);
                                } else {
                                    optionViewHolder.subInfo.setOnClickListener(null);
                                }
                            }

                        });

                    } else if (pivot != null && pivot.getPivotData() != null && pivot.getPivotData().getCanRemoveDate() != null
                            && !pivot.getPivotData().getCanRemoveDate().equalsIgnoreCase("null")) {

                        // Reached only for items without delayed data, extra values or a
                        // description. It shows the change-available date with the time icon and
                        // dims the switch.
                        String changeAvailableTitle = AppKt.getLocalData()
                                .getStringForLayoutByKey("change_available_from");
                        optionViewHolder.imgOpt.setImageResource(R.drawable.ic_opt_time);
                        optionViewHolder.imgOpt.setVisibility(View.VISIBLE);
                        optionViewHolder.subInfo.setVisibility(View.VISIBLE);
                        optionViewHolder.subInfo.setText(changeAvailableTitle + " " + pivot.getPivotData().getCanRemoveDate());
                        optionViewHolder.switchView.setAlpha(0.4F);

                    } else if (pivot != null && pivot.getEndAt() != null && optionsItem.isEndLessAbsolute() && optionsItem.isOptionEnabled()) {

                        // Only enabled options with a pivot end date and isEndLessAbsolute set get
                        // an active-till line with the option icon.
                        String activeAvailableTitle = AppKt.getLocalData()
                                .getStringForLayoutByKey("active_till");
                        optionViewHolder.imgOpt.setImageResource(R.drawable.ic_opt);
                        optionViewHolder.imgOpt.setVisibility(View.VISIBLE);
                        optionViewHolder.subInfo.setText(activeAvailableTitle + " " + pivot.getEndAt());
                        optionViewHolder.subInfo.setVisibility(View.VISIBLE);
                        optionViewHolder.switchView.setAlpha(0.4F);

                    } else {
                        optionViewHolder.subInfo.setVisibility(View.GONE);
                        optionViewHolder.imgOpt.setVisibility(View.GONE);
                    }

                    // Delayed options swap the switch for the delay view. A tap on it reports the
                    // item with DELAYED_TARGET.
                    if (optionsItem.getDelayedData() != null) {
                        optionViewHolder.delayActionView.setVisibility(View.VISIBLE);
                        optionViewHolder.switchView.setVisibility(View.GONE);
                        optionViewHolder.delayActionView.setOnClickListener(v -> {
                            if (optionsItemRVClickListener == null) return;
                            optionsItemRVClickListener.onCellClick(optionsItem, optionViewHolder.delayActionView, DELAYED_TARGET);
                        });
                        optionViewHolder.delayActionView.setTag(optionsItem);
                    } else {
                        boolean enabled = optionsItem.isOptionEnabled();

                        // An option in progress also shows the delay view instead of the switch,
                        // but no click is set on it here.
                        if (optionsItem.isInProgress()) {
                            optionViewHolder.delayActionView.setVisibility(View.VISIBLE);
                            optionViewHolder.switchView.setVisibility(View.GONE);
                        } else {
                            optionViewHolder.delayActionView.setVisibility(View.GONE);
                            optionViewHolder.switchView.setVisibility(View.VISIBLE);
                            // The listener is removed before setChecked. Otherwise, restoring a
                            // recycled switch to this item's state would fire onCheckedChanged and
                            // report a toggle the user never made.
                            optionViewHolder.switchView.setOnCheckedChangeListener(null);
                            optionViewHolder.switchView.setChecked(enabled);
                            optionViewHolder.switchView.setEnabled(!optionsItem.isInProgress());
                            optionViewHolder.switchView.setTag(optionsItem);

                            // Unchangeable options get a dimmed, disabled switch with no listener.
                            boolean changeable = optionsItem.isChangeable();
                            if (changeable) {
                                optionViewHolder.switchView.setAlpha(1);
                            } else {
                                optionViewHolder.switchView.setAlpha(0.4F);
                            }
                            optionViewHolder.switchView.setEnabled(changeable);
                            optionViewHolder.switchView.setOnCheckedChangeListener(changeable ? this : null);
                        }
                        // Even a changeable switch is disabled when it cannot leave its current
                        // state: an enabled option that is not removable, or a disabled one that
                        // is not addable. For example, an enabled option with isRemovable false
                        // stays checked and locked.
                        if (enabled && !optionsItem.isRemovable()
                                || !enabled && !optionsItem.isAddable()) {
                            optionViewHolder.switchView.setEnabled(false);
                        }
                    }

                    // Runs after the switch setup, so SMS or CCTV options can hide sub-info and,
                    // for CCTV, replace the switch with the arrow view.
                    handleClickSmsOrCctv(optionsItem, optionViewHolder);

                    break;
                case HEADER_VIEW_TYPE:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    // The header title is a localization key. An empty result, or the text "NULL"
                    // in any case, hides the header view.
                    String headerTitle = AppKt.getLocalData()
                            .getStringForLayoutByKey(optionsItem.getTitle());
                    if (!TextUtils.isEmpty(headerTitle) && !"NULL".equalsIgnoreCase(headerTitle)) {
                        headerViewHolder.setHeader(headerTitle);
                    } else {
                        headerViewHolder.setGone();
                    }
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the group at flat position 1 gets the progress state and, 5000 ms later, a check of
     * whether to show the empty message.
     */
    @Override
    public void onBindGroupViewHolder(TypeOptionViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.setOptionTypeTitle(group);
        if (flatPosition == 1) {

            holder.setVisibilityProgress();
            new Handler().postDelayed(holder::showEmptyOptions, 5000);

        }
    }

    /**
     * The item's isHeader flag alone picks the child row type.
     */
    @Override
    public int getChildViewType(int position, ExpandableGroup group, int childPosition) {
        if (((OptionContract) group).getItems().get(childPosition).isHeader()) {
            return HEADER_VIEW_TYPE;
        } else {
            return OPTION_VIEW_TYPE;
        }
    }

    /**
     * Does nothing unless the item has an extra action type. The SMS case matches by action type
     * or by either of two option names; it hides sub-info, and a cell tap first tells
     * callForSmsCallback, then replaces the container with SmsOptionFragment. The CCTV case shows
     * the delay view as a padded arrow and hides the switch and sub-info, and a cell tap opens
     * CctvTariffFragment. In both cases a tap does nothing without a click listener, and
     * exceptions are printed and ignored.
     */
    private void handleClickSmsOrCctv(final OptionsItem optionsItem, final OptionViewHolder optionViewHolder) {

        try {
            if (optionsItem.getExtra() != null
                    && optionsItem.getExtra().getAction() != null
                    && optionsItem.getExtra().getAction().getType() != null) {


                if (optionsItem.getExtra().getAction().getType().equals("sms_phone_verification")
                        || optionsItem.getName().equals("SMS оповещение")
                        || optionsItem.getName().equals("SMS-оповещение")
                ) {
                    optionViewHolder.subInfo.setVisibility(View.GONE);
                    optionViewHolder.cell.setOnClickListener(v -> {
                        if (optionsItemRVClickListener == null) return;
                        callForSmsCallback.setCallForSms(optionsItem);
                        FragmentUtils.replaceFragment(by.pribevia.my.R.id.container,
                                SmsOptionFragment.Companion.newInstance(optionsItem, call, application),
                                fragmentManager, true);
                    });
                } else if (optionsItem.getExtra().getAction().getType().equals("cctv_set_password")) {

                    optionViewHolder.delayActionView.setVisibility(View.VISIBLE);
                    optionViewHolder.delayActionView.setPadding(8, 0, 8, 0);
                    optionViewHolder.switchView.setVisibility(View.GONE);
                    optionViewHolder.subInfo.setVisibility(View.GONE);
                    ((ImageView) optionViewHolder.delayActionView).setImageResource(R.drawable.arrow);

                    optionViewHolder.cell.setOnClickListener(v -> {
                        if (optionsItemRVClickListener == null) return;
                        FragmentUtils.replaceFragment(by.pribevia.my.R.id.container,
                                CctvTariffFragment.Companion.newInstance(optionsItem, call, application), fragmentManager, true);
                    });
                }



            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the switch is shown on screen. Switching an option on is undone when any
     * blocking history is both in the active state and of the forced type. Otherwise the listener
     * receives the item with ENABLED_TARGET or DISABLED_TARGET.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.isShown()) {
            switch (buttonView.getId()) {
                case R.id.switchView:
                    OptionsItem optionsItem = (OptionsItem) buttonView.getTag();

                    //need to check the state of option wot block
                    if (application != null && isChecked && application.getBlockingHistories() != null
                            && !application.getBlockingHistories().isEmpty()) {

                        for (BlockingHistory blockingHistory : application.getBlockingHistories()) {

                            // check the block the current app is active and FORCED type
                            if (blockingHistory.getState().equalsIgnoreCase(BlockFragment.Companion.getACTIVE())
                                    && blockingHistory.getType().equalsIgnoreCase(FORCED)) {

                                // if locked and try to activate another on top of it
                                // hold back from switching.
                                buttonView.setOnCheckedChangeListener(null);
                                // With the listener detached around this reset, setChecked(false)
                                // does not call back into this method.
                                buttonView.setChecked(false);
                                buttonView.setOnCheckedChangeListener(this);
                                return;
                            }
                        }
                    }

                    // Without a click listener, the switch keeps its new position but nothing is
                    // reported.
                    if (optionsItemRVClickListener == null) return;
                    optionsItemRVClickListener.onCellClick(optionsItem, buttonView, isChecked ? ENABLED_TARGET : DISABLED_TARGET);
                    break;
            }
        }
    }

    /**
     * Group row with title, arrow, spinner and empty-state views. It reads the adapter's groups
     * and isShowEmpty, so it depends on being an inner class of this adapter.
     */
    public class TypeOptionViewHolder extends GroupViewHolder {
        private TextView option_title, txt_info_empty, txt_reload_option;
        private ProgressBar progress_option;
        private ImageView img_arrow_options, img_empty;
        boolean needVisible = false;

        public TypeOptionViewHolder(View itemView) {
            super(itemView);
            option_title = itemView.findViewById(R.id.option_title);
            txt_reload_option = itemView.findViewById(R.id.txt_reload_option);
            txt_info_empty = itemView.findViewById(R.id.txt_info_empty);
            img_arrow_options = itemView.findViewById(R.id.img_arrow_options);
            img_empty = itemView.findViewById(R.id.img_empty);
            progress_option = itemView.findViewById(R.id.progress_option);
        }

        /**
         * The title is set only for OptionContract groups.
         */
        public void setOptionTypeTitle(ExpandableGroup optionType) {
            if (optionType instanceof OptionContract) {
                option_title.setText(optionType.getTitle());
            }
        }

        /**
         * The empty image and text appear only when setNewItems flagged the empty state and the
         * second group still has no items when this runs.
         */
        public void showEmptyOptions() {
            boolean isOptionsEmpty = isOptionsEmpty();

            if (isShowEmpty && isOptionsEmpty) {
                img_empty.setVisibility(View.VISIBLE);
                txt_info_empty.setVisibility(View.VISIBLE);
            } else {
                img_empty.setVisibility(View.GONE);
                txt_info_empty.setVisibility(View.GONE);
            }

        }

        /**
         * Expects a second group to exist; with fewer groups, the index lookup throws.
         */
        public boolean isOptionsEmpty() {
            ArrayList<? extends ExpandableGroup> groups = (ArrayList) expandableList.groups;
            return ((OptionContract) groups.get(1)).getItems().isEmpty();
        }

        /**
         * With exactly two groups, an empty second group dims the title, spinner and arrow and
         * shows the spinner in place of the arrow, while a filled one shows the arrow at full
         * opacity. Either way, after timeWaiting the spinner is hidden and the arrow shown, but
         * the dimming stays. Any other group count changes nothing, and exceptions are printed.
         */
        public void setVisibilityProgress() {

            try {
                ArrayList<? extends ExpandableGroup> groups = (ArrayList) expandableList.groups;
                if (groups.size() == 2) {
                    needVisible = ((OptionContract) groups.get(1)).getItems().isEmpty();
                    option_title.setAlpha(needVisible ? 0.4F : 1.0F);
                    progress_option.setAlpha(needVisible ? 0.4F : 1.0F);
                    img_arrow_options.setAlpha(needVisible ? 0.4F : 1.0F);
                    progress_option.setVisibility(needVisible ? View.VISIBLE : View.GONE);
                    img_arrow_options.setVisibility(needVisible ? View.GONE : View.VISIBLE);

                    new Handler().postDelayed(() -> {
                        progress_option.setVisibility(View.GONE);
                        img_arrow_options.setVisibility(View.VISIBLE);
                    }, timeWaiting);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Both expansion hooks only animate the arrow.
         */
        @Override
        public void expand() {
            animateExpand();
        }

        @Override
        public void collapse() {
            animateCollapse();
        }

        private void animateExpand() {
            // Rotates the arrow 180 degrees about its centre over 300 ms. fillAfter keeps it
            // turned once the animation ends, and animateCollapse turns it back from 180 to 0.
            RotateAnimation rotate =
                    new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            img_arrow_options.setAnimation(rotate);
        }

        private void animateCollapse() {
            RotateAnimation rotate =
                    new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            img_arrow_options.setAnimation(rotate);
        }
    }

    /**
     * Views of one option row. The adapter's bind code reads these fields directly.
     */
    public class OptionViewHolder extends ChildViewHolder {
        private TextView title, subInfo, itemCost, itemDate;
        private View cell, delayActionView;
        private SwitchCompat switchView;
        private ImageView imgOpt;

        public OptionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subInfo = itemView.findViewById(R.id.subInfo);
            itemCost = itemView.findViewById(R.id.item_cost);
            itemDate = itemView.findViewById(R.id.item_date);
            cell = itemView.findViewById(R.id.cell);
            delayActionView = itemView.findViewById(R.id.delayActionView);
            switchView = itemView.findViewById(R.id.switchView);
            imgOpt = itemView.findViewById(R.id.imgOpt);
        }
    }

    /**
     * Header row holding a single localized text view.
     */
    public class HeaderViewHolder extends ChildViewHolder {
        private LocalizedTextView header;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.headerLocalizedTextView);
        }

        public void setHeader(final String headerString) {
            header.setText(headerString);
        }

        public void setGone() {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Group rows are recognised by view type 2, and children by the two child constants.
     */
    @Override
    public boolean isGroup(int viewType) {
        return viewType == 2;
    }

    @Override
    public boolean isChild(int viewType) {
        return viewType == HEADER_VIEW_TYPE || viewType == OPTION_VIEW_TYPE;
    }

    /**
     * The lambdas read this field when a cell is tapped, not when it is bound, so a call set later
     * still reaches fragments opened afterwards.
     */
    public void setCall(Call<ResponseBody> call) {
        this.call = call;
    }

    /**
     * Implemented by the host to learn which option the SMS screen is being opened for.
     */
    public interface SetCallForSmsCallback {
        void setCallForSms(OptionsItem optionsItem);
    }

    public interface ReloadOptionsCallback {
        void reloadAction();
    }
}
