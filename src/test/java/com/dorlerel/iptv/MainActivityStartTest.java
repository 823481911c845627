/*
 * Starts MainActivity with nothing stored and checks the first-run path. It should ask
 * PeekFileActivity for a result, build the drawer and the account header, show the empty-list
 * error in the first tab, and keep the ad banner hidden.
 */
package com.dorlerel.iptv;

import static android.os.Looper.getMainLooper;
import static com.dorlerel.iptv.TestSupport.tab;
import static com.dorlerel.iptv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.activities.PeekFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 1 (and the hidden banner of job 11). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startWithNothingStoredBuildsTheDrawerAndOpensThePicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work MainActivity posted during setup before its started
        // intents are read.
        shadowOf(getMainLooper()).idle();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PeekFileActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(735, picker.requestCode);
        DrawerLayout drawer = TestSupport.find(activity.getWindow().getDecorView(), DrawerLayout.class);
        assertEquals(4, TestSupport.navigation(activity).drawer.getDrawerItems().size());
        assertNotNull(drawer);
        // Even with no list stored, the header already holds a first profile labeled Mais....
        assertEquals("Mais...", TestSupport.navigation(activity).categories.getProfiles().get(0).getName().getText());

        // The error view appears asynchronously, so the test polls with waitFor instead of
        // asserting after a single idle.
        waitFor(() -> tab(activity, 0).getView().findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals("Nenhum canal iptv foi adicionado!",
                ((TextView) tab(activity, 0).getView().findViewById(R.id.error_message)).getText().toString());
        // The stub AdView always reports a failed load, and the banner is expected to end up GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
