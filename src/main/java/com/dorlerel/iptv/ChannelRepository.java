/*
 * Stores channels as binary records in one app file and favourite marks as a set of string keys in
 * SharedPreferences, and joins the two on every read. addChannel appends one record per call, and
 * removeChannels rewrites the file with the records of every other list. getAllChannels reads the
 * whole file into new Channel objects and takes each favourite flag from the key set. All file
 * access goes through synchronized methods of the one instance, so a rewrite and an append never
 * interleave.
 */
package com.dorlerel.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlerel.iptv.models.Channel;
import com.dorlerel.iptv.models.ChannelInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stored channels, appended to a file of the app as they are parsed, and the favourite marks,
 * kept in SharedPreferences by list, name and URL.
 */
public class ChannelRepository {

    private final File channelsFile;
    private final SharedPreferences favorites;

    ChannelRepository(Context context) {
        channelsFile = new File(context.getFilesDir(), "channels.dat");
        favorites = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    /**
     * A favourite is identified by list id, name and URL joined by newlines, so 11, "A1" and "u"
     * give "11\nA1\nu". removeChannels leaves keys untouched, so storing list 11 again with the
     * same channel brings its mark back.
     */
    private static String key(Channel channel) {
        return channel.categoryId + "\n" + channel.name + "\n" + channel.url;
    }

    public synchronized void addChannel(Channel channel) {
        writeChannels(Collections.singletonList(channel), true);
    }

    /**
     * Reads, filters and rewrites under the lock. When no other list has channels, the file is
     * truncated to zero bytes, which getAllChannels reads as an empty list.
     */
    synchronized void removeChannels(int categoryId) {
        List<Channel> kept = new ArrayList<>();
        for (Channel channel : getAllChannels()) {
            if (channel.categoryId != categoryId) {
                kept.add(channel);
            }
        }
        writeChannels(kept, false);
    }

    /**
     * A record is an int followed by three writeUTF strings, each with a 2-byte length prefix.
     * writeUTF throws NullPointerException on null, so name and url must be set, while a null
     * groupTitle is written as "" and reads back as "". A string longer than 65535 encoded bytes
     * fails with an IOException, which is rethrown unchecked.
     */
    private void writeChannels(List<Channel> channels, boolean append) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(channelsFile, append)))) {
            for (Channel channel : channels) {
                out.writeInt(channel.categoryId);
                out.writeUTF(channel.name);
                out.writeUTF(channel.url);
                out.writeUTF(channel.groupTitle == null ? "" : channel.groupTitle);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Channels can't be stored", e);
        }
    }

    public synchronized List<Channel> getAllChannels() {
        List<Channel> channels = new ArrayList<>();
        if (!channelsFile.exists()) {
            return channels;
        }
        // The set is read once per call; when none is stored, no channel is marked.
        Set<String> favoriteKeys = favorites.getStringSet("keys", new HashSet<>());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(channelsFile)))) {
            while (true) {
                int categoryId;
                // A clean end of file is only detected here, between records. An end inside a
                // record throws from readUTF and is rethrown as the IllegalStateException below.
                try {
                    categoryId = in.readInt();
                } catch (EOFException end) {
                    return channels;
                }
                ChannelInfo info = new ChannelInfo();
                info.name = in.readUTF();
                info.url = in.readUTF();
                info.groupTitle = in.readUTF();
                Channel channel = new Channel(info, categoryId);
                channel.favorite = favoriteKeys.contains(key(channel));
                channels.add(channel);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Stored channels can't be read", e);
        }
    }

    public List<Channel> getChannelsByCategory(int categoryId) {
        List<Channel> channels = new ArrayList<>();
        for (Channel channel : getAllChannels()) {
            if (channel.categoryId == categoryId) {
                channels.add(channel);
            }
        }
        return channels;
    }

    public List<Channel> getFavoriteChannels() {
        List<Channel> channels = new ArrayList<>();
        for (Channel channel : getAllChannels()) {
            if (channel.favorite) {
                channels.add(channel);
            }
        }
        return channels;
    }

    public synchronized void setFavorite(Channel channel, boolean favorite) {
        // SharedPreferences does not allow changing the set it returns, so a copy is edited and
        // written back, and commit writes it synchronously. The passed channel's flag is set as
        // well, because reads hand out separate objects that would not see the change.
        Set<String> keys = new HashSet<>(favorites.getStringSet("keys", new HashSet<>()));
        if (favorite) {
            keys.add(key(channel));
        } else {
            keys.remove(key(channel));
        }
        favorites.edit().putStringSet("keys", keys).commit();
        channel.favorite = favorite;
    }
}
