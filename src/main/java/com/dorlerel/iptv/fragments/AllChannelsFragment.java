/*
 * Lists channels from the repository, either all of them or one category's. reload shows the
 * loading state, queries the repository on a background AsyncTask, and on the main thread either
 * shows a new ChannelAdapter, sorted by the current sortOrder, or shows the empty-list error.
 * onViewCreated triggers the first load, and the search view in the options menu filters the
 * current adapter as the text changes.
 */
package com.dorlerel.iptv.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.TvApp;
import com.dorlerel.iptv.adapters.ChannelAdapter;
import com.dorlerel.iptv.listeners.ChannelSelectListener;

import java.util.List;

public final class AllChannelsFragment extends BaseChannelFragment {

    /**
     * -1 selects all channels, and any other value is used as a category id. It must be set before
     * onViewCreated runs reload for the first load to use it.
     */
    public int categoryId = -1;

    @SuppressLint("StaticFieldLeak")
    public final void reload() {
        showLoading();
        (new AsyncTask() {
            // Runs off the main thread, so the repository query does not block the UI. The result
            // is passed as a plain Object to onPostExecute.
            protected Object doInBackground(Object[] objects) {
                if (categoryId == -1) {
                    return TvApp.getChannelRepository().getAllChannels();
                } else {
                    return TvApp.getChannelRepository().getChannelsByCategory(categoryId);
                }
            }

            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object o) {
                List channels = (List) o;
                // Both a null result and an empty list lead to the error view instead of an empty
                // grid.
                if (channels != null && channels.size() > 0) {
                    // Keeps the view mode of the list being replaced and the chosen sort order.
                    ChannelAdapter channelAdapter = new ChannelAdapter(getContext(),
                            channels,
                            (ChannelSelectListener) getActivity(),
                            recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemViewType(0) : 0);
                    showChannels(channelAdapter);
                    // Sorting comes after showChannels, because applySort acts on whatever adapter
                    // the RecyclerView currently holds.
                    applySort(sortOrder);
                } else {
                    showError("Nenhum canal iptv foi adicionado!", R.drawable.ic_no_channels_icon);
                }

            }

        }).execute(new Void[0]);
    }

    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // With no attached activity there is no SearchManager or component name to read, so the
        // menu is left as it is.
        if (getActivity() == null) {
            return;
        }
        // FavoriteFragment hides this item, so each fragment sets its visibility itself.
        menu.findItem(R.id.app_bar_search).setVisible(true);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
            searchView.setIconifiedByDefault(true);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String text) {
                // Both submit and every text change filter the list, and returning true tells the
                // SearchView the query has been handled.
                filterChannels(text);
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String text) {
                filterChannels(text);
                return true;
            }

        });
    }

    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        reload();
    }

    /**
     * Does nothing until reload has set an adapter, so typing before the first load has no effect.
     */
    public final void filterChannels(String text) {
        if (recyclerView.getAdapter() != null) {
            ((ChannelAdapter) recyclerView.getAdapter()).getFilter().filter(text);
        }
    }

    // passes the chosen sort order to the channel adapter
    public final void applySort(String sortOrder) {
        if (recyclerView.getAdapter() != null) {
            ((ChannelAdapter) recyclerView.getAdapter()).sortBy(sortOrder);
        }
    }

}
