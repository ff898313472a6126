/*
 * Shows the feeds and folders of one service account in a list, with a toolbar whose menu offers
 * signing out. With no page key it lists the children of a serialized SectionListItem passed in
 * the arguments. With a page key it asks FlapClient for that page and adds the result on the UI
 * thread. serviceId and isGoogleReader are set in onCreateView and read later by the menu and the
 * sign-out dialog, so onCreateView must run first. Tapping a row opens a feed section or drills
 * into a folder.
 */
package app.drawer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;
import app.feed.Navigator;
import json.JsonMapper;
import app.R;
import app.util.StringFormatter;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.UserManager;

import java.util.List;

/**
 * The details of an account's feeds.
 */
public class ContentDrawerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Read from the "service_id" argument in onCreateView; the sign-out dialog and its callbacks
     * look the service up again by this id.
     */
    String serviceId;
    private ListView listView;
    private FLToolbar toolbar;
    /**
     * Set only in the page-key branch of onCreateView, so a view built from serialized children
     * keeps false and shows the plain sign-out label and dialog.
     */
    private boolean isGoogleReader;

    /**
     * Fetches the lists at pageKey for the current user; every view change made from the callbacks
     * is posted through runOnUiThread.
     */
    private void loadItems(final ContentDrawerView view, final ConfigService service, String pageKey) {
        UserManager uk = FlipboardManager.getInstance().getCurrentUser();
        FlipboardManager.getInstance().getFlapClient().fetchLists(uk, service, pageKey, new FlapClient.SectionListCallback() {
            @Override
            public void onError(String errorMessage) {
                // A failed fetch shows the same empty-drawer message as an empty result and leaves
                // the page key unchanged.
                FlipboardManager.getInstance().runOnUiThread(() -> view.showMessage(R.string.content_drawer_empty, false));
            }

            @Override
            public void onSuccess(SectionListResult result) {
                List<ContentDrawerListItem> items = result.getItems();
                // Null and empty lists are treated alike: nothing is added and the view's page key
                // is not updated.
                if (items == null || items.isEmpty()) {
                    FlipboardManager.getInstance().runOnUiThread(() -> view.showMessage(R.string.content_drawer_empty, false));
                } else if (service.id.equals("flipboard")) {
                    Account account = FlipboardManager.getInstance().getCurrentUser().findAccountByService("flipboard");
                    addItems(items, result.pageKey, account);
                } else {
                    addItems(items, result.pageKey, null);
                }

            }

            // On the UI thread this adds the account row when non-null, stores the returned page
            // key on the view, then adds each item in the order received. The adapter is never
            // cleared here, so each call adds to the rows already shown.
            void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            view.adapter.addItem(account);
                        }
                        view.setPageKey(pageKey);
                        for (ContentDrawerListItem item : items) {
                            view.adapter.addItem(item);
                        }
                    }
                });
            }

        });
    }

    /**
     * Create new instance.
     *
     * @param serviceId        service id
     * @param pageKey          page key
     * @param title            page title
     * @param sectionListItemStr serialized section list item
     */
    public static ContentDrawerFragment newInstance(String serviceId, String pageKey, String title, String sectionListItemStr) {
        // These keys must match the ones onCreateView reads; an empty or missing "pageKey" selects
        // the serialized-children mode instead of a fetch.
        Bundle args = new Bundle();
        args.putString("service_id", serviceId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", sectionListItemStr);
        ContentDrawerFragment fragment = new ContentDrawerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle icicle) {
        // The layout root is the ContentDrawerView itself; toolbar and list are looked up inside
        // it, and its adapter receives the rows.
        final ContentDrawerView masterView = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer, null);

        toolbar = (FLToolbar) masterView.findViewById(R.id.content_drawer_toolbar);

        listView = (ListView) masterView.findViewById(R.id.content_drawer_list);

        // Lets the framework call onCreateOptionsMenu, which clears the menu first, so the direct
        // call in onActivityCreated does not leave a second sign-out item.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        serviceId = args.getString("service_id");
        // Looked up now because the page-key branch needs it both as the title fallback and for
        // loadItems.
        final ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

        listView.setOnItemClickListener(this);

        String title = args.getString("title");
        String pageKey = args.getString("pageKey");
        // TextUtils.isEmpty covers both null and "", so either value shows the serialized children
        // without any network request.
        if (TextUtils.isEmpty(pageKey)) {
            toolbar.setTitle(title);
            // When fromJson returns null the list stays empty and, unlike the fetch path, no empty
            // message is shown.
            SectionListItem sectionListItem = JsonMapper.fromJson(args.getString("sectionListItem"), SectionListItem.class);
            if (sectionListItem != null) {
                for (ContentDrawerListItem item : sectionListItem.getChildren()) {
                    masterView.adapter.addItem(item);
                }
            }
        } else {
            // Only this branch falls back to the service name; the serialized branch sets a null
            // title as given.
            if (title == null) {
                title = service.getName();
            }

            toolbar.setTitle(title);
            // Set before onActivityCreated builds the menu, so the label chosen there already
            // reflects it.
            isGoogleReader = serviceId.equals("googlereader");

            loadItems(masterView, service, args.getString("pageKey"));
        }

        return masterView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no host activity the toolbar is neither set up nor given a menu.
        FlipboardActivity activity = getHostActivity();
        if (activity != null) {
            activity.setupToolbar(toolbar);
            // The theme has no action bar: the sign-out item goes on this toolbar, whose listener handles it.
            onCreateOptionsMenu(toolbar.getMenu(), activity.getMenuInflater());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first keeps exactly one sign-out item, whether the framework or
        // onActivityCreated makes the call.
        menu.clear();

        // Google Reader gets "remove account"; every other service, flipboard included, gets "sign
        // out".
        int titleRes = isGoogleReader ? R.string.remove_account : R.string.sign_out;
        menu.add(Menu.NONE, R.id.menu_sign_out, Menu.NONE, titleRes);
        toolbar.addMenuItemListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the sign-out id is consumed; any other id returns false so other handlers
                // can see it.
                if (item.getItemId() == R.id.menu_sign_out) {
                    showSignOutDialog();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Show sign out dialog for flipboard and social network accounts.
     */
    public void showSignOutDialog() {
        // While isTouchActive returns true the call does nothing and no dialog appears.
        if (FlipboardManager.getInstance().isTouchActive()) {
            return;
        }
        // The service name is read here to fill the title and message format strings in the
        // non-Reader branches.
        ConfigService configService = FlipboardManager.getInstance().getConfigService(serviceId);
        String serviceName = configService.getName();

        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        final AlertDialogFragment signoutDialog = new AlertDialogFragment();

        signoutDialog.setNegativeButton(R.string.sign_out_cancel);

        // Three dialogs are built: Google Reader removal, flipboard sign-out, and sign-out from
        // any other service. Each shares the cancel button set above.
        if (isGoogleReader) {
            signoutDialog.setTitle(activity.getString(R.string.remove_reader_title));
            signoutDialog.setMessage(activity.getString(R.string.remove_reader_message));
            signoutDialog.setPositiveButton(R.string.remove_account);
            signoutDialog.setCallbacks(new DialogCallbacks() {
                @Override
                public void onPositiveClick(DialogFragment dialogFragment) {
                    dialogFragment.dismiss();
                    // Only this service is logged out, then the host activity is closed.
                    FlipboardManager.getInstance().logoutService(serviceId);
                    getActivity().finish();
                }
            });
        } else {
            signoutDialog.setTitle(StringFormatter.format(activity.getString(R.string.sign_out_title_format), serviceName));

            signoutDialog.setPositiveButton(R.string.sign_out);
            // serviceId is checked for null first because it comes from the arguments and could be
            // absent.
            if (serviceId != null && serviceId.equals("flipboard")) {
                signoutDialog.setMessage(R.string.sign_out_flipboard_message);
                signoutDialog.setCallbacks(new DialogCallbacks() {
                    @Override
                    public void onPositiveClick(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        // The flipboard path finishes the host first and then calls logout on the
                        // whole manager, not logoutService for one id.
                        activity.finish();
                        FlipboardManager.getInstance().logout(getActivity());
                    }
                });
            } else {
                signoutDialog.setMessage(StringFormatter.format(activity.getString(R.string.sign_out_service_message_format), serviceName));
                signoutDialog.setCallbacks(new DialogCallbacks() {
                    @Override
                    public void onPositiveClick(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        FlipboardManager.getInstance().logoutService(serviceId);
                        getActivity().finish();
                    }
                });
            }
        }
        // The tag "sign_out" identifies the dialog in the activity's fragment manager.
        signoutDialog.show(activity.getSupportFragmentManager(), "sign_out");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row is read as a SectionListItem, and type is compared with equals, so it must not
        // be null.
        SectionListItem selectedItem = (SectionListItem) listView.getItemAtPosition(position);
        // "feed" rows open their section with the origin "toc", "folder" rows drill down, and any
        // other type does nothing.
        if (selectedItem.type.equals("feed")) {
            SectionLauncher.fromContentDrawerItem(selectedItem).open(view.getContext(), "toc");
        } else if (selectedItem.type.equals("folder")) {
            ConfigService service = FlipboardManager.getInstance().getConfigService(selectedItem.getService());
            // A folder with no page key is opened from the item itself; one with a page key is
            // opened by that key and the item's title.
            if (selectedItem.pageKey == null) {
                Navigator.openServiceListItem(getActivity(), service, selectedItem);
            } else {
                Navigator.openServiceList(getActivity(), service, selectedItem.pageKey, selectedItem.getTitle());
            }
        }
    }
}
