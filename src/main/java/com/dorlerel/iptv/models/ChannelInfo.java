/*
 * Plain holder of parsed fields; the Channel constructor keeps only name, url and groupTitle.
 */
package com.dorlerel.iptv.models;

/**
 * One #EXTINF entry as the parser reads it, before it is stored as a Channel.
 */
public class ChannelInfo {
    public String name;
    public int duration;
    public String logo;
    public String groupTitle;
    public String type;
    public String dlnaExtras;
    public String plugin;
    public String url;
}
