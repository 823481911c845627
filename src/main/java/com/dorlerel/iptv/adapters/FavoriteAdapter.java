/*
 * ChannelAdapter for the favourites tab, always in mode 0, that drops a row from both lists when
 * its mark is cleared.
 */
package com.dorlerel.iptv.adapters;

import android.content.Context;

import com.dorlerel.iptv.listeners.ChannelSelectListener;
import com.dorlerel.iptv.models.Channel;

import java.util.List;

/**
 * The favourites list: unmarking a channel removes it. The removal of the last one is notified as
 * one item removed at 0, which FavoriteFragment's observer takes for an empty list.
 */
public class FavoriteAdapter extends ChannelAdapter {

    public FavoriteAdapter(Context context, List<Channel> channels, ChannelSelectListener listener) {
        super(context, channels, listener, 0);
    }

    @Override
    protected void onFavoriteChanged(Channel channel, boolean favorite) {
        // The mark is stored first, and checking a box changes nothing in the list. Removal uses
        // object identity, since Channel defines no equals, and the bound channel is the same
        // object that allChannels holds.
        super.onFavoriteChanged(channel, favorite);
        if (!favorite) {
            allChannels.remove(channel);
            channels.remove(channel);
            if (channels.isEmpty()) {
                notifyItemRemoved(0);
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
