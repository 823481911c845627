/*
 * Shows channels by name with a favourite checkbox, tells the listener which channel was tapped
 * and writes checkbox changes to the ChannelRepository. It keeps two lists: allChannels, the full
 * copy given at construction, and channels, the rows on screen, which the filter replaces with
 * matches from allChannels. sortBy orders both lists, so later searches keep the chosen order.
 * Subclasses reach both lists and the favourite hook.
 */
package com.dorlerel.iptv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.TvApp;
import com.dorlerel.iptv.listeners.ChannelSelectListener;
import com.dorlerel.iptv.models.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists channels with a favourite toggle. viewMode (0 = grid, 1 = list, 2 = tile) is the view
 * type of every item. The filter matches names in the whole list, ignoring case.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> implements Filterable {

    /**
     * Read on each getItemViewType call, so a new value reaches rows as they are next bound.
     */
    public int viewMode;
    private final Context context;
    private final ChannelSelectListener listener;
    protected final List<Channel> allChannels;
    protected List<Channel> channels;

    public ChannelAdapter(Context context, List<Channel> channels, ChannelSelectListener listener, int viewMode) {
        this.context = context;
        // Both lists are copies, so the caller's list and the two adapter lists never share
        // changes.
        this.allChannels = new ArrayList<>(channels);
        this.channels = new ArrayList<>(channels);
        this.listener = listener;
        this.viewMode = viewMode;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CheckBox favorite;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.channel_name);
            favorite = itemView.findViewById(R.id.channel_favorite);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same layout, so the type only keeps holders of different modes
        // apart in the RecyclerView's recycling.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.name.setText(channel.name);
        holder.itemView.setOnClickListener(v -> listener.onChannelSelected(channel));
        // The old listener is detached before setChecked. Otherwise checking a recycled row would
        // fire the listener of the channel bound before and store its favourite mark.
        holder.favorite.setOnCheckedChangeListener(null);
        holder.favorite.setChecked(channel.favorite);
        holder.favorite.setOnCheckedChangeListener((button, checked) -> onFavoriteChanged(channel, checked));
    }

    /**
     * Called on every user toggle. FavoriteAdapter overrides it to drop unmarked rows.
     */
    protected void onFavoriteChanged(Channel channel, boolean favorite) {
        TvApp.getChannelRepository().setFavorite(channel, favorite);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * "name" orders by channel name, "category" by group title.
     */
    public void sortBy(String sortOrder) {
        Comparator<Channel> comparator;
        if ("name".equals(sortOrder)) {
            comparator = (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        } else if ("category".equals(sortOrder)) {
            comparator = (a, b) -> String.valueOf(a.groupTitle).compareToIgnoreCase(String.valueOf(b.groupTitle));
        } else {
            return;
        }
        // Both lists are sorted, so the shown rows and any later filter result keep the same
        // order. Collections.sort is stable, so ties keep their previous order. String.valueOf
        // turns a null name or title into "null", which sorts as that word. An unknown order
        // returns without redrawing.
        Collections.sort(allChannels, comparator);
        Collections.sort(channels, comparator);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Runs on the Filter's worker thread. Lowercasing both sides makes "AR" match
                // "charlie". A null or empty query is contained in every name, so it brings back
                // the whole list in allChannels order.
                String query = text == null ? "" : text.toString().toLowerCase();
                List<Channel> found = new ArrayList<>();
                for (Channel channel : allChannels) {
                    if (String.valueOf(channel.name).toLowerCase().contains(query)) {
                        found.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the main thread. The shown list becomes the result list, and allChannels
                // is left as it was.
                channels = (List<Channel>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
