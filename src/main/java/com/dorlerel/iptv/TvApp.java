/*
 * Creates the one ChannelRepository when the process starts and keeps the playlists as a
 * Java-serialized ArrayList of PlaylistFile in an app file. Every getter deserializes the file
 * again. Each change reads the list, edits it and writes it back whole while holding the instance
 * lock, so changes from two threads do not lose each other. The static getters give null until
 * onCreate has run.
 */
package com.dorlerel.iptv;

import android.app.Application;

import com.dorlerel.iptv.models.Channel;
import com.dorlerel.iptv.models.PlaylistFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stored playlists in a file of the app and their channels in the ChannelRepository.
 * Each read gives new objects, so a caller changes nothing stored until it writes it back.
 */
public class TvApp extends Application {

    private static TvApp instance;
    private static ChannelRepository channelRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        channelRepository = new ChannelRepository(this);
    }

    public static TvApp getInstance() {
        return instance;
    }

    public static ChannelRepository getChannelRepository() {
        return channelRepository;
    }

    private File playlistsFile() {
        return new File(getFilesDir(), "playlists.dat");
    }

    /**
     * The cast holds because the file only ever holds the ArrayList written by savePlaylists. A
     * missing file gives an empty list. Unreadable content, including a PlaylistFile class whose
     * members changed since writing, ends in an IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<PlaylistFile> getPlaylists() {
        if (!playlistsFile().exists()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(playlistsFile()))) {
            return (List<PlaylistFile>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Stored playlists can't be read", e);
        }
    }

    private synchronized void savePlaylists(List<PlaylistFile> playlists) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(playlistsFile()))) {
            // The copy makes the written object an ArrayList whatever list the caller passed. The
            // file is overwritten, not appended.
            out.writeObject(new ArrayList<>(playlists));
        } catch (IOException e) {
            throw new IllegalStateException("Playlists can't be stored", e);
        }
    }

    public int getPlaylistCount() {
        return getPlaylists().size();
    }

    /**
     * Returns the first list marked selected, in stored order, or null when none is marked.
     */
    public PlaylistFile getSelectedPlaylist() {
        for (PlaylistFile f : getPlaylists()) {
            if (f.selected) {
                return f;
            }
        }
        return null;
    }

    public PlaylistFile getPlaylist(int categoryId) {
        for (PlaylistFile f : getPlaylists()) {
            if (f.categoryId == categoryId) {
                return f;
            }
        }
        return null;
    }

    /**
     * A list whose categoryId is stored already is replaced, with its channels.
     */
    public synchronized void addPlaylist(PlaylistFile playlist) {
        // The old entry and its stored channels are removed before the new entry is appended at
        // the end. Channels stored under this id before this call are therefore deleted, so the
        // new list's channels must be added after it.
        List<PlaylistFile> playlists = getPlaylists();
        removePlaylist(playlists, playlist.categoryId);
        channelRepository.removeChannels(playlist.categoryId);
        playlists.add(playlist);
        savePlaylists(playlists);
    }

    /**
     * Keeps the list's position and leaves its channels alone. For ids [11, 22, 33], updating 22
     * removes it at index 1 and inserts it back there, while updating 44 appends it at index 3.
     */
    public synchronized void updatePlaylist(PlaylistFile playlist) {
        List<PlaylistFile> playlists = getPlaylists();
        int index = removePlaylist(playlists, playlist.categoryId);
        playlists.add(index, playlist);
        savePlaylists(playlists);
    }

    /**
     * Removes the list with this categoryId and gives its index, or the new size when none was.
     */
    private static int removePlaylist(List<PlaylistFile> playlists, int categoryId) {
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).categoryId == categoryId) {
                playlists.remove(i);
                return i;
            }
        }
        return playlists.size();
    }

    public synchronized void resetSelection() {
        List<PlaylistFile> playlists = getPlaylists();
        for (PlaylistFile f : playlists) {
            f.selected = false;
        }
        savePlaylists(playlists);
    }

    public void addChannel(Channel channel) {
        channelRepository.addChannel(channel);
    }
}
