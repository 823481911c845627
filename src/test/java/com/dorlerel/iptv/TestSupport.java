/*
 * Shared helpers for the Robolectric tests: a polling wait that advances the main looper, seeding
 * of lists and channels through TvApp, access to MainActivity's tabs and navigation controller,
 * reading names from a tab by binding rows directly, a local HTTP server, and a view search.
 * storeList writes into TvApp's shared state, so it has to run before MainActivity is built for
 * the activity to find the list at start.
 */
package com.dorlerel.iptv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.fragments.BaseChannelFragment;
import com.dorlerel.iptv.models.Channel;
import com.dorlerel.iptv.models.ChannelInfo;
import com.dorlerel.iptv.models.PlaylistFile;
import com.dorlerel.iptv.navigation.NavigationController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** Waits, finds and reads views the way the tests need it. */
final class TestSupport {

    static void waitFor(BooleanSupplier done) {
        // Polls up to 1000 times. Each pass advances the looper clock 10 ms and sleeps 5 ms of
        // real time so background work can progress, giving at most about 10 s of looper time.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, failing the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    /** Stores a selected list and its channels (group titles in reverse order), as MainActivity and its load task do. */
    static PlaylistFile storeList(String name, int categoryId, String... channelNames) {
        PlaylistFile list = new PlaylistFile(name, "/lists/" + name, 0, categoryId);
        // Clearing the selection first lets the list added next become the selected one, which the
        // tests that store two lists rely on.
        TvApp.getInstance().resetSelection();
        TvApp.getInstance().addPlaylist(list);
        for (int i = 0; i < channelNames.length; i++) {
            ChannelInfo info = new ChannelInfo();
            info.name = channelNames[i];
            info.url = "http://127.0.0.1/" + channelNames[i];
            // Group titles count down, so three channels get g3, g2 and g1.
            info.groupTitle = "g" + (channelNames.length - i);
            TvApp.getInstance().addChannel(new Channel(info, categoryId));
        }
        return list;
    }

    static BaseChannelFragment tab(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.container);
        // The tests read this fragment's views, so the activity's pager adapter has to return the
        // fragment it shows from getItem.
        return (BaseChannelFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    static NavigationController navigation(MainActivity activity) {
        // Reads the private navigationController field by reflection, so renaming that field
        // breaks every caller.
        return ReflectionHelpers.getField(activity, "navigationController");
    }

    /** The item view that the tab's adapter binds at a position. */
    @SuppressWarnings("unchecked")
    static View item(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Creates and binds a fresh holder rather than reading attached children, so positions
        // that were never laid out still work.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The names shown by the tab, or none while it shows no list. */
    static List<String> shown(BaseChannelFragment tab) {
        List<String> names = new ArrayList<>();
        // A hidden recycler yields an empty list, which the waitFor conditions treat as not loaded
        // yet.
        if (tab.recyclerView.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < tab.recyclerView.getAdapter().getItemCount(); i++) {
                names.add(((TextView) item(tab.recyclerView, i).findViewById(R.id.channel_name)).getText().toString());
            }
        }
        return names;
    }

    /** Serves the body at the path from 127.0.0.1; other paths answer 404. */
    static HttpServer serve(String path, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so paths under this one also get the body;
        // any other path gets the server's default 404.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first and returns the first match in child order, or null when there is
        // none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
