/*
 * Adapter for a list of search results, with profile rows and a loading row. addItem, addAllItems
 * and clearItems assert they run on the UI thread and then call notifyDataSetChanged. getView
 * fills recycled profile rows through a ViewHolder stored in the view tag, and it inflates the
 * loading layout for loading rows. Loading rows are reported as disabled, and getFilter returns
 * null.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import kj.ImageLoader;
import app.feed.ShareHelper;

import flipboard.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

import app.R;

public class SearchListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * Changed only by the three methods that assert the UI thread.
     */
    private final List<SearchResultItem> items;
    private LayoutInflater inflater;

    public SearchListAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SearchResultItem item) {
        ShareHelper.assertUiThread("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<SearchResultItem> newItems) {
        ShareHelper.assertUiThread("SearchListAdapter:addAll_items");
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        ShareHelper.assertUiThread("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted ahead of it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 for profiles and 1 for the loading row, matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Profiles are type 0, the loading row is type 1
        if (position < items.size()) {
            if (!items.isEmpty()) {
                // feedType is dereferenced here, so every item needs a non-null feedType.
                String feedType = items.get(position).feedType;
                if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                    return 0;
                } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                    return 1;
                }
            }
        }
        // Any other feed type, or a position past the end, gives -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (position < items.size()) {
            if (!items.isEmpty()) {
                SearchResultItem item = items.get(position);
                int viewType = getItemViewType(position);
                // Anything that is not a loading row, type -1 included, is drawn with the profile
                // layout.
                if (viewType != 1) {
                    ViewHolder holder;

                    if (view != null) {
                        // A recycled view is expected to carry the ViewHolder set below.
                        holder = (ViewHolder) view.getTag();
                    } else {
                        // Inflated with no parent, so the row is not attached here; the list
                        // attaches it.
                        view = inflater.inflate(R.layout.search_result_item, null);
                        holder = new ViewHolder();
                        holder.imageView = (ImageView) view.findViewById(R.id.search_result_image);
                        holder.usernameView = (UsernameTextView) view.findViewById(R.id.search_result_title);
                        holder.descriptionView = (FLStaticTextView) view.findViewById(R.id.search_result_description);
                        view.setTag(holder);
                    }

                    if (item.imageURL != null) {
                        // Shows a circular avatar with a placeholder while the image loads.
                        ImageLoader.newRequestBuilder(inflater.getContext())
                                .circleCrop()
                                .placeholder(R.drawable.avatar_placeholder)
                                .load(item.imageURL)
                                .into(holder.imageView);
                    } else {
                        // Without a URL the placeholder is set directly, which also replaces any
                        // image left in a recycled row.
                        holder.imageView.setImageResource(R.drawable.avatar_placeholder);
                    }
                    holder.usernameView.setText(item.title);
                    holder.usernameView.setVerifiedType(item.verifiedType);
                    // A null description becomes empty text so that a recycled row keeps no old
                    // text.
                    holder.descriptionView.setText(item.description != null ? item.description : "");
                } else if (view == null) {
                    // An existing convertView is returned unchanged for a loading row.
                    view = View.inflate(context, R.layout.search_loading_item, null);
                }
            }
        }

        // For positions past the end this returns convertView as given, which can be null.
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows cannot be clicked; every other row can.
        return getItemViewType(position) != 1;
    }

    static class ViewHolder {
        ImageView imageView;
        UsernameTextView usernameView;
        FLStaticTextView descriptionView;
    }
}
