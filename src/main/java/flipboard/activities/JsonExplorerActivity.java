/*
 * Browses the JSON form of sections, feed items and item commentary, and moves between views by
 * starting new instances of itself. Each instance reads sectionId, feedItemId and displayType from
 * its intent. TOP shows a menu of the views that fit the current section and item, ALL_SECTIONS
 * lists sections, and SECTION lists a section's items, requesting an update when none are loaded.
 * ITEM and ITEM_COMMENTARY serialize an object on the IO thread and show the text. In those text
 * views, search highlights matches and the share menu item sends the text as plain text. The three
 * row adapters share one row layout and ViewHolder.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.util.MathUtils;
import app.util.SyncListener;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import kj.ImageLoader;

import app.R;

public class JsonExplorerActivity extends FlipboardActivity {

    ProgressBar progressBar;
    TextView textView;
    FeedItem feedItem;
    Section section;
    /**
     * Passed unchanged in every intent this screen starts, so child screens resolve the same
     * section.
     */
    String sectionId;
    String feedItemId;
    private ListView listView;
    private FLToolbar toolbar;
    /**
     * Falls back to TOP when the intent carries none; onResume checks it to decide whether to
     * refresh the list.
     */
    private DisplayType displayType;
    /**
     * The adapter most recently set on listView by the ALL_SECTIONS branch or by showFeedItems;
     * onResume refreshes it so row counts stay current.
     */
    private ListAdapter<?> adapter;
    /**
     * Registered only when a SECTION view starts with no loaded items, and removed in onDestroy.
     */
    private SyncListener<Section, Section.SectionMessage, Object> sectionListener;

    /**
     * Highlights every occurrence of matchtext in str, searching a lower-cased copy of str without diacritics.
     */
    public static CharSequence highlightMatches(final String matchtext, final String str) {
        // NFD splits accented letters into base letter plus combining mark, and the marks are
        // dropped, so "cafe" is found in "Café". matchtext is compared as given, so it has to be
        // lower case to match. Positions found in this copy are used directly as offsets into str,
        // and the Math.min calls clamp them in case the copy is shorter.
        String findStr = Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
        int matchtextPos = findStr.indexOf(matchtext);
        // With no match, the original String comes back unchanged and carries no spans.
        if (matchtextPos < 0) {
            return str;
        }
        Spannable spannable = new SpannableString(str);
        // Trace: matchtext "ab" in "abxab" yields spans [0,2) and [3,5), and each later search
        // starts at endPos, so matches never overlap. matchtext must not be empty: indexOf would
        // keep returning endPos and the loop would never advance. The search listeners only pass
        // queries of 3 or more characters.
        while (matchtextPos >= 0) {
            int startPos = Math.min(matchtextPos, str.length());
            int endPos = Math.min(matchtextPos + matchtext.length(), str.length());
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            matchtextPos = findStr.indexOf(matchtext, endPos);
        }
        return spannable;
    }

    private void loadJson(final Object item) {
        // serialize in the background, then show the result on the main thread
        FlipboardManager.getInstance().postOnIo(new Runnable() {
            @Override
            public void run() {
                // Serialization runs on the IO thread; only the resulting string is handed back to
                // the main thread, which is the only thread allowed to touch the views.
                final String json = MathUtils.toJson(item);
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows a fixed message instead; in both cases the spinner
                        // is hidden.
                        textView.setText(json == null ? "Could not load JSON" : json);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing by this point, it returns before inflating any
        // views.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_json_explorer);
        this.listView = (ListView) findViewById(R.id.list);
        this.textView = (TextView) findViewById(R.id.text);
        this.progressBar = (ProgressBar) findViewById(R.id.progress);
        this.toolbar = (FLToolbar) findViewById(R.id.toolbar);
        // The search box only receives a query listener in the non-group ITEM branch and the
        // ITEM_COMMENTARY branch.
        final SearchView searchView = (SearchView) findViewById(R.id.search);
        setupToolbar(this.toolbar);
        this.toolbar.addMenuItemListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Shares whatever the text view currently shows; toString drops any highlight
                // spans.
                if (menuItem.getItemId() == R.id.share) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, textView.getText().toString());
                    intent.setType("text/plain");
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        sectionId = intent.getStringExtra("sectionId");
        feedItemId = intent.getStringExtra("feedItemId");
        // A sectionId that resolves to no section finishes the activity before displayType is
        // read, so every branch below has a non-null section. feedItem can still be null when the
        // id is missing or not in that section.
        section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        if (section != null) {
            feedItem = section.findItem(feedItemId);
        } else {
            finish();
            return;
        }

        // The enum travels as a Serializable extra.
        displayType = (DisplayType) intent.getSerializableExtra("displayType");
        if (displayType == null) {
            displayType = DisplayType.TOP;
        }
        switch (displayType) {
            case ITEM:
                if (feedItem != null) {
                    // A group item lists its child items instead of showing its own JSON.
                    if (feedItem.isGroup()) {
                        showFeedItems(feedItem.getItems(), feedItem.getTitle());
                    } else {
                        listView.setVisibility(View.GONE);
                        // The text views clear the inherited orientationAllowed flag and show the
                        // spinner until loadJson's callback hides it.
                        orientationAllowed = false;
                        progressBar.setVisibility(View.VISIBLE);
                        loadJson(this.feedItem);
                        // A null or empty title gets a placeholder so the toolbar never shows a
                        // blank title.
                        if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                            toolbar.setTitle("~ No Title Found ~");
                        } else {
                            toolbar.setTitle(feedItem.getTitle());
                        }
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                // Queries shorter than 3 characters are ignored. The highlight is
                                // applied to the plain text of what is shown, so each new search
                                // replaces the previous highlights. Returning false leaves the
                                // SearchView's default submit handling in place.
                                if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                    textView.setText(highlightMatches(query, textView.getText().toString()));
                                }
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {
                                return false;
                            }
                        });
                        // setupToolbar runs a second time here, after the title has been set.
                        setupToolbar(toolbar);
                    }
                } else {
                    // An ITEM request without a matching item shows the JSON of the section's
                    // table-of-contents section instead; the "Section JSON" header button relies
                    // on this by sending a null item id.
                    listView.setVisibility(View.GONE);
                    orientationAllowed = false;
                    progressBar.setVisibility(View.VISIBLE);
                    loadJson(this.section.getTocSection());
                    toolbar.setTitle(this.section.getDisplayTitle());
                }
                break;
            case ITEM_COMMENTARY:
                // With a null feedItem this branch sets nothing up and leaves an empty list.
                if (feedItem != null) {
                    listView.setVisibility(View.GONE);
                    orientationAllowed = false;
                    progressBar.setVisibility(View.VISIBLE);
                    loadJson(this.feedItem.getCommentary());
                    if (feedItem.getTitle() == null || feedItem.getTitle().length() == 0) {
                        toolbar.setTitle("~ No Title Found ~");
                    } else {
                        toolbar.setTitle(feedItem.getTitle());
                    }
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            if (!TextUtils.isEmpty(query) && query.length() >= 3) {
                                textView.setText(highlightMatches(query, textView.getText().toString()));
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            return false;
                        }
                    });
                    setupToolbar(toolbar);
                }
                break;
            case SECTION:
                Button button = new Button(this);
                button.setText("Section JSON");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(createIntent(DisplayType.ITEM, sectionId, null));
                    }
                });
                // Because a header view is added, clicks resolve rows through
                // parent.getItemAtPosition, which accounts for the header offset.
                listView.addHeaderView(button);
                final List<FeedItem> items = section.getOrLoadItems();
                // With no items loaded, the screen asks for a section update and waits for
                // END_UPDATE. That message may arrive off the main thread, so the list is built
                // inside runOnUiThread from the freshly loaded items.
                if (items.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    sectionListener = new SyncListener<Section, Section.SectionMessage, Object>() {
                        @Override
                        public void notify(Section section, Section.SectionMessage message, Object extra) {
                            if (message == Section.SectionMessage.END_UPDATE) {
                                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        showFeedItems(JsonExplorerActivity.this.section.getOrLoadItems(), JsonExplorerActivity.this.section.getDisplayTitle());
                                    }
                                });
                            }
                        }
                    };
                    this.section.addObserver(sectionListener);
                    FeedUpdater.updateSection(this.section, true, false);
                } else {
                    showFeedItems(items, this.section.getDisplayTitle());
                }
                break;
            case ALL_SECTIONS:
                this.toolbar.setTitle("JSON Explorer");
                final List<Section> sections = FlipboardManager.getInstance().getSectionsList();
                SectionAdapter adapter = new SectionAdapter(sections);
                this.adapter = adapter;
                this.listView.setAdapter(adapter);
                // Tapping a section opens a new SECTION screen keyed by that section's remote id.
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                        Section section = (Section) parent.getItemAtPosition(position);
                        intent.putExtra("sectionId", section.getRemoteId());
                        intent.putExtra("displayType", DisplayType.SECTION);
                        startActivity(intent);
                    }
                });
                break;
            default:
                // This branch handles TOP and any other unhandled type.
                if (this.feedItem == null && this.section == null) {
                    startActivity(createIntent(DisplayType.ALL_SECTIONS, null, null));
                } else {
                    this.toolbar.setTitle("JSON Explorer");
                    List<DisplayType> displayTypes = new ArrayList<>();
                    if (this.feedItem != null) {
                        displayTypes.add(DisplayType.ITEM);
                        // The commentary entry appears only when the commentary has global data or
                        // profile metrics.
                        if (this.feedItem.getCommentary().getGlobal() != null || this.feedItem.getCommentary().getProfileMetrics() != null) {
                            displayTypes.add(DisplayType.ITEM_COMMENTARY);
                        }
                    }
                    if (this.section != null) {
                        displayTypes.add(DisplayType.SECTION);
                    }
                    // All sections is always offered last. Example: an item with commentary inside
                    // a section yields ITEM, ITEM_COMMENTARY, SECTION, ALL_SECTIONS.
                    displayTypes.add(DisplayType.ALL_SECTIONS);
                    final DisplayTypeAdapter adapter1 = new DisplayTypeAdapter(displayTypes);
                    this.listView.setAdapter(adapter1);
                    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DisplayType item = (DisplayType) adapter1.getItem(position);
                            // Both ids are forwarded so the chosen view resolves the same section
                            // and item.
                            startActivity(createIntent(item, sectionId, feedItemId));
                        }
                    });
                }
                break;
        }
    }

    /**
     * Null ids are stored as null extras, which getStringExtra returns as null in the new
     * instance.
     */
    public Intent createIntent(DisplayType displayType, String sectionId, String itemId) {
        Intent intent = new Intent(this, JsonExplorerActivity.class);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("feedItemId", itemId);
        intent.putExtra("displayType", displayType);
        return intent;
    }

    /**
     * Replaces any earlier adapter and click listener on the list, and keeps the adapter for
     * onResume.
     */
    void showFeedItems(List<FeedItem> feedItems, String title) {
        toolbar.setTitle(title);
        final FeedItemAdapter adapter = new FeedItemAdapter(feedItems);
        this.adapter = adapter;
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JsonExplorerActivity.this, JsonExplorerActivity.class);
                intent.putExtra("sectionId", sectionId);
                // Opens an ITEM view for the tapped item within the same section.
                intent.putExtra("feedItemId", ((FeedItem) parent.getItemAtPosition(position)).getId());
                intent.putExtra("displayType", DisplayType.ITEM);
                startActivity(intent);
            }
        });
    }

    @Override
    public String getScreenName() {
        return "json_explorer";
    }

    /**
     * Replaces the parent's orientation handling, so this screen always follows the user's
     * rotation setting.
     */
    @Override
    protected void applyOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.json_explorer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a SECTION view that started empty registers a listener, so in every other case
        // there is nothing to remove.
        if (sectionListener != null && section != null) {
            section.removeObserver(sectionListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing the all-sections list on return redraws each row's loaded-item count, which
        // may have changed while a section screen was open.
        if (displayType == DisplayType.ALL_SECTIONS) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * TOP is the value used when the intent carries no display type.
     */
    public enum DisplayType {ITEM, ITEM_COMMENTARY, SECTION, ALL_SECTIONS, TOP}

    /**
     * Base list adapter for the three row adapters: a null list becomes an empty one, and each
     * row's id is its position.
     */
    private static class ListAdapter<E> extends BaseAdapter {
        List<E> items;

        public ListAdapter(List<E> items) {
            this.items = items != null ? items : new ArrayList<E>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public E getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    private class SectionAdapter extends ListAdapter<Section> {
        public SectionAdapter(List<Section> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // New rows are inflated without a parent, and the ViewHolder is stored in the tag
                // so recycled rows skip findViewById.
                convertView = getLayoutInflater().inflate(R.layout.item_search_result, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (FLMediaView) convertView.findViewById(R.id.image);
                viewHolder.title = (FLTextView2) convertView.findViewById(R.id.title);
                viewHolder.subtitle = (FLTextView2) convertView.findViewById(R.id.subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Section section = items.get(position);
            // Uses the table-of-contents item's image when there is one, and otherwise the
            // section's image URL.
            FeedItem tocItem = section.getTocItem();
            if (tocItem != null) {
                ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadImage(tocItem.getAvailableImage()).into(viewHolder.image);
            } else {
                ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadUrl(section.getImageUrl()).into(viewHolder.image);
            }
            viewHolder.title.setText(section.getDisplayTitle());
            // getOrLoadItems is called for every bound row; a count of 0 prompts the user to open
            // the section, which starts an update there.
            int itemsLoaded = section.getOrLoadItems().size();
            if (itemsLoaded == 0) {
                viewHolder.subtitle.setText("Select to fetch new items");
            } else {
                viewHolder.subtitle.setText(itemsLoaded + " items loaded");
            }
            return convertView;
        }
    }

    private class DisplayTypeAdapter extends ListAdapter<DisplayType> {
        public DisplayTypeAdapter(List<DisplayType> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_search_result, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (FLMediaView) convertView.findViewById(R.id.image);
                viewHolder.title = (FLTextView2) convertView.findViewById(R.id.title);
                viewHolder.subtitle = (FLTextView2) convertView.findViewById(R.id.subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final DisplayType item = getItem(position);
            switch (item) {
                case ALL_SECTIONS:
                    viewHolder.title.setText("All Sections");
                    int itemCount = FlipboardManager.getInstance().getSectionsList().size();
                    viewHolder.subtitle.setText(itemCount + " Sections");
                    viewHolder.image.setImageResource(R.drawable.default_my_mags);
                    break;
                case SECTION:
                    // SECTION, ITEM and ITEM_COMMENTARY rows show the activity's own section and
                    // feedItem, not data from the list. ITEM rows are only offered when feedItem
                    // is non-null.
                    FeedItem tocItem = section.getTocItem();
                    if (tocItem != null) {
                        Image image = tocItem.getAvailableImage();
                        if (image != null) {
                            ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadImage(image).into(viewHolder.image);
                        }
                    } else if (section.getImageUrl() != null) {
                        ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadUrl(section.getImageUrl()).into(viewHolder.image);
                    }
                    viewHolder.title.setText(section.getDisplayTitle());
                    itemCount = section.getOrLoadItems().size();
                    viewHolder.subtitle.setText(itemCount + " items loaded");
                    break;
                case ITEM:
                    Image image = feedItem.getAvailableImage();
                    if (image != null) {
                        ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadImage(image).into(viewHolder.image);
                    }
                    viewHolder.title.setText(feedItem.getTitle());
                    // getDateCreated is in seconds, so 1,700 becomes 1,700,000 ms; flags 0 format
                    // the date and FORMAT_SHOW_TIME formats the time of day.
                    long date = feedItem.getDateCreated() * DateUtils.SECOND_IN_MILLIS;
                    String dateString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
                    String timeString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
                    viewHolder.subtitle.setText("created " + dateString + " at " + timeString);
                    break;
                case ITEM_COMMENTARY:
                    viewHolder.title.setText(feedItem.getTitle());
                    viewHolder.subtitle.setText("<Commentary>");
                    break;
            }
            return convertView;
        }
    }

    private class FeedItemAdapter extends ListAdapter<FeedItem> {
        public FeedItemAdapter(List<FeedItem> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_search_result, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (FLMediaView) convertView.findViewById(R.id.image);
                viewHolder.title = (FLTextView2) convertView.findViewById(R.id.title);
                viewHolder.subtitle = (FLTextView2) convertView.findViewById(R.id.subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final FeedItem feedItem = items.get(position);
            Image image = feedItem.getAvailableImage();
            ImageLoader.newRequestBuilder(JsonExplorerActivity.this).loadImage(image).into(viewHolder.image);
            viewHolder.title.setText(feedItem.getTitle());
            long date = feedItem.getDateCreated() * DateUtils.SECOND_IN_MILLIS;
            String dateString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, 0);
            String timeString = DateUtils.formatDateTime(JsonExplorerActivity.this, date, DateUtils.FORMAT_SHOW_TIME);
            viewHolder.subtitle.setText("created " + dateString + " at " + timeString);
            return convertView;
        }
    }

    /**
     * Caches a row's image, title and subtitle views; it is stored as the row's tag.
     */
    static class ViewHolder {
        FLMediaView image;
        FLTextView2 title;
        FLTextView2 subtitle;
    }
}
