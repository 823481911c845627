/*
 * Drives every way a playlist enters the app: from storage through the picker's file browser,
 * downloaded from a URL, chosen among stored lists, or restored on restart, plus a failed
 * download. Each test starts MainActivity and takes the picker intent it requested. It runs
 * PeekFileActivity with that intent, feeds the picker's result back with receiveResult, and then
 * polls tab 0 for channel names. The PLAYLIST text runs the parser rules end to end.
 */
package com.dorlerel.iptv;

import static android.os.Looper.getMainLooper;
import static com.dorlerel.iptv.TestSupport.shown;
import static com.dorlerel.iptv.TestSupport.storeList;
import static com.dorlerel.iptv.TestSupport.tab;
import static com.dorlerel.iptv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.activities.PeekFileActivity;
import com.dorlerel.iptv.models.PlaylistFile;
import com.mikepenz.materialdrawer.AccountHeader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 4 and 12, the parser's rules and a failed download. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistIntakeTest {

    /** Header, an entry without URL, one without name, a title with a quoted comma, the last one. */
    private static final String PLAYLIST = "#EXTM3U name=\"Minha\"\n"
            + "#EXTINF:-1 group-title=\"News\",Sem URL\n"
            + "#EXTINF:-1 tvg-id=\"x\",\n"
            + "http://127.0.0.1/noname\n"
            + "#EXTINF:-1 tvg-name=\"a,b\" group-title=\"News\",Canal Um\n"
            + "http://127.0.0.1/one.m3u8\n"
            + "\n"
            + "#EXTINF:0,Canal Dois\n"
            + "http://127.0.0.1/two.m3u8\n";

    /**
     * Kept in a field so that returnToMain delivers results to the same MainActivity that
     * openPicker started.
     */
    private ActivityController<MainActivity> main;

    /** Starts MainActivity and opens the picker that it asks for. */
    private PeekFileActivity openPicker() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        // Building the picker from MainActivity's own request intent gives it whatever extras
        // MainActivity set.
        return Robolectric.buildActivity(PeekFileActivity.class, request.intent).setup().get();
    }

    /** Hands the picker's result to MainActivity and waits for tab 0 to show channels. */
    private void returnToMain(PeekFileActivity picker) {
        assertTrue(picker.isFinishing());
        // receiveResult matches this intent against the request MainActivity started, so it must
        // name the same PeekFileActivity component.
        Intent request = new Intent(main.get(), PeekFileActivity.class);
        shadowOf(main.get()).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> !shown(tab(main.get(), 0)).isEmpty());
    }

    @Test
    public void fileFromStorageIsStoredParsedAndShown() throws Exception {
        // The file goes under Robolectric's external storage directory so the picker's browser can
        // reach it through the listas folder.
        File file = new File(Environment.getExternalStorageDirectory(), "listas/tv.m3u");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        PeekFileActivity picker = openPicker();
        picker.findViewById(R.id.fab).performClick();

        shadowOf(picker).clickMenuItem(R.id.action_select_file);
        // Denying both requested permissions must show the permission toast.
        picker.onRequestPermissionsResult(282, new String[2], new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Por favor, aceite permissão para selecionar o arquivo iptv", ShadowToast.getTextOfLatestToast());

        // With both storage permissions granted, the same menu item opens the file browser dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(picker).clickMenuItem(R.id.action_select_file);
        ListView browser = TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Folders are listed with a trailing slash; clicking one descends into it, and then the
        // file can be clicked.
        browser.performItemClick(null, indexOf(browser, "listas/"), 0);
        browser.performItemClick(null, indexOf(browser, "tv.m3u"), 0);
        assertEquals(file.getPath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));

        returnToMain(picker);
        // Only two channels remain: the entry without a URL and the one without a name are
        // dropped, and the quoted comma does not split the title.
        assertEquals(Arrays.asList("Canal Um", "Canal Dois"), shown(tab(main.get(), 0)));
        PlaylistFile stored = TvApp.getInstance().getSelectedPlaylist();
        // The list is named after the file, and its category id is the File's hashCode, which
        // derives from the path, so the same file always gets the same id.
        assertEquals("tv.m3u", stored.name);
        assertEquals(file.hashCode(), stored.categoryId);
        assertEquals("tv.m3u", TestSupport.navigation(main.get()).categories.getActiveProfile().getName().getText());
        assertEquals(2, TvApp.getChannelRepository().getChannelsByCategory(stored.categoryId).size());

        // the same file added again replaces the list and its channels
        returnToMain(picker);
        // Re-adding the same file shows a dialog. Once it closes there must still be two channels
        // and one list, and the header holds the list plus the Mais... entry.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, TvApp.getChannelRepository().getAllChannels().size());
        assertEquals(1, TvApp.getInstance().getPlaylistCount());
        assertEquals(2, TestSupport.navigation(main.get()).categories.getProfiles().size());
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        // Fails the test when the browser lacks the name, rather than returning an index that
        // would click a wrong row.
        throw new AssertionError(name + " not listed");
    }

    private static void submitUrl(PeekFileActivity picker, String url) {
        shadowOf(picker).clickMenuItem(R.id.action_url);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the URL into the dialog's first EditText; OK then starts the download.
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listFromUrlIsDownloadedAndShown() throws Exception {
        HttpServer server = TestSupport.serve("/get.php", PLAYLIST.getBytes(StandardCharsets.UTF_8));
        try {
            PeekFileActivity picker = openPicker();
            submitUrl(picker, "http://127.0.0.1:" + server.getAddress().getPort() + "/get.php");
            // The download completes asynchronously, so the test polls until the picker finishes.
            waitFor(picker::isFinishing);
            String path = shadowOf(picker).getResultIntent().getStringExtra("file_path");
            // The downloaded list is saved under the app's files directory, and MainActivity
            // receives that local path, not the URL.
            assertTrue(path.startsWith(picker.getFilesDir().getPath()));
            returnToMain(picker);
            assertEquals(Arrays.asList("Canal Um", "Canal Dois"), shown(tab(main.get(), 0)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadShowsTheReasonAndReturnsNothing() throws Exception {
        HttpServer server = TestSupport.serve("/get.php", PLAYLIST.getBytes(StandardCharsets.UTF_8));
        try {
            PeekFileActivity picker = openPicker();
            // The server only knows /get.php, so /missing.m3u gets 404; the toast must carry that
            // status, and the picker stays open.
            submitUrl(picker, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.m3u");
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Falha ao baixar a lista: HTTP 404", ShadowToast.getTextOfLatestToast());
            assertTrue(!picker.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void storedListPickedInThePickerBecomesTheActiveList() {
        // storeList clears the selection before each add, so Segunda, stored last, is the list
        // shown at start.
        PlaylistFile first = storeList("Primeira", 11, "A1", "A2");
        storeList("Segunda", 22, "B1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shown(tab(main.get(), 0)).equals(Collections.singletonList("B1")));

        AccountHeader header = TestSupport.navigation(main.get()).categories;
        // Activating header profile 2 makes MainActivity request the picker; the list itself is
        // then chosen in the picker's recycler.
        header.setActiveProfile(header.getProfiles().get(2), true);
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        PeekFileActivity picker = Robolectric.buildActivity(PeekFileActivity.class, request).setup().get();
        RecyclerView lists = picker.findViewById(R.id.play_list_rec);
        // Clicking the first stored row, Primeira, returns the PlaylistFile itself in file_obj
        // rather than a path.
        TestSupport.item(lists, 0).performClick();
        assertEquals(first.categoryId, ((PlaylistFile) shadowOf(picker).getResultIntent().getSerializableExtra("file_obj")).categoryId);

        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // MainActivity then switches lists, so tab 0 shows A1 and A2 and Primeira becomes the
        // selected playlist.
        waitFor(() -> shown(tab(main.get(), 0)).equals(Arrays.asList("A1", "A2")));
        assertEquals(first.categoryId, TvApp.getInstance().getSelectedPlaylist().categoryId);
    }

    @Test
    public void restartShowsTheSelectedListWithoutThePicker() {
        storeList("Primeira", 11, "A1");
        storeList("Segunda", 22, "B1", "B2");
        // Marks B2, the second channel of category 22, as a favorite; after the restart tab 1
        // should show only B2.
        TvApp.getChannelRepository().setFavorite(TvApp.getChannelRepository().getChannelsByCategory(22).get(1), true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Imitates a restart: the first activity is torn down, TvApp.onCreate runs again, and a
        // new MainActivity is built.
        main.pause().stop().destroy();

        ((TvApp) RuntimeEnvironment.getApplication()).onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // With a selected list stored, the new activity must start nothing, not even the picker.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        waitFor(() -> shown(tab(main.get(), 0)).equals(Arrays.asList("B1", "B2")));
        waitFor(() -> shown(tab(main.get(), 1)).equals(Collections.singletonList("B2")));
        // Three profiles: one per stored list plus the extra entry.
        assertEquals(3, TestSupport.navigation(main.get()).categories.getProfiles().size());
    }
}
