/*
 * Shows a paged list of people to follow, fetched either as a server follow list paged by a page
 * key or by looking up device contact e-mails in batches. loadNextPage starts at most one request
 * at a time; the answer comes back through onSuccess or onError on the callback thread, which hop
 * to the main thread to append items, update the paging flags, refresh the adapter and call
 * updateViews. updateViews switches between the list and an empty view whose title and action
 * button depend on list type, failure, login state and whether the list is the current user's. A
 * scroll listener pulls further pages, and user bus events refresh follow flags or restart loading
 * after an account is added. The contacts cursor is shared between the IO thread and onDestroy,
 * guarded by contactsLock.
 */
package flipboard.gui.section;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.SocialHelper;
import app.util.MathUtils;
import app.util.StringFormatter;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountRequest;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionRequest;
import flipboard.service.UserHolder;
import flipboard.service.UserManager;
import flipboard.toolbox.usage.UsageEvent;

import rx.ViewDetachTransformer;
import json.JsonMapper;
import app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

public class FindFriendsFragment2 extends BaseFragment implements FlapClient.ResultCallback<Map<String, Object>> {
    /**
     * Backing list of the adapter; only changed on the main thread.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * Page key from the last server answer, sent with the next follow-list request; null after the
     * last page or an error.
     */
    String nextPageKey;

    private LinearLayoutManager layoutManager;
    boolean isLoading;
    /**
     * When false, loadNextPage does nothing; cleared at the end of the data, on error, or when a
     * login is needed, and set again by an AccountRequest event.
     */
    boolean hasMore = true;
    /**
     * Set by onError; makes updateViews show a network or unknown-status title instead of the
     * empty-list messages.
     */
    boolean loadFailed;
    SectionUserListAdapter adapter;
    FlapClient.SuggestedFollowType listType;
    String userId;
    String serviceId;
    private RecyclerView recyclerView;
    private ViewGroup emptyView;
    private TextView titleView;
    private TextView actionButton;
    private ContentResolver contentResolver;
    /**
     * Opened lazily on the IO thread and advanced one contact per loop pass, so later batches
     * continue where the previous one stopped; closed in onDestroy.
     */
    private Cursor contactsCursor;
    private final Object contactsLock = new Object();
    /**
     * Set in onDestroy so a later readContactEmails call cannot reopen a cursor after the fragment
     * is gone.
     */
    private boolean contactsReleased;
    String findFriendsSource;
    /**
     * Armed by a successful login result; the next onSuccess or onError then logs one find-friends
     * usage event and clears it.
     */
    private boolean awaitingLoginResult = false;

    public FindFriendsFragment2() {
        // The launcher is registered while the fragment is being constructed, since AndroidX
        // requires registration before the fragment is started.
        loginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onLoginResult(result);
                });
    }

    private final ActivityResultLauncher<Intent> loginLauncher;

    /**
     * Shows the action button as a share action carrying the permission-misconfiguration title and
     * message; it does nothing if the host activity is gone.
     */
    private void showPermissionHint() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.find_friend_permission_misconfig_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity activity = getHostActivity();
                if (activity != null) {
                    SocialHelper.sendShareIntent(activity, getString(R.string.find_friend_permission_misconfig_title),
                            getString(R.string.find_friend_permission_misconfig_msg), null);
                }
            }
        });
    }

    private void onLoginResult(ActivityResult result) {

        // Any result other than RESULT_OK leaves the flag unset, so no event is logged for a
        // cancelled login.
        if (result.getResultCode() == Activity.RESULT_OK) {
            awaitingLoginResult = true;
        }
    }


    /**
     * A null list records success 0; a list records success 1 with its size, e.g. 12 users gives
     * num_items 12. Clearing the flag keeps it to one event per login.
     */
    private void logFindFriendsEvent(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends,
                UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);

        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }

        event.submit();
        awaitingLoginResult = false;
    }

    /**
     * Reads up to {@code max} e-mail addresses from the device contacts.
     */
    public ArrayList<String> readContactEmails(int max) {
        ArrayList<String> emailAddresses = new ArrayList<>();
        // The resolver is cached on first use; with no attached activity an empty list is returned
        // and nothing is queried.
        if (contentResolver == null) {
            Activity activity = getActivity();
            if (activity == null) {
                return emailAddresses;
            }
            contentResolver = activity.getContentResolver();
        }

        // Creation is done under the lock so it cannot race onDestroy closing the cursor, and
        // contactsReleased stops a reopen after destroy.
        synchronized (contactsLock) {
            if (contactsCursor == null) {
                if (contactsReleased) {
                    return emailAddresses;
                }
                contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                        null, null, null);
            }
        }

        // One reusable selection-argument array; its single slot is overwritten with each contact
        // id.
        String[] args = new String[]{null};

        // hasMore doubles as the end-of-contacts flag: once the cursor has no more rows it turns
        // false, which also ends paging in e-mail mode.
        while (emailAddresses.size() < max && hasMore) {
            String id = null;
            synchronized (contactsLock) {
                // A closed cursor is treated like the end of the data, so a read running while
                // onDestroy closes it stops cleanly.
                if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                    id = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                }
            }
            if (id != null) {
                args[0] = id;

                // Fetches the e-mail rows belonging to this one contact; each is closed before
                // moving to the next contact.
                Cursor emails = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        args,
                        null
                );

                while (emails.moveToNext()) {
                    String email = emails.getString(emails
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    // Empty addresses are skipped, so a contact with no usable e-mail adds
                    // nothing.
                    if (!MathUtils.isEmpty(email)) {
                        emailAddresses.add(email);
                    }
                }

                emails.close();
            } else {
                hasMore = false;
            }
        }

        return emailAddresses;
    }

    @Override
    public void onSuccess(Map<String, Object> result) {
        final UserListResult responseResult;
        responseResult = JsonMapper.fromJson(JsonMapper.toJson(result), UserListResult.class);
        List<FeedSectionLink> featuredUsers = responseResult != null ? responseResult.items : null;

        if (awaitingLoginResult) {
            logFindFriendsEvent(featuredUsers);
        }

        final String pageKey = responseResult != null ? responseResult.pageKey : null;
        final List<FeedSectionLink> loaded = featuredUsers;

        FlipboardManager.getInstance().invokeOnMain(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                if (loaded != null) {
                    items.addAll(loaded);
                }
                nextPageKey = pageKey;
                // In e-mail mode a missing page key does not end paging, because those lookups are
                // driven by the contacts cursor, not by server keys.
                if (nextPageKey == null &&
                        listType != FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                // The adapter is notified before updateViews so the list and the empty-view
                // decision match the same items.
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });
    }

    /**
     * Starts at most one request: isLoading is set here and cleared only in onSuccess or onError.
     */
    public void loadNextPage() {
        if (hasMore && !isLoading) {
            isLoading = true;

            if (listType == FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // read contact e-mails in the background, then send the lookup from the main looper
                FlipboardManager.getInstance().postOnIo(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> emailAddresses = readContactEmails(
                                FlipboardSettings.getConfig().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getInstance().invokeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                FlapClient flap = FlipboardManager.getInstance().getFlapClient();
                                flap.suggestFollowsFromEmail(userId, emailAddresses, serviceId,
                                        FindFriendsFragment2.this);
                            }
                        });
                    }
                });
            } else {
                // The invitable flag is true for the plain list, when no service is given or the
                // service is "flipboard".
                boolean invitable = serviceId == null || serviceId.equals("flipboard");
                FlipboardManager.getInstance().getFlapClient().fetchFollowList(userId, nextPageKey,
                        listType, invitable, serviceId, this);
            }
        }
    }

    /**
     * The empty view appears only when there are no items and no request is in flight, so it does
     * not flash during the first load.
     */
    void updateViews() {
        if (items.isEmpty() && !isLoading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (loadFailed) {
            if (FlipboardManager.getInstance().getNetworkManager().isOffline()) {
                titleView.setText(R.string.find_friend_no_network);
            } else {
                titleView.setText(R.string.find_friend_status_unknown);
            }

            //no need to display the permission hint
            actionButton.setVisibility(View.GONE);
        } else {
            // The empty-list titles below are set only for the current user's own list; for other
            // users the title is left as the layout has it.
            boolean isMe = FlipboardManager.getInstance().getCurrentUser().uid.equals(userId);
            if (listType == FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS) {
                if (isMe) {
                    // A non-empty service other than "flipboard" means friends from a linked
                    // account, e.g. "twitter"; that view needs the user to be logged in with that
                    // service.
                    boolean isAggregatedResultView = !MathUtils.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean someAccountLoggedIn = FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceId);

                    // To view friends from other accounts, we have to be logged in with that account.
                    boolean needLogin = isAggregatedResultView && !someAccountLoggedIn;
                    // The button opens the service login screen; its result arrives through
                    // loginLauncher and onLoginResult.
                    if (needLogin) {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        titleView.setText(StringFormatter.format(getString(R.string.find_friend_no_login, service.displayName())));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.add_account_button);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                loginLauncher.launch(intent);
                            }
                        });
                    } else if (isAggregatedResultView) {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        titleView.setText(StringFormatter.format(FlipboardManager.getInstance().getContext().getString(R.string.find_friend_no_friends), service.displayName()));
                        showPermissionHint();
                    } else {
                        titleView.setText(R.string.find_friend_no_friends_flipboard);
                        showPermissionHint();
                    }
                }
            } else if (listType == FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isMe) {
                    titleView.setText(R.string.find_friend_no_friends_contact);
                    showPermissionHint();
                }
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        // A failed request after a login is logged as success 0 before the UI update.
        if (awaitingLoginResult) {
            logFindFriendsEvent(null);
        }
        FlipboardManager.getInstance().invokeOnMain(new Runnable() {
            @Override
            public void run() {
                // On the main thread an error stops all further paging and drops the page key, so
                // scrolling no longer sends requests until an AccountRequest sets hasMore again.
                loadFailed = true;
                isLoading = false;
                hasMore = false;
                nextPageKey = null;
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // valueOf throws if "listType" is missing or not a constant of SuggestedFollowType, so
            // callers must always supply it.
            listType = FlapClient.SuggestedFollowType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Default tracking source per list type; a non-empty serviceId overrides it below.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                findFriendsSource = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                findFriendsSource = "find_friends_contacts";
                break;
        }

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.find_friend, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.list_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = (ViewGroup) v.findViewById(R.id.find_friend_no_friends_view);
        titleView = (TextView) v.findViewById(R.id.no_friend_title);
        actionButton = (TextView) v.findViewById(R.id.no_friend_action);
        // A non-empty serviceId selects both the aggregated-view check and the service-specific
        // tracking source.
        boolean multiServiceLoadMore = !MathUtils.isEmpty(serviceId);

        if (listType == FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS) {
            boolean isAggregatedResultView = multiServiceLoadMore && !"flipboard".equals(serviceId);
            boolean someAccountLoggedIn = FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceId);
            // To view friends from other accounts, we have to be logged in with that account.
            boolean needLogin = isAggregatedResultView && !someAccountLoggedIn;

            // Without the needed account, paging is switched off so the initial loadNextPage sends
            // nothing and the login prompt shows instead.
            if (needLogin) {
                hasMore = false;
            }
        }

        if (multiServiceLoadMore) {
            // A serviceId equal to the enum name of the e-mail type maps to the contacts source;
            // otherwise e.g. "weibo" gives "find_friends_weibo" and an unknown service gives
            // "find_friends".
            if (serviceId.equals(FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                findFriendsSource = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "twitter":
                        findFriendsSource = "find_friends_twitter";
                        break;
                    case "weibo":
                        findFriendsSource = "find_friends_weibo";
                        break;
                    case "flipboard":
                        findFriendsSource = "find_friends_flipboard";
                        break;
                    default:
                        findFriendsSource = "find_friends";
                        break;
                }
            }
        }

        adapter = new SectionUserListAdapter(this, findFriendsSource);
        recyclerView.setAdapter(adapter);
        // Asks for more when the last visible position reaches items.size(), one past the last
        // item index; repeated scroll events are dropped by loadNextPage's own guard while a
        // request runs.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisiblePosition == items.size()) {
                    FindFriendsFragment2.this.loadNextPage();
                }
            }
        });

        // Bound to the view's lifetime and delivered on the main thread, so items and flags can be
        // changed directly here.
        UserManager.bus
                .events()
                .compose(ViewDetachTransformer.bindTo(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserHolder>() {
                    @Override
                    public void accept(UserHolder userHolder) {
                        // A followed or unfollowed section updates the follow flag of every listed
                        // user whose remote id matches the section's.
                        if (userHolder instanceof SectionRequest) {
                            SectionRequest req = (SectionRequest) userHolder;
                            Section s = req.getSection();
                            for (int i = 0; i < items.size(); i++) {
                                FeedSectionLink user = items.get(i);
                                if (user.remoteid.equals(s.getRemoteId())) {
                                    user.isFollowingAuthor = s.isFollowed();
                                }
                            }
                        } else if (userHolder instanceof AccountRequest) {
                            // An account added for this fragment's service re-enables paging and
                            // loads the first page, which ends the login prompt state set in
                            // onCreateView.
                            if (serviceId != null && serviceId.equals(((AccountRequest) userHolder).getAccount().getService())) {
                                hasMore = true;
                                loadNextPage();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .subscribe();

        // Kicks off the first page and sets the initial empty or list state before the view is
        // returned.
        loadNextPage();
        updateViews();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing under the lock and marking the cursor released lets an in-flight contacts read
        // end at its next row check instead of reading a closed cursor.
        synchronized (contactsLock) {
            contactsReleased = true;
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }
}
