/*
 * Hosts a tabbed pager of suggested people to follow, one page per source. newInstance packs the
 * user id and navigation source into arguments, and onCreate reads them back. onCreateView builds
 * the tab list, a pager adapter that creates and caches the page fragments, and the tab strip
 * bound to the pager. The email tab is included only when READ_CONTACTS has been granted, and a
 * show event is logged only on the first view creation.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import flipboard.activities.BaseFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.FlapClient;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

import app.pager.CachedFragmentPagerAdapter;

import app.R;

/**
 * Shows suggested people to follow in tabs, one page per source.
 */
public class FindFriendsFragment extends BaseFragment {
    private String navFrom;
    /**
     * Passed on to every page as its "uid" argument.
     */
    String userId;
    /**
     * Tab source for each pager position; the page count, tab icons and page arguments all index
     * into this list, so they agree on its order.
     */
    List<String> tabTypes;
    /**
     * Page fragments keyed by pager position; a new map is made with each new view, so pages are
     * rebuilt for the fresh adapter.
     */
    SparseArray<Fragment> pageFragments;
    /**
     * Zero until the first view is created; this keeps the show event to once per fragment
     * instance.
     */
    private long lastShownTime = 0L;

    public static FindFriendsFragment newInstance(String userId, String navFrom) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle args = new Bundle();
        args.putString("argument_user_id", userId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires the arguments set by newInstance.
        userId = arguments.getString("argument_user_id");
        navFrom = arguments.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // filter out email from the segmented control, if permission is not given
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            tabTypes = Arrays.asList(new String[]{"flipboard", "twitter", FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name()});
        } else {
            tabTypes = Arrays.asList(new String[]{"flipboard", "twitter"});
        }
        pageFragments = new SparseArray<>();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.g4, null);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.Nh);
        // Uses the child fragment manager, so page fragments are owned by this fragment.
        CachedFragmentPagerAdapter adapter = new CachedFragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getPageId(int position) {
                String tabType = tabTypes.get(position);
                // Maps a tab type to its tab icon drawable; an unrecognised type gets 0.
                return "flipboard".equals(tabType) ? R.drawable.A :
                        "twitter".equals(tabType) ? R.drawable.B :
                                FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(tabType) ? R.drawable.z :
                                        "weibo".equals(tabType) ? R.drawable.C : 0;
            }

            @Override
            public int getCount() {
                return tabTypes.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Returns the cached page if this position was built before; otherwise it creates
                // one and stores it.
                Fragment currentFragment = pageFragments.get(position);
                if (currentFragment == null) {
                    currentFragment = new FindFriendsFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", userId);

                    String tabType = tabTypes.get(position);
                    // The email tab lists followers found from contacts; every other tab lists
                    // suggested follows for the service named by the tab type, passed as
                    // "serviceId".
                    if (tabType.equals(FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", FlapClient.SuggestedFollowType.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", tabType);
                    }
                    currentFragment.setArguments(bundle);
                    pageFragments.put(position, currentFragment);
                }
                return currentFragment;
            }
        };
        pager.setAdapter(adapter);
        ((SlidingTabLayout) rootView.findViewById(R.id.Oh)).setUpWithViewPager(0, pager, adapter);

        // When the view is recreated, e.g. on return from the back stack, lastShownTime is already
        // non-zero, so the event is not logged again.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
        }
        lastShownTime = SystemClock.elapsedRealtime();
        return rootView;
    }

}
