/*
 * Robolectric tests that build MainActivity over playlists stored through TestSupport. They check
 * the drawer's list switch, the three view modes, sorting, search and the favourites tab. Each
 * test stores its lists before building the activity and waits for the channel tab to fill before
 * asserting, so the assertions see loaded rows.
 */
package com.dorlerel.iptv;

import static com.dorlerel.iptv.TestSupport.item;
import static com.dorlerel.iptv.TestSupport.shown;
import static com.dorlerel.iptv.TestSupport.storeList;
import static com.dorlerel.iptv.TestSupport.tab;
import static com.dorlerel.iptv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.adapters.ChannelAdapter;
import com.dorlerel.iptv.fragments.BaseChannelFragment;
import com.mikepenz.materialdrawer.AccountHeader;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5, 6 and 7. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * Returns only once tab 0 shows at least one channel, so callers must store a list with
     * channels first.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown(tab(activity, 0)).isEmpty());
        return activity;
    }

    @Test
    public void drawerHeaderSwitchesTheList() {
        storeList("Primeira", 11, "A1", "A2");
        storeList("Segunda", 22, "B1");
        MainActivity activity = start();
        AccountHeader header = TestSupport.navigation(activity).categories;
        // Both lists are stored with "Segunda" last, and the header is expected to show that list
        // as active.
        assertEquals("Segunda", header.getActiveProfile().getName().getText());

        // The true argument fires the header listener as a tap would. That is expected to load
        // list 11 and move the stored selection from 22 to 11.
        header.setActiveProfile(11, true);
        waitFor(() -> shown(tab(activity, 0)).equals(Arrays.asList("A1", "A2")));
        assertEquals(11, TvApp.getInstance().getSelectedPlaylist().categoryId);
        assertFalse(TvApp.getInstance().getPlaylist(22).selected);
    }

    @Test
    public void viewModesSortAndSearch() {
        storeList("Lista", 11, "delta", "Alfa", "charlie", "bravo");
        MainActivity activity = start();
        BaseChannelFragment all = tab(activity, 0);
        RecyclerView recycler = all.recyclerView;
        // Mode 0 is a 4-column grid, list mode a linear layout and tile a 2-column grid, and the
        // adapter's view type follows the mode.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.action_view_list);
        assertEquals(LinearLayoutManager.class, recycler.getLayoutManager().getClass());
        assertEquals(1, ((ChannelAdapter) recycler.getAdapter()).viewMode);
        shadowOf(activity).clickMenuItem(R.id.action_view_tile);
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(2, recycler.getAdapter().getItemViewType(0));

        shadowOf(activity).clickMenuItem(R.id.order_by_name);
        assertEquals(Arrays.asList("Alfa", "bravo", "charlie", "delta"), shown(all));
        shadowOf(activity).clickMenuItem(R.id.order_by_category);
        assertEquals(Arrays.asList("bravo", "charlie", "Alfa", "delta"), shown(all));
        // Sorting also reorders allChannels, and a refresh is expected to keep both the category
        // order and the tile mode.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !shown(all).isEmpty());
        assertEquals(Arrays.asList("bravo", "charlie", "Alfa", "delta"), shown(all));
        assertEquals(2, recycler.getAdapter().getItemViewType(0));

        SearchView search = (SearchView) activity.optionsMenu.findItem(R.id.app_bar_search).getActionView();
        // "AR" lowercased is "ar", which only "charlie" contains; "bravo" has "ra".
        search.setQuery("AR", false);
        waitFor(() -> shown(all).equals(Collections.singletonList("charlie")));
    }

    @Test
    public void favouritesAreMarkedListedAndUnmarked() {
        storeList("Lista", 11, "A1", "A2", "A3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shown(tab(activity, 0)).size() == 3);
        item(tab(activity, 0).recyclerView, 0).findViewById(R.id.channel_favorite).performClick();
        item(tab(activity, 0).recyclerView, 2).findViewById(R.id.channel_favorite).performClick();

        // Pausing and resuming is expected to make the favourites tab show the marks stored by the
        // two clicks above.
        controller.pause().resume();
        BaseChannelFragment favorites = tab(activity, 1);
        waitFor(() -> shown(favorites).equals(Arrays.asList("A1", "A3")));
        item(favorites.recyclerView, 0).findViewById(R.id.channel_favorite).performClick();
        assertEquals(Collections.singletonList("A3"), shown(favorites));
        // Unmarking the last favourite takes FavoriteAdapter's single-removal path. That path
        // should show the empty view with its message and leave the repository with no mark.
        item(favorites.recyclerView, 0).findViewById(R.id.channel_favorite).performClick();
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.error_view).getVisibility());
        assertEquals("Nenhum Canal Favorito!",
                ((TextView) favorites.getView().findViewById(R.id.error_message)).getText().toString());
        assertEquals(0, TvApp.getChannelRepository().getFavoriteChannels().size());
    }
}
