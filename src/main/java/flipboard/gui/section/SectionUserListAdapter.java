/*
 * Supplies RecyclerView rows for the users held by a FindFriendsFragment2: one row per section
 * link in its items, plus a trailing footer row while it reports more to load. The fragment's
 * items and hasMore fields are read directly on every call, so the fragment must notify the
 * adapter after changing them. Each user row shows the name, verified mark, description, avatar
 * and a follow button, and opens that user's section when tapped.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DimensionUtils;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;

import kj.ImageLoader;

import app.R;

/**
 * SectionUserListAdapter provide a view for each person (user). As well as a view to show that we are loading the next page.
 */
class SectionUserListAdapter extends RecyclerView.Adapter {
    private String fromSource;
    /**
     * Owner of the data; items and hasMore are read from it live rather than copied.
     */
    private FindFriendsFragment2 fragment;

    public SectionUserListAdapter(FindFriendsFragment2 fragment, String fromSource) {
        this.fragment = fragment;
        this.fromSource = fromSource;
    }

    /**
     * Null for the footer position, which has no link.
     */
    private FeedSectionLink getLinkAt(int position) {
        if (position < fragment.items.size()) {
            return fragment.items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = fragment.items.size();
        // E.g. 20 items with hasMore true gives 21 rows, the last being the footer at position 20.
        if (fragment.hasMore) {
            count++;
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a user row, type 1 the footer after the last item.
        if (position < fragment.items.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        int viewType = h.getItemViewType();
        switch (viewType) {
            case 0:
                FeedSectionLink link = getLinkAt(position);
                ((UserViewHolder) h).bind(link);
                break;
            case 1:
                // The footer has nothing to bind; its layout is static.
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case 0:
                vh = new UserViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.M4, parent, false));
                break;
            case 1:
                vh = new FooterViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.r0, parent, false));
                break;
            default:
                vh = null;
                break;
        }
        return vh;
    }

    /**
     * The viewholder bound to a row for a user
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        UsernameTextView nameView;
        /**
         * Link of the row as last bound; the click listener reads it, so a recycled holder opens
         * whichever user it now shows.
         */
        FeedSectionLink boundLink;
        FollowButton followButton;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (UsernameTextView) itemView.findViewById(R.id.Xh);
            descriptionView = (TextView) itemView.findViewById(R.id.B3);
            avatarView = (ImageView) itemView.findViewById(R.id.O0);

            followButton = (FollowButton) itemView.findViewById(R.id.l6);
            followButton.setInverted(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null until the first bind, so a tap before binding does nothing.
                    if (boundLink != null) {
                        SectionLauncher.forFeedLink(boundLink).open(itemView.getContext(), fromSource);
                    }
                }
            });

        }

        void bind(FeedSectionLink link) {
            this.boundLink = link;
            nameView.setText(link.title);
            nameView.setVerifiedType(link.verifiedType);

            // Hides the description view when the link has no description.
            DimensionUtils.setTextOrGone(descriptionView, link.description);

            ImageLoader
                    .newRequestBuilder(avatarView.getContext())
                    .centerCrop()
                    .placeholder(R.drawable.m)
                    .load(link.image)
                    .into(avatarView);

            // The follow button works on the current user's section for this link, so its state
            // reflects that user's own follows.
            followButton.setSection(FlipboardManager.getInstance().getCurrentUser().getSectionByLink(link));
            // The same source string goes to the follow button and to section launches from this
            // row.
            followButton.setFrom(fromSource);
        }

        ImageView avatarView;
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

    }
}
