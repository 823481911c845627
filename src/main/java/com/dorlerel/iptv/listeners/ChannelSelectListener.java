/*
 * Implemented by the host activity, which channel fragments cast and pass to adapters.
 */
package com.dorlerel.iptv.listeners;

import com.dorlerel.iptv.models.Channel;

public interface ChannelSelectListener {
    void onChannelSelected(Channel channel);
}
