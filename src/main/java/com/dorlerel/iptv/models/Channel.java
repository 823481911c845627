/*
 * Plain data holder. favorite is not part of the stored record; ChannelRepository sets it from its
 * key set on each read.
 */
package com.dorlerel.iptv.models;

/**
 * A stored channel of the playlist whose id is categoryId.
 */
public class Channel {
    public String name;
    public String url;
    public String groupTitle;
    public int categoryId;
    public boolean favorite;

    public Channel(ChannelInfo info, int categoryId) {
        this.name = info.name;
        this.url = info.url;
        this.groupTitle = info.groupTitle;
        this.categoryId = categoryId;
    }
}
