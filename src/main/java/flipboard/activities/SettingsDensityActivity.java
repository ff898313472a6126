/*
 * Shows a settings list for content density, with one row for the user-wide setting and, when the
 * section is found, one row for a single section. buildItems fills groups of SettingsItem rows,
 * whose subtitles and tap actions come from anonymous subclasses. DensityAdapter flattens those
 * groups into list positions, and onItemClick forwards a tap to that row's onSelect. onSelect
 * opens a single-choice dialog through showDensityDialog, which stores the pick on the user or the
 * section, then rebuilds the rows and refreshes the adapter so the subtitles show the new value.
 */
package flipboard.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import kj.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.R;

import app.util.StringFormatter;

/**
 * Activity for configuring the information density for this user, as well as for individual sections.  Uses the activity_settings_toplevel layout, but has its own listview adapter for populating options.
 */
public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * Every group starts with a header row built from the given title, so item 0 of each group
     * always has isHeader set.
     */
    private static class ItemGroup {
        public ItemGroup(String title) {
            items = new ArrayList<>();
            items.add(new SettingsItem(title, true));
        }

        ArrayList<SettingsItem> items;
    }

    /**
     * One list row. Anonymous subclasses override getSubtitle so the subtitle is computed on each
     * bind, and override onSelect to act on a tap. The base onSelect does nothing, so taps on
     * header rows have no effect.
     */
    private static class SettingsItem {
        String title;
        String subtitle;
        String prefKey;
        boolean checkable;
        boolean defaultValue;
        boolean isHeader;
        String imageUrl = null;

        void onSelect() {}

        String getTitle() {
            return title;
        }

        String getSubtitle() {
            return subtitle;
        }

        /**
         * Plain row: no subtitle, no preference key, not checkable and not a header.
         */
        SettingsItem(String title) {
            this(title, null, null, false, false);
        }

        /**
         * Header constructor; subtitle, prefKey and imageUrl stay null.
         */
        SettingsItem(String title, boolean isHeader) {
            this.title = title;
            this.checkable = false;
            this.isHeader = isHeader;
        }

        SettingsItem(String title, String subtitle, String prefKey, boolean checkable, boolean defaultValue) {
            this.title = title;
            this.subtitle = subtitle;
            this.prefKey = prefKey;
            this.checkable = checkable;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Preferences read and written by checkable rows. They are opened in onCreate before the
     * adapter binds any row.
     */
    SharedPreferences prefs2;
    ArrayList<ItemGroup> groups;

    /**
     * Turns a stored override string into its label. Any non-null string other than the high and
     * low values, including "smartDensity", gets the medium label. A null override gets the medium
     * label when includeDefault is true (the user-wide row) and the default label when it is false
     * (a section row), matching the first choice in the section dialog.
     */
    public static String getDensityLabel(String prominenceOverrideType, boolean includeDefault) {
        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_high);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_low);
        String smartDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_med);
        String defaultDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_default);

        String subtitle = null;
        if (prominenceOverrideType == null) {
            subtitle = !includeDefault ? defaultDensity : smartDensity;
        } else if (prominenceOverrideType.equals("highDensity")) {
            subtitle = highDensity;
        } else if (prominenceOverrideType.equals("lowDensity")) {
            subtitle = lowDensity;
        } else {
            subtitle = smartDensity;
        }

        return subtitle;
    }

    /**
     * Replaces groups on each call, so it can run again after a change. The override values are
     * read once here and captured by the row subclasses, so rows keep showing the old values until
     * this method runs again.
     */
    void buildItems() {
        groups = new ArrayList<>();

        String densityLabel = getString(R.string.density_title);
        ItemGroup globalItemGroup = new ItemGroup(densityLabel);
        groups.add(globalItemGroup);

        final String prominenceOverrideType = FlipboardManager.getInstance().getCurrentUser().getUserState().state.data.prominenceOverrideType;
        SettingsItem item = new SettingsItem(FlipboardManager.getInstance().getResources().getString(R.string.density_settings_global)) {
            @Override
            String getSubtitle() {
                return getDensityLabel(prominenceOverrideType, true);
            }

            @Override
            void onSelect() {
                showDensityDialog(null, prominenceOverrideType);
            }
        };
        globalItemGroup.items.add(item);

        // With no section extra, the cover stories section is used.
        String sectionId = getIntent().getStringExtra("extra_section_id");
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }
        // If the current user has no section with this id, only the user-wide row is added.
        final Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
        if (section != null) {
            final String sectionOverride = section.getTocSection().getProminenceOverrideType();
            SettingsItem specificItem = new SettingsItem(StringFormatter.format(FlipboardManager.getInstance().getResources().getString(R.string.density_settings_sectionfmt), section.getDisplayTitle())) {
                @Override
                String getSubtitle() {
                    return getDensityLabel(sectionOverride, false);
                }

                void onSelect() {
                    showDensityDialog(section, sectionOverride);
                }
            };
            globalItemGroup.items.add(specificItem);
        }
    }

    /**
     * titles and values are parallel: the tapped index picks the value to store. A section gets
     * four choices, where null means the default and "smartDensity" is explicit. The user-wide
     * dialog gets three choices, where null stands for smart. Example: a section stored as
     * "highDensity" gives checkedItem 2.
     */
    void showDensityDialog(final Section section, String currentDensity) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        String[] titles;
        List<String> values;

        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_high);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_low);
        String smartDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_med);
        String defaultDensity = FlipboardManager.getInstance().getResources().getString(R.string.density_default);

        if (section != null) {
            titles = new String[]{defaultDensity, smartDensity, highDensity, lowDensity};
            values = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
        } else {
            titles = new String[]{smartDensity, highDensity, lowDensity};
            values = Arrays.asList(null, "highDensity", "lowDensity");
        }

        // indexOf returns -1 for a value not in the list. Then no tap equals checkedItem, so any
        // pick is saved.
        int checkedItem = values.indexOf(currentDensity);
        dialogFragment.setSingleChoiceItems(titles, checkedItem);
        dialogFragment.setTitle(FlipboardManager.getInstance().getContext().getString(R.string.density_title));
        dialogFragment.setCallbacks(new DialogCallbacks() {
            @Override
            public void onItemClick(androidx.fragment.app.DialogFragment dialog, int which) {
                super.onItemClick(dialog, which);
                // Tapping the choice already selected skips the save, but the rows are still
                // rebuilt below.
                if (which != checkedItem) {
                    if (section != null) {
                        // The section override is set on its table-of-contents entry and then
                        // persisted with saveSection.
                        section.getTocSection().setProminenceOverrideType(values.get(which));
                        section.saveSection();
                    } else {
                        FlipboardManager.getInstance().getCurrentUser().setProminenceOverride(values.get(which));
                    }
                }
                // Rebuilding is needed because each row captured its override value when it was
                // created.
                buildItems();
                adapter.notifyDataSetChanged();
            }
        });
        dialogFragment.show(this, "display_options");
    }


    @Override
    public String getScreenName() {
        return "settings_density";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, the layout and list setup are
        // skipped.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_settings_toplevel);
        getToolbar().setTitle(getText(R.string.prefs_display_density_preference));

        ListView listView = findViewById(R.id.settings_listview);
        prefs2 = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);

        buildItems();

        adapter = new DensityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    DensityAdapter adapter;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Maps the flat list position to its row. Header rows use the no-op onSelect.
        adapter.getItem(i).onSelect();
    }

    class DensityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts every row in every group, header rows included.
            int count = 0;
            for (ItemGroup group : groups) {
                count += group.items.size();
            }
            return count;
        }

        @Override
        public SettingsItem getItem(int position) {
            // Walks the groups, subtracting each group's size until the position falls inside one.
            // Example: group sizes 3 and 2, position 4 gives 4 − 3 = 1, which is item 1 of the
            // second group. A position past the end returns null.
            SettingsItem item = null;
            boolean found = false;
            for (int i = 0; i < groups.size() && !found; i++) {
                ItemGroup group = groups.get(i);
                if (group.items.size() > position) {
                    item = group.items.get(position);
                    found = true;
                } else {
                    position -= group.items.size();
                }
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            SettingsItem item = getItem(position);
            // Headers are type 0 and other rows are type 1, which matches getViewTypeCount. The
            // list then only hands getView a recycled view of the same layout.
            return item.isHeader ? 0 : 1;
        }

        @Override
        public View getView(int i, View reuse, ViewGroup viewGroup) {
            final SettingsItem item = getItem(i);
            if (item.isHeader) {
                if (reuse == null) {
                    reuse = getLayoutInflater().inflate(R.layout.settings_list_header, null);
                }

                FLStaticTextView titleView = reuse.findViewById(R.id.settings_list_header);
                if (titleView == null) {
                    // If the inflated view has no title view, it is returned without being bound.
                    return reuse;
                }
                titleView.setText(item.title.toUpperCase());
            } else {
                if (reuse == null) {
                    reuse = getLayoutInflater().inflate(R.layout.settings_list_item_2, null);
                }
                FLTextView2 titleView = reuse.findViewById(R.id.settings_list_item_title);
                if (titleView == null) {
                    return reuse;
                }
                titleView.setText(item.getTitle());
                FLTextView2 subtitleView = reuse.findViewById(R.id.settings_list_item_subtitle);
                if (subtitleView != null) {
                    String subtitle = item.getSubtitle();
                    // A null subtitle hides the subtitle view, so the row shows only its title.
                    if (subtitle != null) {
                        subtitleView.setText(subtitle);
                        subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        subtitleView.setVisibility(View.GONE);
                    }
                }

                final CheckBox checkBox = reuse.findViewById(R.id.settings_list_item_checkbox);
                // The checkbox shows the stored preference, falling back to defaultValue. The
                // click listener is set again on every bind because views are recycled. For rows
                // that are not checkable, the listener is cleared so a recycled view cannot write
                // another row's key.
                if (item.checkable) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(prefs2.getBoolean(item.prefKey, item.defaultValue));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For a read-only user, the preference is not written.
                            if (flipboardManager.getCurrentUser().isReadOnly()) return;
                            prefs2.edit().putBoolean(item.prefKey, checkBox.isChecked()).apply();
                        }
                    });
                } else {
                    checkBox.setOnClickListener(null);
                    checkBox.setVisibility(View.INVISIBLE);
                }
                FLMediaView mediaView = reuse.findViewById(R.id.settings_list_item_image);
                // The image loads only when imageUrl is set. Otherwise the view is hidden, so a
                // recycled row does not keep showing an image from another row.
                if (item.imageUrl != null) {
                    mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.newRequestBuilder(SettingsDensityActivity.this)
                            .load(item.imageUrl)
                            .into(mediaView);
                    mediaView.setVisibility(View.VISIBLE);
                } else {
                    mediaView.setVisibility(View.GONE);
                }
            }
            return reuse;
        }
    }
}
