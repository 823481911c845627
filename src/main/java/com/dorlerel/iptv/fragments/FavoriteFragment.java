/*
 * Shows the channels marked as favourite. reload runs on every onResume, so favourites changed on
 * other screens appear when the user returns. Each loaded FavoriteAdapter gets an observer that
 * switches to the empty message on a removal, search is hidden, and sorting is ignored.
 */
package com.dorlerel.iptv.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.TvApp;
import com.dorlerel.iptv.adapters.FavoriteAdapter;
import com.dorlerel.iptv.listeners.ChannelSelectListener;
import com.dorlerel.iptv.models.Channel;

import java.util.List;

public final class FavoriteFragment extends BaseChannelFragment {

    /**
     * Shows the empty message whenever the adapter reports a removal that starts at position 0 and
     * covers one item. The decision rests only on the reported range.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            if (positionStart == 0 && itemCount == 1) {
                showError("Nenhum Canal Favorito!", R.drawable.ic_favorite_black_24dp);
            }
            Log.d("FavoriteFragment", "onItemRangeRemoved: itemcount " + itemCount);
            Log.d("FavoriteFragment", "onItemRangeRemoved: positionStart " + positionStart);
        }
    };

    @SuppressLint("StaticFieldLeak")
    public final void reload() {
        showLoading();
        (new AsyncTask() {
            protected Object doInBackground(Object objects[]) {
                // Runs off the main thread. A null or empty result is treated as "no favourites"
                // in onPostExecute.
                return TvApp.getChannelRepository().getFavoriteChannels();
            }

            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object obj) {
                List<Channel> channels = (List<Channel>) obj;
                if (channels != null && channels.size() > 0) {
                    FavoriteAdapter channelAdapter = new FavoriteAdapter(getContext(),
                            channels,
                            (ChannelSelectListener) getActivity());
                    // A new adapter is built on every reload, so the observer is registered on
                    // each one for removals to be seen.
                    channelAdapter.registerAdapterDataObserver(adapterObserver);
                    showChannels(channelAdapter);
                    return;
                } else {
                    showError("Nenhum Canal Favorito!", R.drawable.ic_favorite_black_24dp);
                }
            }

        }).execute(new Void[0]);
    }

    /**
     * Left empty, so the sort menu items only change the stored sortOrder for this fragment.
     */
    public final void applySort(String sortOrder) {
    }

    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Hides the search item that AllChannelsFragment shows.
        menu.findItem(R.id.app_bar_search).setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public final void onResume() {
        super.onResume();
        // BaseChannelFragment.onViewCreated has bound the views before onResume runs, so reload
        // can use them. This call also makes the first load.
        reload();
    }

}
