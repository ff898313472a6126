/*
 * Shows one section's magazines in a grid and opens the section of a tapped magazine. onCreate
 * resolves the section from the id argument through the current user. onCreateView subscribes to
 * that section's sidebar groups and feeds the first magazine group into a grid controller.
 * onDestroyView disposes that subscription.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.BaseFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import app.toc.MagazineGridController;
import app.toc.MagazineGridItem;

import java.util.List;

import app.feed.AdLauncher;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class SectionMagazinesFragment extends BaseFragment {

    private Section section;
    String navFrom;
    private Disposable sidebarGroupsSubscription;

    public static SectionMagazinesFragment newInstance(String sectionId, String navFrom) {
        SectionMagazinesFragment fragment = new SectionMagazinesFragment();
        Bundle args = new Bundle();
        args.putString("argument_section_id", sectionId);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            // Looks the section up by id on the current user; the other arguments are passed as
            // null and false.
            section = FlipboardManager.getInstance().getCurrentUser().getSection(sectionId, null, null, null, null, false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        MagazineGridController magazineGridController = new MagazineGridController(recyclerView, false, false, null);
        magazineGridController.setItemListener(new MagazineGridController.ItemListener() {
            @Override
            public void onItemSelected(MagazineGridItem item) {
                // Every selected item is cast to a section item, so the controller must only hold
                // those.
                AdLauncher.openSection(getActivity(), ((MagazineGridItem.SectionItem) item).getSection(), navFrom);
            }
        });
        // A new subscription is made on each view creation, which is why onDestroyView disposes
        // it; otherwise updates would keep reaching a controller whose RecyclerView is gone.
        sidebarGroupsSubscription = section.getSidebarGroupsObservable().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> groups) {
                if (groups != null) {
                    // only the first magazine group is shown
                    for (SidebarGroup group : groups) {
                        // Groups without items or of another usage type are skipped, and later
                        // matching groups are ignored once one is applied.
                        if (group.items != null && group.isMagazineUsageType()) {
                            magazineGridController.setMagazines(ConversionHelper.feedItemListToMagazineList(group.items));
                            break;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        if (sidebarGroupsSubscription != null) {
            sidebarGroupsSubscription.dispose();
            // Cleared so a second onDestroyView with no new view in between does not dispose
            // again.
            sidebarGroupsSubscription = null;
        }
        super.onDestroyView();
    }
}
