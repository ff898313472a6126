/*
 * Hosts a ContentDrawerFragment that lists one service's content, built from the account id, page
 * key, title and section list item passed in as intent extras.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.drawer.ContentDrawerFragment;

import app.R;

public class ServiceListActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list);

        View root = findViewById(R.id.service_list_container);
        Intent myIntent = this.getIntent();
        ContentDrawerFragment drawerFragment = ContentDrawerFragment.newInstance(
                myIntent.getStringExtra("key_account_id"),
                myIntent.getStringExtra("key_pagekey"),
                myIntent.getStringExtra("key_title"),
                myIntent.getStringExtra("key_section_list_item"));
        // The fragment is added only on first creation, because after a restore the fragment
        // manager already holds the SERVICE_LIST fragment and adding again would stack a second
        // copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(root.getId(), drawerFragment, "SERVICE_LIST")
                    .commit();
        }
    }
}
