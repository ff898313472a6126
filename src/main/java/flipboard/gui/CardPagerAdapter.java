/*
 * Feeds a ViewPager one spotlight card per ConfigSection in the list given at construction.
 * instantiateItem takes a card view from viewPool or inflates and styles a new one, binds the
 * section's text, image, click action and video badge to it, and adds it to the container.
 * destroyItem hands the view back to the pool and removes it. The SpotlightViewHolder stored as
 * the view's tag carries the cached child views between uses, and the page key is the view itself,
 * which is what isViewFromObject compares.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.util.DimensionUtils;
import util.ViewRecycler;

import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;

import java.util.List;

import kj.ImageLoader;

import app.R;

public class CardPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * Held as passed in; getCount and instantiateItem read it at call time.
     */
    private List<ConfigSection> sections;
    private LayoutInflater inflater;
    private ViewRecycler<Class> viewPool;

    public CardPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewPool = new ViewRecycler<>(1, sections.size());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Recycling under the holder class lets instantiateItem find this view again through
        // obtain with the same key.
        viewPool.recycle(SpotlightViewHolder.class, object);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewPool.obtain(SpotlightViewHolder.class, View.class);
        SpotlightViewHolder holder;
        // Null from the pool means a fresh inflation. Text sizes (unit 2 is
        // TypedValue.COMPLEX_UNIT_SP, so 16sp and 25sp), title margins, the serif typeface and the
        // full-size media view are set once here and stay on recycled views, so the else branch
        // only reads the holder back.
        if (view == null) {
            view = inflater.inflate(R.layout.spotlight_item, container, false);
            holder = new SpotlightViewHolder(view);
            holder.subtitleView.setTextSize(2, 16);
            holder.titleView.setTextSize(2, 25);
            int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.spotlight_title_margin);
            int topMargin = DimensionUtils.dpToPx(context, 8f);
            // The cast needs the title's parent to be a RelativeLayout; margins are the dimension
            // resource on both sides, 8dp on top and 0 below.
            ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
            lp.setMargins(horizontalMargin, topMargin, horizontalMargin, 0);
            holder.titleView.setLayoutParams(lp);
            holder.titleView.setTypeface(FlipboardManager.getInstance().getBoldSerifTypeface());
            holder.mediaView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.mediaView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setTag(holder);
        } else {
            holder = (SpotlightViewHolder) view.getTag();
        }

        final ConfigSection section = sections.get(position);
        holder.subtitleView.setText(section.subhead);
        holder.titleView.setText(section.getTitle());

        ConfigBrick brick = section.brick;
        // The meta row shows when the brick asks for either author or title; section.brick must be
        // non-null here.
        boolean meta = brick.showAuthor || brick.showTitle;
        holder.metaView.setVisibility(meta ? View.VISIBLE : View.GONE);
        ImageLoader.newRequestBuilder(context).load(section.brick.getImageURL()).crop().placeholder(R.drawable.spotlight_placeholder).into(holder.mediaView);

        // A new listener is set on every bind so a recycled view opens this position's section,
        // not the one it showed before.
        holder.mediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SectionLauncher.fromContentDrawerItem(section).openWithTitle(context, "spotlight", null, null);
            }
        });
        holder.mediaView.setTag(section);
        holder.videoIconView.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    /**
     * Caches the five child lookups of the spotlight layout so binding a recycled view needs no
     * findViewById calls.
     */
    static class SpotlightViewHolder {
        FLMediaView mediaView;
        FLStaticTextView titleView;
        FLStaticTextView subtitleView;
        View videoIconView;
        View metaView;

        public SpotlightViewHolder(View rootView) {
            mediaView = (FLMediaView) rootView.findViewById(R.id.spotlight_media);
            titleView = (FLStaticTextView) rootView.findViewById(R.id.spotlight_title);
            subtitleView = (FLStaticTextView) rootView.findViewById(R.id.spotlight_subtitle);
            videoIconView = rootView.findViewById(R.id.spotlight_video_icon);
            metaView = rootView.findViewById(R.id.spotlight_meta);
        }
    }
}
