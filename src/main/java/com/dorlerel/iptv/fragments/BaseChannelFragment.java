/*
 * Shared base for the channel list fragments. It inflates a layout with a RecyclerView, a progress
 * bar and an error view, and showLoading, showChannels and showError each leave exactly one of the
 * three visible. It handles the common menu actions: refresh calls the subclass reload, the order
 * items store sortOrder and call the subclass applySort, and the view-type items swap the layout
 * manager and the adapter's viewMode. The host must be MainActivity, whose optionsMenu it reads,
 * and subclasses must call super.onViewCreated before loading so the views are bound.
 */
package com.dorlerel.iptv.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.activities.MainActivity;
import com.dorlerel.iptv.adapters.ChannelAdapter;

public abstract class BaseChannelFragment extends Fragment {

    /**
     * Public so that subclasses can read and replace the adapter. It is null until onViewCreated
     * binds it.
     */
    public RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView errorIcon;
    private TextView errorMessage;
    private View errorView;
    /**
     * Default sort key. The order menu items replace it with "name" or "category", and
     * AllChannelsFragment passes it to each new adapter.
     */
    protected String sortOrder = "mChannelName";

    /**
     * The three view-type menu items; the view-type branch below keeps exactly one of them
     * checked.
     */
    private int[] viewActionIds = {R.id.action_view_grid, R.id.action_view_list, R.id.action_view_tile};

    private Menu getOptionsMenu() {
        // The cast requires MainActivity as the host; any other activity throws ClassCastException
        // here.
        return ((MainActivity) getActivity()).optionsMenu;
    }

    // hides the recyclerview & error view, shows the progress view
    protected final void showLoading() {
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    // hides the progress view & error view, shows the recyclerview
    public final void showChannels(RecyclerView.Adapter adapter) {
        // The view-type switch passes the same adapter back in, and notifyDataSetChanged makes
        // every row bind again with the new viewMode.
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    // hides the recyclerview & progress view, shows the error view
    public final void showError(String message, int iconResId) {
        errorMessage.setText(message);
        // A value of -1 keeps whatever icon the error view already shows.
        if (iconResId != -1) {
            errorIcon.setImageResource(iconResId);
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public abstract void applySort(String sortOrder);

    // overridden by subclasses that load their own channel list
    public void reload() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment would receive no onCreateOptionsMenu or
        // onOptionsItemSelected callbacks.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_refresh:
                reload();
                return super.onOptionsItemSelected(item);
            case R.id.order_by_name:
                sortOrder = "name";
                item.setChecked(true);
                applySort(sortOrder);
                return super.onOptionsItemSelected(item);
            case R.id.order_by_category:
                sortOrder = "category";
                item.setChecked(true);
                applySort(sortOrder);
                return super.onOptionsItemSelected(item);
            case R.id.action_view_grid:
            case R.id.action_view_list:
            case R.id.action_view_tile:
                // Picking the view type that is already checked changes nothing and falls through
                // to the final return.
                if (!item.isChecked()) {
                    // Before the first load there is no adapter to switch, so the checked items
                    // stay as they are.
                    if (recyclerView.getAdapter() == null) {
                        return super.onOptionsItemSelected(item);
                    }
                    // Checks the item that was picked and unchecks the other two, keeping the
                    // three view types mutually exclusive.
                    for (int viewActionId : viewActionIds) {
                        if (itemId != viewActionId) {
                            getOptionsMenu().findItem(viewActionId).setChecked(false);
                        } else {
                            getOptionsMenu().findItem(viewActionId).setChecked(true);
                        }
                    }
                    // The toolbar's view-type button takes the icon of the chosen item, so it
                    // shows the current mode.
                    getOptionsMenu().findItem(R.id.action_view_type)
                            .setIcon(getOptionsMenu().findItem(itemId).getIcon());
                    // adapter view mode: 0 = grid, 1 = list, 2 = tile
                    int adapterMode = 0;
                    LinearLayoutManager layoutManager = null;
                    switch (itemId) {
                        case R.id.action_view_grid:
                            // Grid uses four columns, list one column and tile two columns. For
                            // example, tile sets a GridLayoutManager with span 2 and adapter mode
                            // 2.
                            layoutManager = new GridLayoutManager(getActivity(), 4);
                            adapterMode = 0;
                            break;
                        case R.id.action_view_list:
                            layoutManager = new LinearLayoutManager(getActivity());
                            adapterMode = 1;
                            break;
                        case R.id.action_view_tile:
                            layoutManager = new GridLayoutManager(getActivity(), 2);
                            adapterMode = 2;
                            break;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    ChannelAdapter adapter = (ChannelAdapter) recyclerView.getAdapter();
                    // viewMode is set before showChannels so that the rebinding it triggers
                    // already uses the new mode.
                    adapter.viewMode = adapterMode;
                    showChannels(adapter);
                    return super.onOptionsItemSelected(item);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.channel_recycler);
        progressBar = view.findViewById(R.id.progressBar);
        errorIcon = view.findViewById(R.id.error_icon);
        errorMessage = view.findViewById(R.id.error_message);
        errorView = view.findViewById(R.id.error_view);
        // The fragment starts in the loading state until a subclass calls showChannels or
        // showError.
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
