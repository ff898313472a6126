/*
 * Shows a pagebox card for a sidebar group and sends taps to the matching account or social flow.
 * setPagebox stores the group, reads its pagebox render hints and binds the hint type as this
 * view's String data. onDataBound fills the title, subtitle, action label, background image and
 * icon from that data. bind only records the parent section's remote id for the tap usage event.
 * onClick logs that event, then switches on the same type string to start an activity, so
 * setPagebox has to run before either path reads the group or hints.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.feed.AdLauncher;
import app.feed.FlipboardLauncher;
import kj.ImageLoader;
import app.R;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.BriefingAction;
import flipboard.activities.UpdateAccountActivity;
import flipboard.gui.BindableFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

public class PageboxItemView extends BindableFrameLayout<String>
        implements PageboxItem {

    /**
     * Parent section's remote id from bind; it stays null, and is sent as null in the tap event,
     * if no parent section was ever given.
     */
    private String sectionId;
    private SidebarGroup sidebarGroup;
    private SidebarGroup.RenderHints renderHints;

    public PageboxItemView(Context context) {
        super(context);
    }

    /**
     * Reads renderHints and sidebarGroup, so setPagebox must have stored them first.
     */
    private void trackPageboxTap() {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section).
                set(UsageEvent.CommonEventData.section_id, sectionId).
                set(UsageEvent.CommonEventData.display_style, renderHints.type).
                set(UsageEvent.CommonEventData.type, sidebarGroup.usageType).
                set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex).
                submit();
    }

    @Override
    protected void onDataBound() {
        // Stays 0 for any type string outside the four cases. The action button then gets empty
        // text instead of keeping an earlier label.
        int actionButtonTitle = 0;
        switch (data) {
            case "pageboxCompleteProfile":
                actionButtonTitle = R.string.pagebox_complete_profile_action;
                break;
            case "pageboxAddService":
                actionButtonTitle = R.string.pagebox_add_service_action;
                break;
            case "pageboxFindFriends":
                actionButtonTitle = R.string.pagebox_find_friends_action;
                break;
            case "pageboxCreateAccount":
                actionButtonTitle = R.string.pagebox_create_account_action;
                break;
        }
        titleView.setText(sidebarGroup.title);
        subtitleView.setText(sidebarGroup.description);
        // For example, "pageboxFindFriends" gives the find-friends action string, and an unknown
        // type gives "".
        actionButton.setText(actionButtonTitle != 0 ? getResources().getText(actionButtonTitle) : "");
        ImageLoader.newRequestBuilder(getContext())
                .load(renderHints.backgroundImage)
                .into(mediaView);
        iconView.setImageResource(R.drawable.pagebox_icon);
    }

    @Override
    public boolean setPosition(int position) {
        return false;
    }

    @Override
    public void bind(Section section, Section parentSection, FeedItem item) {
        // A null parent section leaves any earlier sectionId in place.
        if (parentSection != null) {
            sectionId = parentSection.getRemoteId();
        }
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Null data means no type has been bound yet, so the tap is ignored and not logged. An
        // unrecognised type is still logged but opens nothing.
        if (data != null) {
            trackPageboxTap();
            switch (data) {
                case "pageboxCompleteProfile":
                    Intent intent = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(intent);
                    break;
                case "pageboxAddService": {
                    String title = getResources().getString(R.string.add_service_title);
                    // "pagebox" is passed as the source argument here, as in the other branches.
                    intent = GenericFragmentActivity.createIntent(getContext(), title,
                            2, "pagebox");
                    getContext().startActivity(intent);
                    break;
                }
                case "pageboxFindFriends": {
                    AdLauncher.openFindFriends(getContext(), FlipboardManager.getInstance().getCurrentUser().uid, "pagebox");
                    break;
                }
                case "pageboxCreateAccount":
                    // In Boxer mode the tap hands off to the Flipboard app instead of the in-app
                    // account login.
                    if (FlipboardManager.getInstance().isBoxer()) {
                        FlipboardLauncher.openFlipboard(getContext(), "pagebox", "briefing_plus_pagebox_create_account_edu");
                    } else {
                        AccountLoginActivity.start(getContext(), false, false, "pagebox", new BriefingAction(null));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the media image and the action button respond to taps; both go to onClick.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        this.sidebarGroup = sidebarGroup;
        // The hints are kept for onDataBound and the tap event. Their type string becomes the
        // bound data that both switches key on.
        renderHints = this.sidebarGroup.getPageboxHints();
        bind(renderHints.type);
    }
}
