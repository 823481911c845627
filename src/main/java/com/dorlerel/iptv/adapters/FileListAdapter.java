/*
 * RecyclerView adapter over the caller's list of stored playlists: each row shows a playlist name
 * and reports a tap to the OnPlaylistClickListener.
 */
package com.dorlerel.iptv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.models.PlaylistFile;

import java.util.List;

/**
 * Lists the stored playlists by name; a tap hands the list to the listener.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    public interface OnPlaylistClickListener {
        void onPlaylistClick(PlaylistFile playlist);
    }

    private final Context context;
    /**
     * The list is not copied, so the caller's own changes show once it notifies this adapter.
     */
    private final List<PlaylistFile> playlists;
    private final OnPlaylistClickListener listener;

    public FileListAdapter(Context context, List<PlaylistFile> playlists, OnPlaylistClickListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.playlist_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PlaylistFile playlist = playlists.get(position);
        holder.name.setText(playlist.name);
        // The lambda captures the PlaylistFile bound here, so a tap reports that object even if
        // the list changed after binding.
        holder.itemView.setOnClickListener(v -> listener.onPlaylistClick(playlist));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
