/*
 * Builds the drawer's account header and the drawer builder once, from the host's toolbar, saved
 * state and two listeners. The header starts with only the "Mais..." setting entry, and
 * addPlaylist keeps that entry last by inserting each playlist profile just before it. Choices in
 * the header reach headerListener, and item clicks reach itemListener, which tells the items apart
 * by their string tags.
 */
package com.dorlerel.iptv.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dorlerel.iptv.listeners.DrawerItemListener;
import com.dorlerel.iptv.models.PlaylistFile;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;

/**
 * The drawer: its header lists the playlists as profiles (identifier = categoryId) above the
 * "Mais..." entry, and its items carry the tags that MainActivity switches on. The host builds
 * drawerBuilder and stores the result in drawer.
 */
public class NavigationController {

    public DrawerBuilder drawerBuilder;
    public Drawer drawer;
    public AccountHeader categories;

    public NavigationController(Activity activity, Toolbar toolbar, Bundle savedInstanceState,
                                DrawerItemListener itemListener,
                                AccountHeader.OnAccountHeaderListener headerListener) {
        // The header is built first because the drawer builder takes it. Both restore from the
        // same saved state.
        categories = new AccountHeaderBuilder()
                .withActivity(activity)
                .withSavedInstance(savedInstanceState)
                .addProfiles(new ProfileSettingDrawerItem().withName("Mais..."))
                .withOnAccountHeaderListener(headerListener)
                .build();

        drawerBuilder = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withAccountHeader(categories)
                .withSavedInstance(savedInstanceState)
                .withOnDrawerItemClickListener(itemListener)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName("Escolher o player").withTag("choice_player"),
                        new PrimaryDrawerItem().withName("Contato").withTag("contact"),
                        new PrimaryDrawerItem().withName("Avaliar o app").withTag("rate"),
                        new PrimaryDrawerItem().withName("Compartilhar").withTag("share"));
    }

    /**
     * Adds the list's profile before "Mais...", in place of one with the same categoryId, and makes
     * it the active one when the list is selected.
     */
    public void addPlaylist(PlaylistFile playlist) {
        // Removing any profile with this identifier first makes a repeated add replace the entry
        // rather than show it twice.
        categories.removeProfileByIdentifier(playlist.categoryId);
        ProfileDrawerItem profile = new ProfileDrawerItem()
                .withName(playlist.name)
                .withIdentifier(playlist.categoryId);
        // size - 1 is the index of "Mais..." as long as it stays the last profile. From [Lista A,
        // Mais...], a new list goes in at 1, giving [Lista A, Lista B, Mais...].
        categories.addProfile(profile, categories.getProfiles().size() - 1);
        // When several selected lists are added in turn, the last one added ends up active.
        if (playlist.selected) {
            categories.setActiveProfile(profile);
        }
    }
}
