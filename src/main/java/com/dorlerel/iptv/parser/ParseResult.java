/*
 * Plain holder for one parse outcome: the header info and a channel list that starts empty rather
 * than null.
 */
package com.dorlerel.iptv.parser;

import com.dorlerel.iptv.models.Channel;
import com.dorlerel.iptv.models.PlaylistInfo;

import java.util.ArrayList;
import java.util.List;

public class ParseResult {
    public PlaylistInfo info;
    public List<Channel> channels = new ArrayList<>();
}
