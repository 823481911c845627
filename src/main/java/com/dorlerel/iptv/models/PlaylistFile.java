/*
 * Serializable record of one stored playlist. No serialVersionUID is declared, so Java derives one
 * from the class, and changing its members can make the stored list file unreadable.
 */
package com.dorlerel.iptv.models;

import java.io.Serializable;

/**
 * A stored playlist. categoryId is the id its channels are stored under; a new list starts
 * selected.
 */
public class PlaylistFile implements Serializable {
    public String name;
    public String path;
    public long lastModified;
    public int categoryId;
    public boolean selected = true;

    public PlaylistFile(String name, String path, long lastModified, int categoryId) {
        this.name = name;
        this.path = path;
        this.lastModified = lastModified;
        this.categoryId = categoryId;
    }
}
