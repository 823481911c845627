/*
 * Plain holder with public fields and no behaviour.
 */
package com.dorlerel.iptv.models;

/**
 * The attributes of a playlist's #EXTM3U header.
 */
public class PlaylistInfo {
    public String name;
    public String type;
    public String dlnaExtras;
    public String plugin;
}
