/*
 * Pager adapter for two fixed tabs: position 0 is the full channel list and 1 the favourites, with
 * titles at the same indexes.
 */
package com.dorlerel.iptv.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorlerel.iptv.fragments.AllChannelsFragment;
import com.dorlerel.iptv.fragments.FavoriteFragment;

/**
 * Holds the two tabs; getItem gives the held instances, which MainActivity configures.
 */
public class ChannelPagerAdapter extends FragmentPagerAdapter {

    /**
     * Created once with the adapter. getItem returns these same instances rather than new ones, so
     * the host can reach a tab's fragment by position.
     */
    private final Fragment[] fragments = {new AllChannelsFragment(), new FavoriteFragment()};
    private final String[] titles = {"Canais", "Favoritos"};

    public ChannelPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
