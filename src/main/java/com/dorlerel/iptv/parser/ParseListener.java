/*
 * Callbacks through which a parse delivers the header info and each finished entry, as flush does.
 */
package com.dorlerel.iptv.parser;

import com.dorlerel.iptv.models.ChannelInfo;
import com.dorlerel.iptv.models.PlaylistInfo;

public interface ParseListener {
    void onPlaylistInfo(PlaylistInfo info);

    void onChannel(ChannelInfo channel);
}
