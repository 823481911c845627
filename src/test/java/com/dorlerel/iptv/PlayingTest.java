/*
 * Covers what follows a channel choice: the internal or external player dialog and its remembered
 * setting, PlayerActivity reaching ready or failing into retry and cancel dialogs, and the drawer
 * items that launch mail, store and share intents. The MainActivity tests start from one stored
 * list through startWithChannel. Dialogs are always read as ShadowDialog's latest dialog, so the
 * order of clicks decides which dialog each helper touches. PlayerActivity is fed by a local
 * HttpServer that serves a generated WAV file.
 */
package com.dorlerel.iptv;

import static android.os.Looper.getMainLooper;
import static com.dorlerel.iptv.TestSupport.item;
import static com.dorlerel.iptv.TestSupport.shown;
import static com.dorlerel.iptv.TestSupport.storeList;
import static com.dorlerel.iptv.TestSupport.tab;
import static com.dorlerel.iptv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.activities.PlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.sun.net.httpserver.HttpServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 9 and 10. */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    /**
     * Stores one list in category 11 with the single channel A1 before MainActivity starts, then
     * waits until tab 0 lists it.
     */
    private static MainActivity startWithChannel() {
        storeList("Lista", 11, "A1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shown(tab(activity, 0)).isEmpty());
        return activity;
    }

    /** The internal, external and "do not show again" boxes of the latest dialog. */
    private static ViewGroup choiceBoxes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first CheckBox found depth-first and returns its parent, so the boxes can be
        // addressed by child index.
        return (ViewGroup) TestSupport.find(dialog.getWindow().getDecorView(), CheckBox.class).getParent();
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling afterwards lets work posted by the click, such as starting an activity, run
        // before the test checks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void channelPlaysInternallyThenExternallyAndTheChoiceSticks() {
        MainActivity activity = startWithChannel();
        View channel = item(tab(activity, 0).recyclerView, 0);
        // The first click shows the choice dialog, and OK with the default box starts
        // PlayerActivity with the stream URL in ch_stream_url.
        channel.performClick();
        pressOk();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), played.getComponent().getClassName());
        assertEquals("http://127.0.0.1/A1", played.getStringExtra("ch_stream_url"));

        channel.performClick();
        // Checks external (index 1) and do not show again (index 2); the next assertion expects
        // that checking external also clears internal.
        choiceBoxes().getChildAt(1).performClick();
        choiceBoxes().getChildAt(2).performClick();
        assertTrue(((CheckBox) choiceBoxes().getChildAt(1)).isChecked() && !((CheckBox) choiceBoxes().getChildAt(0)).isChecked());
        Dialog choice = ShadowDialog.getLatestDialog();
        pressOk();
        // With the choice saved, this click opens no new dialog (the latest is still the old one)
        // and goes straight to the external player.
        channel.performClick();
        assertSame(choice, ShadowDialog.getLatestDialog());
        // Two chooser intents are expected: one from the OK that saved the choice, and one from
        // the click after it.
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("video/*", view.getType());
            assertEquals("http://127.0.0.1/A1", view.getDataString());
        }
    }

    /** One second of 8 kHz 16-bit mono silence. */
    private static byte[] wav() {
        // 16000 data bytes is one second: 8000 samples per second times 2 bytes per 16-bit mono
        // sample.
        int data = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the standard 44-byte RIFF/WAVE header: RIFF size 36 + data, a 16-byte PCM fmt
        // chunk (format 1, 1 channel, 8000 Hz, byte rate 16000, block align 2, 16 bits), then the
        // data chunk size. The samples stay zero from allocate, which is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    private static PlayerActivity play(HttpServer server, String path) {
        // Uses the port the server actually bound, because serve binds port 0.
        Intent intent = new Intent().putExtra("ch_stream_url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playerReachesReadyOrOffersRetryAndNo() throws Exception {
        HttpServer server = TestSupport.serve("/a.wav", wav());
        try {
            PlayerActivity player = play(server, "/a.wav");
            // The progress bar going GONE is taken as the player having reached ready.
            waitFor(() -> player.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            player.onBackPressed();
            assertTrue(player.isFinishing());
            // After back, the activity must be finishing and its ExoPlayer, read from the private
            // player field by reflection, must be in STATE_IDLE.
            SimpleExoPlayer exo = ReflectionHelpers.getField(player, "player");
            assertEquals(Player.STATE_IDLE, exo.getPlaybackState());

            // The server answers 404 for /missing.wav, so playback fails and an error dialog
            // appears.
            PlayerActivity failing = play(server, "/missing.wav");
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // Positive on the first dialog retries; a second, different dialog must then appear,
            // and its negative button must finish the activity.
            Dialog first = ShadowDialog.getLatestDialog();
            ((AlertDialog) first).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != first);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(failing.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    private static Intent clickDrawerItem(MainActivity activity, String tag) {
        Drawer drawer = TestSupport.navigation(activity).drawer;
        for (IDrawerItem item : drawer.getDrawerItems()) {
            // Matches items by tag; selecting with the second argument true runs the same listener
            // that a tap would.
            if (tag.equals(item.getTag())) {
                drawer.setSelectionAtPosition(drawer.getPosition(item), true);
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsStartTheirIntents() {
        MainActivity activity = startWithChannel();
        // choice_player starts no activity and only shows the player choice dialog; confirming
        // that dialog starts nothing either.
        assertNull(clickDrawerItem(activity, "choice_player"));
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        pressOk();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Contact and share arrive wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT; rate is a direct ACTION_VIEW.
        Intent mail = clickDrawerItem(activity, "contact").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        Intent rate = clickDrawerItem(activity, "rate");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("?id=com.dorlerel.iptv"));
        Intent share = clickDrawerItem(activity, "share").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("IPTV https://"));
    }
}
