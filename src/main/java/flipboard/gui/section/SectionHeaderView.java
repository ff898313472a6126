/*
 * A margin-aware view group that holds up to four tracked children: an optional toolbar, a top
 * title row, a bottom content view and a bottom separator. Callers install the title row or
 * content with one of the show or add methods. Each of them makes the separator visible, and the
 * separator is found only in onFinishInflate, so the view must be inflated from XML before they
 * are called. onMeasure either adds the four outer heights together or, once stackedLayout is set
 * by the section or profile header, takes the larger of the top group and the bottom group.
 * onLayout pins the toolbar and title to the top edge and stacks the content above the separator
 * at the bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import quaravan.QuaraVanView;

import com.flipboard.data.models.ValidSectionLink;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.util.MathUtils;
import app.util.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardSectionActions;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.service.AdManager2;
import flipboard.service.Section;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.List;

import app.topic.TopicHeaderView;

import kj.ImageLoader;
import app.feed.Navigator;

import followers.FollowersListView;

import app.R;

import kotlin.Unit;


import io.reactivex.rxjava3.functions.Consumer;

/**
 * A view that shows one of several headers (action row, section, ad, profile or topic) together with an optional toolbar.
 */
public class SectionHeaderView extends MarginViewGroup {
    private FLToolbar toolbar;
    /**
     * Inflated on the first showActionRow call and reused by later calls, which only rebind its
     * text, colors and listeners.
     */
    private View footerView;
    private View separatorView;
    /**
     * Top-aligned at the same y as the toolbar, so the two overlap rather than stack.
     */
    private View sectionTitleView;
    /**
     * Bottom-aligned directly above the separator, and replaced by whichever header method ran
     * last.
     */
    private View contentView;
    /**
     * Set by showSectionHeader and showProfileHeader, and never cleared here. When true, the
     * measured height is a maximum instead of a sum.
     */
    private boolean stackedLayout;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every show or add method calls setVisibility on this view, so it has to be found here,
        // before any of them run.
        separatorView = findViewById(R.id.header_separator);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        int x = getPaddingLeft();
        int w = right - left - getPaddingRight();

        // The toolbar and the title both start at the top padding, so they share a top edge.
        layoutTopAligned(toolbar, y, x, w, 1);
        layoutTopAligned(sectionTitleView, y, x, w, 1);

        // Layout moves up from the inner bottom edge. The separator is placed first and its height
        // is subtracted. For example, with an inner bottom of 200 and a 1px separator, the
        // separator covers 199 to 200 and the content ends at 199.
        y = bottom - top - getPaddingBottom();
        y -= layoutBottomAligned(separatorView, y, x, w, 1);
        layoutBottomAligned(contentView, y, x, w, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildSimple(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildSimple(sectionTitleView, widthMeasureSpec, heightMeasureSpec);
        measureChildSimple(contentView, widthMeasureSpec, heightMeasureSpec);
        measureChildSimple(separatorView, widthMeasureSpec, heightMeasureSpec);

        int height;
        // Stacked, the height is the tallest of the toolbar, the title, and content plus
        // separator. With toolbar 56, no title, content 120 and separator 1, that gives 121; the
        // unstacked sum would be 177.
        if (stackedLayout) {
            height = Math.max(
                    Math.max(getOuterHeight(toolbar), getOuterHeight(sectionTitleView)),
                    getOuterHeight(contentView) + getOuterHeight(separatorView)
            );
        } else {
            height =
                    getOuterHeight(toolbar) +
                            getOuterHeight(sectionTitleView) +
                            getOuterHeight(contentView) +
                            getOuterHeight(separatorView);
        }

        // The width is taken straight from the spec size, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setToolbar(FLToolbar toolbar) {
        // Any previous toolbar is removed first, so only one toolbar child is ever attached.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        addView(toolbar);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        // Used for children added without params, such as the plain TextView from
        // showSectionTitle.
        return new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT);
    }

    public void showActionRow(CharSequence actionPrompt, int textColor, OnClickListener buttonClickListener, OnClickListener linkClickListener) {
        separatorView.setVisibility(VISIBLE);
        // Inflated with attachToRoot false and then added by hand. The same view serves as both
        // footerView and sectionTitleView, so the action row is laid out at the top.
        if (footerView == null) {
            View newFooter = LayoutInflater.from(getContext()).inflate(R.layout.actionable_header, this, false);
            footerView = newFooter;
            sectionTitleView = newFooter;
            addView(newFooter);
        }
        TextView button = (TextView) footerView.findViewById(R.id.action_button);
        button.setOnClickListener(buttonClickListener);
        button.setTextColor(textColor);
        TextView message = (TextView) footerView.findViewById(R.id.action_message);
        message.setText(actionPrompt);
        message.setTextColor(textColor);
        // action button text is the same as the link color
        TextView linkView = (TextView) footerView.findViewById(R.id.action_link);
        // The link uses the same textColor as the button and the message.
        linkView.setOnClickListener(linkClickListener);
        linkView.setTextColor(textColor);
    }

    /**
     * Shows a plain title row (e.g. "magazine: article") in textColor. The toolbar's up button
     * gets upClickListener; a tap on the title runs onTitleClick. The row also serves as
     * sectionTitleView for measure and layout.
     */
    public void showSectionTitle(CharSequence title, int textColor, OnClickListener upClickListener, Function0<Unit> onTitleClick) {
        separatorView.setVisibility(VISIBLE);
        // A new TextView is created and added on every call.
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(textColor);
        titleView.setOnClickListener(v -> onTitleClick.invoke());
        // The up listener is attached only if a toolbar is already set, so setToolbar must come
        // before this call.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(upClickListener);
        }
        sectionTitleView = titleView;
        addView(titleView);
    }

    public void showSectionHeader(Section section) {
        // Fully qualified because its simple name is the same as this class's.
        app.groupjoin.SectionHeaderView headerView = new app.groupjoin.SectionHeaderView(getContext());
        headerView.bind(section);
        addView(headerView);
        separatorView.setVisibility(VISIBLE);
        contentView = headerView;
        // The group header uses the max-height measuring rule.
        stackedLayout = true;
    }

    public void addAdHeader(final Section section, FranchiseItemArgs franchiseArgs) {
        final Context context = getContext();

        // The item drives the label, icons and click tracking; title becomes the visible name;
        // remoteId, if present, enables the view-more link.
        final FeedItem item = franchiseArgs.item;
        String name = franchiseArgs.title;
        final String sectionId = franchiseArgs.remoteId;
        Note adReason = item.getReason();

        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.ads_header_view, this, false);
        ConstraintLayout layout = (ConstraintLayout) headerView.findViewById(R.id.ads_header_frame);

        FLTextView labelTextView = (FLTextView) layout.findViewById(R.id.ads_header_label);
        FLTextView nameTextView = (FLTextView) layout.findViewById(R.id.ads_header_name);
        FLTextView headingView = (FLTextView) layout.findViewById(R.id.ads_header_view_more);
        FLChameleonImageView removeThisAdView = (FLChameleonImageView) layout.findViewById(R.id.ads_header_remove);
        FLChameleonImageView headerImage = (FLChameleonImageView) layout.findViewById(R.id.ads_header_image);

        //setting name
        nameTextView.setText(name);

        //setting remove-this-ad icon
        final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        // The remove icon appears only when the item carries an opt-out link. Its click does
        // nothing when section is null, and the cast requires this view's context to be a
        // FlipboardActivity.
        if (optOutSectionLink != null) {
            removeThisAdView.setVisibility(VISIBLE);
            final String optOutTitle = name;
            removeThisAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (section != null) {
                        BoardSectionActions.showFranchiseOptOut((FlipboardActivity) getContext(), section, item, optOutSectionLink, optOutTitle);
                    }
                }
            });
        } else {
            removeThisAdView.setVisibility(GONE);
        }

        // When the render hints carry a header image, the image is shown and both view-more and
        // remove are hidden, overriding the opt-out visibility set above. With no render hints,
        // the image's visibility is left as the layout sets it.
        FeedItemRenderHints groupRenderHints = item.getGroupRenderHints();
        String labelText = null;
        if (groupRenderHints != null) {
            Image image = groupRenderHints.headerImage;
            if (image != null) {
                headerImage.setVisibility(VISIBLE);
                // For ads with a flint ad, the image loads in ad style. A logo tap with a known
                // author username first reports a "logo" click to the DFP template ad, if there is
                // one, and then opens that author's profile section.
                if (item.getFlintAd() != null) {
                    ImageLoader.with(context).adStyle().load(image).into(headerImage);
                    if (item.getAuthorUsername() != null) {
                        final FeedItem clickItem = item;
                        headerImage.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickItem.getDfpNativeCustomTemplateAd() != null) {
                                    clickItem.getDfpNativeCustomTemplateAd().performClick("logo");
                                }
                                SectionLauncher.forSectionWithUsage(
                                        Section.usernameRemoteId(clickItem.getAuthorUsername()),
                                        "profile",
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        clickItem.findAdditionalUsage()
                                ).open(context, "advertisement");
                            }
                        });
                    }
                } else {
                    ImageLoader.with(context).load(image).into(headerImage);
                    // Clears any logo listener, since this branch has no profile to open.
                    headerImage.setOnClickListener(null);
                }

                headingView.setVisibility(GONE);
                removeThisAdView.setVisibility(GONE);
            } else {
                headerImage.setVisibility(GONE);
            }
        }

        // For ads with a flint ad, the label is the reason text if present; otherwise it is the
        // presented-by text plus the advertiser name. For example, with no presentedBy and
        // advertiser "X" it becomes the default presented-by string, a space, and "X". Without a
        // flint ad, the render-hint subtitle is used.
        if (item.getFlintAd() != null) {
            if (adReason != null) {
                labelText = adReason.getText();
            } else if (item.getAdvertiserName() != null) {
                String presentedBy;
                if (item.getPresentedBy() != null) {
                    presentedBy = item.getPresentedBy();
                } else {
                    presentedBy = context.getResources().getString(R.string.presented_by_default_text);
                }
                labelText = presentedBy + " " + item.getAdvertiserName();
            }
            labelTextView.setAllCaps(false);
        } else if (groupRenderHints != null) {
            labelText = groupRenderHints.subtitle;
        }

        // With no label, the name's end (ConstraintSet.END, 7) is connected to the view-more start
        // (ConstraintSet.START, 6) and the name may wrap to two lines to use the freed space.
        if (MathUtils.isEmpty(labelText)) {
            labelTextView.setVisibility(GONE);
            // Constrain the end of the name to the start of the view-more label
            final ConstraintSet constraint = new ConstraintSet();
            constraint.clone(layout);
            constraint.connect(R.id.ads_header_name, 7, R.id.ads_header_view_more, 6);
            constraint.applyTo(layout);
            nameTextView.setMaxLines(2);
        } else {
            labelTextView.setVisibility(VISIBLE);
            labelTextView.setText(labelText);
        }
        // Without a remote id the view-more link is hidden. Otherwise the frame gets the dark
        // background, and a tap opens the franchise section and then logs the ad click.
        if (sectionId == null) {
            headingView.setVisibility(GONE);
        } else {
            layout.setBackgroundResource(R.drawable.dark_content_guide_background);
            final String clickSectionId = sectionId;
            final String clickSectionTitle = name;
            headingView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SectionLauncher.forSectionWithAd(
                            clickSectionId,
                            null,
                            clickSectionTitle,
                            null,
                            null,
                            item.getFlintAd(),
                            section
                    ).open(context, "franchise_more");
                    AdManager2.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });
        }
        addView(headerView);
        // stackedLayout is not set here, so an ad header is measured with the summed height.
        contentView = headerView;
    }

    public void showProfileHeader(final Section section) {
        View profileHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.profile_header, this, false);
        final ProfileHeaderView profileHeaderTextView = (ProfileHeaderView) profileHeaderView.findViewById(R.id.profile_header_text);
        final MetricBar profileHeaderMetricBar = (MetricBar) profileHeaderView.findViewById(R.id.profile_header_metrics_bar);

        // Maps a tapped metric type to a destination. Unknown types do nothing, and the package
        // and video lists open only when the section has a user id, which is appended to a list
        // section id.
        profileHeaderMetricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String type) {
                String userId = section.getUserId();
                switch (type) {
                    case "magazineCount":
                        Navigator.openSectionOptions(getContext(), section, "profile");
                        break;
                    case "favorite":
                        Navigator.openCuratorLikes(getContext(), userId, "profile");
                        break;
                    case "packageCount":
                        if (userId != null) {
                            SectionLauncher.forSectionId("flipboard/list%2Fpackage%2F" + userId).open(getContext(), "profile");
                        }
                        break;
                    case "videos":
                        if (userId != null) {
                            SectionLauncher.forSectionId("flipboard/list%2Fvideos%2F" + userId).open(getContext(), "profile");
                        }
                        break;
                }
                return null;
            }
        });
        // Add a placeholder value so the metrics bar knows how many metrics to
        // allocate space for. Once the sidebar groups arrive the placeholder
        // will be removed.
        profileHeaderMetricBar.addMetric(new Metric("placeholder", "", 0, ""));

        // Each emission is handled the same way. Groups with null or empty metrics are skipped.
        // For every other group the placeholder is removed, a "follower" metric goes to the
        // followers text instead of the bar, and at most four other metrics are added. For
        // example, with follower, articles, magazineCount, favorite, videos and packageCount, the
        // bar gets articles through videos and packageCount is dropped.
        section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups == null) {
                    return;
                }

                for (SidebarGroup group : sidebarGroups) {
                    if (group.metrics == null || group.metrics.isEmpty()) {
                        continue;
                    }

                    // Remove placeholder metric before adding metrics
                    profileHeaderMetricBar.removeMetric("placeholder");

                    // The limit of four applies per group, because the counter is reset for each
                    // group.
                    int maxMetricsToDisplay = 4;
                    List<Metric> metricsToDisplay = new ArrayList<>(group.metrics.size());
                    int metricsAdded = 0;
                    for (Metric metric : group.metrics) {
                        if ("follower".equals(metric.getType())) {
                            profileHeaderTextView.setFollowersCount(StringFormatter.format(
                                    getResources().getString(R.string.number_followers),
                                    metric.getValue()
                            ));
                        } else if (metricsAdded < maxMetricsToDisplay) {
                            metricsToDisplay.add(metric);
                            metricsAdded++;
                        }
                    }
                    // The predicate returns true only for the type "articles", which is then also
                    // the metric that gets selected.
                    profileHeaderMetricBar.addMetrics(metricsToDisplay, new Function1<String, Boolean>() {
                        @Override
                        public Boolean invoke(String s) {
                            return "articles".equals(s);
                        }
                    });
                    profileHeaderMetricBar.setSelectedMetric("articles");
                }
            }
        });

        // A tap on the follower count opens a bottom sheet listing the section owner's followers.
        profileHeaderTextView.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog dialog = new BottomSheetDialog(context);
                FollowersListView followersView = new FollowersListView(context, section.getUserId(), section.getAuthorName());
                dialog.setContentView(followersView.getContentView());
                dialog.show();
                return null;
            }
        });
        profileHeaderTextView.bindSection(section);
        addView(profileHeaderView);
        // The profile header uses the max-height measuring rule.
        stackedLayout = true;
        separatorView.setVisibility(VISIBLE);
        contentView = profileHeaderView;
    }

    public void showSectionPicker(Section titleSection,
                                  Section followedSection,
                                  String followedSectionId,
                                  List<ValidSectionLink> sectionlinks,
                                  QuaraVanView.ParcelableHolder holder,
                                  Function1<ValidSectionLink, Unit> callback) {
        // stackedLayout is not set, so the topic header is measured with the summed height.
        TopicHeaderView headerView = new TopicHeaderView(getContext());
        headerView.setItem(titleSection, followedSection, followedSectionId, sectionlinks, holder, callback);
        addView(headerView);
        separatorView.setVisibility(VISIBLE);
        contentView = headerView;
    }
}
