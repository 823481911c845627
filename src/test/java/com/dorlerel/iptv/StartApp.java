/*
 * Launches MainActivity under Robolectric and prints the application class, the toolbar title,
 * every tab label and the activity it started, as a manual smoke run with no assertions.
 */
package com.dorlerel.iptv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.dorlerel.iptv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: launches MainActivity in Robolectric and prints what it shows.
 * Not a test of the suite (its name matches no Surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so that work posted during setup has run before anything is read.
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Shows which Application subclass Robolectric created for the run.
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Toolbar title: " + toolbar.getTitle());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Prints "nothing" when no activity was started, since a null intent has no component to
        // read.
        System.out.println("Started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
    }
}
