/*
 * Builds the content drawer's list of services: accounts the user is signed in to, under one
 * header, then services they can still add, under another. services.json is loaded through a
 * WatchedFile; notifyLoaded parses it, builds rows off the adapter and hands them to it on the UI
 * thread. The parsed list is kept so that account and user events from the UserManager bus can
 * rebuild the rows. A tap starts a login for a service with no account, or opens the lists of a
 * signed-in one. The adapter is created before the fetch is registered, and onDestroyView
 * unregisters the observer.
 */
package app.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;
import app.feed.Logger;
import app.feed.Navigator;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;
import json.JsonMapper;
import rx.ViewDetachTransformer;
import app.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragmentBase;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.DialogHelper;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemBase;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.service.Account;
import flipboard.service.AccountRequest;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.service.UserHolder;
import flipboard.service.UserManager;
import flipboard.service.UserRequest;
import flipboard.toolbox.usage.UsageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Content drawer service selector.
 */
public class ServicesFragment extends PageFragmentBase implements WatchedFile.Observer, AdapterView.OnItemClickListener {


    /**
     * Logs whether each service has an account while buildItems runs.
     */
    private static Logger log2 = Logger.getLogger("social_networks");
    private ListView listView;
    /**
     * Created in onActivityCreated; both the services.json callback and the bus subscriber replace
     * its rows.
     */
    ContentDrawerAdapter adapter;
    /**
     * Read from the arguments in onCreate; only when true does becoming visible submit an
     * "accounts" toc enter event.
     */
    private boolean isTab;
    /**
     * Kept so onDestroyView can remove this fragment as its observer.
     */
    private WatchedFile servicesRequest;
    /**
     * Last parsed services list; null until the first load, and bus events that arrive before then
     * change nothing.
     */
    List<ConfigService> services;

    public static ServicesFragment newInstance(boolean isTab) {
        ServicesFragment servicesFragment = new ServicesFragment();
        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isTab);
        servicesFragment.setArguments(args);
        return servicesFragment;
    }

    @Override
    public void setResumedVisible(boolean visible) {
        super.setResumedVisible(visible);
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.type, "accounts").submit();
        }
    }

    /**
     * Makes the list of service items to show
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> services) {
        // The first pass collects services that could be added: showSignIn is set and the id is
        // not flipboard, googleplus or facebook. The second pass walks every service in order,
        // moves signed-in ones into the first section and removes them from that candidate list.
        // Example: [twitter signed in, thanks, tumblr with showSignIn and no account] gives
        // [signed-in header, twitter, add header, tumblr].
        List<ConfigService> socialNetworks = new ArrayList<>(services.size());
        // Make a separate list of social networks
        for (ConfigService service : services) {
            if (service.showSignIn && !service.id.equals("flipboard") && !service.id.equals("googleplus") && !service.id.equals("facebook")) {
                socialNetworks.add(service);
            }
        }
        List<ContentDrawerListItem> items = new ArrayList<>(services.size());
        boolean firstWrapper = true;

        UserManager uk = FlipboardManager.getInstance().getCurrentUser();
        for (ConfigService service : services) {
            // Check if we're logged in
            Account account = uk.findAccountByService(service.id);
            log2.info("    service %s: logged in = %s", service.id, account != null);
            // "thanks" never appears in either section, whatever its sign-in state.
            if (service.id.equals("thanks")) {
                socialNetworks.remove(service);
                continue;
            }
            // Google Reader is hidden unless an account exists; with an account it falls through
            // to the signed-in section.
            if (account == null && service.id.equals("googlereader")) {
                socialNetworks.remove(service);
                continue;
            }
            // Any service with an account is shown here, even one whose showSignIn is false;
            // flipboard, googleplus and facebook are never shown in either section.
            if (account != null && !service.id.equals("flipboard") && !service.id.equals("googleplus") && !service.id.equals("facebook")) {
                // Icon, round clipping and the account's display name are set on service.copy(),
                // not on the entry held in services.
                ContentDrawerListItemBase wrapper = service.copy();
                wrapper.icon = String.valueOf(account.getIcon());
                wrapper.clipRound = true;
                wrapper.description = String.valueOf(account.getDisplayName());
                // The signed-in header is added once, just before the first signed-in row, so it
                // is skipped entirely when no account matches.
                if (firstWrapper) {
                    items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().getContext().getString(R.string.accounts_signed_in_header)), null));
                    firstWrapper = false;
                }
                items.add(wrapper);
                socialNetworks.remove(service);
            }
        }
        // The add header appears only if at least one candidate remains after signed-in and hidden
        // services were removed.
        if (socialNetworks.size() > 0) {
            String headerText = FlipboardManager.getInstance().getContext().getString(R.string.accounts_add_header);
            items.add(new ContentDrawerListItemHeader(headerText, null));
            items.addAll(socialNetworks);
        }
        return items;
    }

    public void startLogin(final ConfigService service) {
        // Without a network connection no login screen opens; a no-network message is shown
        // instead.
        if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", service.id);
            // Only a "thanks" login carries the extra entry point "accountslist"; every login is
            // tagged as opened from the social pane.
            if (service.id.equalsIgnoreCase("thanks")) {
                intent.putExtra("extra_entry_point_for_thanks_login", "accountslist");
            }
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        } else {
            DialogHelper.showMessage(getHostActivity(), getString(R.string.no_network_message));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is the ListView itself, returned as the fragment's view with dividers
        // turned off.
        listView = (ListView) inflater.inflate(R.layout.services_list, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FlipboardActivity act = getHostActivity();
        // Without a host activity nothing is set up: no adapter, no services fetch and no bus
        // subscription.
        if (act == null) {
            return;
        }

        // The adapter exists before fetchRemote registers this observer, because onDataReceived
        // posts its rows into it.
        adapter = new ContentDrawerAdapter(act, null, null, false);
        listView.setAdapter(adapter);

        servicesRequest = FlipboardManager.getInstance().fetchRemote("services.json", this);
        listView.setOnItemClickListener(this);

        // Only AccountRequest and UserRequest events pass. The subscription ends when the view
        // detaches, and each event rebuilds the rows on the main thread from the stored services,
        // so sign-ins and sign-outs move services between sections.
        UserManager
                .bus
                .events()
                .filter(new Predicate<UserHolder>() {
                    @Override
                    public boolean test(UserHolder holder) {
                        return (holder instanceof AccountRequest) || (holder instanceof UserRequest);
                    }
                })
                .compose(ViewDetachTransformer.bindTo(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserHolder>() {
                    @Override
                    public void accept(UserHolder userHolder) {
                        if (services != null) {
                            adapter.setItems(buildItems(services));
                        }
                    }
                })
                .subscribe();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, which holds when the fragment is made through
        // newInstance.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops services.json callbacks from reaching a fragment whose view is gone.
        servicesRequest.removeObserver(this);
    }

    public void onDataReceived(String identifier, byte[] data, boolean cached) throws IOException {
        // A null parse result throws IOException, which notifyLoaded turns into onLoadFailed, so
        // the existing rows stay.
        ConfigServices configServices = JsonMapper.fromBytes(data, ConfigServices.class);
        if (configServices != null) {
            // Stored as its own list so later bus events can rebuild the rows from it.
            services = new ArrayList<>(configServices.services);
            // The rows are built on the calling thread; only the adapter update is posted to the
            // UI thread.
            final List<ContentDrawerListItem> items = buildItems(services);
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });
        } else {
            throw new IOException("Bad data in services.json");
        }
    }

    public void onLoadFailed(String identifier) {
        Logger.MAIN.debug("Loading services failed");
    }

    @Override
    public void notifyLoaded(String name, byte[] data, boolean isUpdate) {
        try {
            // The cached flag is passed as the inverse of isUpdate.
            onDataReceived(name, data, !isUpdate);
        } catch (IOException e) {
            onLoadFailed(name);
        }
    }

    @Override
    public void notifyFailure(String msg) {
        onLoadFailed(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Signed-in rows come from service.copy() and candidate rows are the services themselves;
        // both are read back as ConfigService.
        final ConfigService service = (ConfigService) adapter.getItem(position);
        UserManager uk = FlipboardManager.getInstance().getCurrentUser();
        if (uk.findAccountByService(service.id) == null) {
            // With no flipboard account, a Twitter login first shows a notice; Continue starts the
            // login and Cancel sets no callback, so nothing more happens.
            if (uk.isFlipboardAccountMissing() && "twitter".equals(service.id)) {
                String message = String.format(getString(R.string.twitter_login_notice_format), service.getName());
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setMessage(message);
                dialog.setPositiveButton(R.string.login_continue);
                dialog.setNegativeButton(R.string.login_cancel);
                dialog.setCallbacks(new DialogCallbacks() {
                    @Override
                    public void onPositiveClick(DialogFragment dialogFragment) {
                        startLogin(service);
                    }
                });
                dialog.show(getParentFragmentManager(), "alert_dialog");
            } else {
                startLogin(service);
            }
        } else {
            // A signed-in service opens its lists by a page key built from its id, for example
            // "getMyLists?service=twitter", with no title.
            String pageKey = "getMyLists?service=" + service.id;
            Navigator.openServiceList(getActivity(), service, pageKey, null);
        }


    }
}
