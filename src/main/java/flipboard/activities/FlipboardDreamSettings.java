/*
 * Settings screen with one row that chooses when daydream mode may fetch new items. The choice is
 * stored as a FetchMode name under the "daydream_fetch_items" preference. The static getFetchMode
 * reads that preference for any caller, and onCreate caches the result in fetchMode. Tapping the
 * row opens a single-choice dialog; the pick is saved back to the preference and SettingsAdapter
 * redraws the row with the new label.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import flipboard.gui.FLTextView2;
import flipboard.service.FlipboardManager;

import app.R;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Labels indexed by FetchMode ordinal: entry i names FetchMode.values()[i], so this array and
     * the enum must keep the same order and length.
     */
    final int itemLabelIds[];
    SettingsAdapter adapter;
    FetchMode fetchMode;

    public FlipboardDreamSettings() {
        itemLabelIds = getItemLabelIds();
    }

    /**
     * Returns the mode for fetching items in daydream mode.
     */
    public static FetchMode getFetchMode() {
        // Falls back to WIFI_ONLY when nothing is stored. A stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException, so renaming a constant breaks values
        // saved earlier.
        return FetchMode.valueOf(FlipboardManager.getInstance().getPreferences().getString("daydream_fetch_items", FetchMode.WIFI_ONLY.name()));
    }

    private static int[] getItemLabelIds() {
        return new int[]{
                R.string.daydream_update_wifi_only,
                R.string.daydream_update_always,
                R.string.daydream_update_never,
        };
    }

    @Override
    public String getScreenName() {
        return "daydream_settings";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before the list is built, because SettingsAdapter.getView indexes
        // itemLabelIds with this mode's ordinal.
        fetchMode = getFetchMode();

        setContentView(R.layout.m_activity_dream_settings);
        getToolbar().setTitle(getText(R.string.pref_screen_daydream));
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter = new SettingsAdapter());
        listView.setOnItemClickListener(this);

        // When the screen was not opened from inside the app, the pending navigation source is
        // recorded as system settings.
        if (!launchedByFlipboard) {
            FlipboardManager.getInstance().setPendingNavSource("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that arrive while the manager reports touch as active are dropped.
        if (flipboardManager.isTouchActive()) {
            return;
        }

        // Row 0 is the header (view type 0) and opens nothing, so only row 1 shows the dialog.
        if (adapter.getItemViewType(position) == 0) {
            // header row
            return;
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        int length = itemLabelIds.length;
        String[] items = new String[length];
        for (int i = 0; i < length; i++) {
            items[i] = getResources().getString(itemLabelIds[i]);
        }
        // The current mode's ordinal preselects its label; for example, ALWAYS checks the second
        // entry.
        dialog.setSingleChoiceItems(items, fetchMode.ordinal());
        dialog.setCallbacks(new DialogCallbacks() {
            @Override
            public void onItemClick(DialogFragment fragment, int dialogId) {
                // dialogId is the chosen index, so values()[dialogId] maps it back through the
                // shared ordinal order. The name is saved, then notifyDataSetChanged makes row 1
                // show the new label.
                fetchMode = FetchMode.values()[dialogId];
                prefs.edit().putString("daydream_fetch_items", fetchMode.name()).apply();
                adapter.notifyDataSetChanged();
                fragment.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    /**
     * Update when to fetch new items in daydream mode.
     */
    public enum FetchMode {
        WIFI_ONLY,
        ALWAYS,
        NEVER,
    }

    /**
     * Two fixed rows: a header at position 0 and the fetch-mode row at position 1. getItem returns
     * null because the rows carry no data object.
     */
    class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.m_settings_header, parent, false);
                }
                ((FLTextView2) convertView.findViewById(R.id.settings_header)).setText("");
                return convertView;
            } else if (position == 1) {
                convertView = getLayoutInflater().inflate(R.layout.m_settings_list_item, parent, false);
                FLTextView2 titleView = (FLTextView2) convertView.findViewById(R.id.settings_item_title);
                FLTextView2 valueView = (FLTextView2) convertView.findViewById(R.id.settings_item_value);
                titleView.setText(getResources().getString(R.string.daydream_update));
                // Shows the label for the cached mode; for example, NEVER has ordinal 2 and shows
                // the third label.
                valueView.setText(getResources().getString(itemLabelIds[fetchMode.ordinal()]));
                valueView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
