/*
 * Hosts the channel pager, the navigation drawer (one profile per playlist) and the banner and
 * interstitial ads, and sends a tapped channel to a player. A playlist comes back from
 * PeekFileActivity under request code 735, either as a known PlaylistFile, which only activates
 * its drawer profile, or as a file path. A path is registered with TvApp and the drawer, then
 * parsed off the main thread by PlaylistLoadTask. That task reads the file line by line, turns
 * #EXTM3U and #EXTINF lines into PlaylistInfo and ChannelInfo, stores each channel that has a name
 * and URL in TvApp, and finally shows the list on the first pager page. The player choice lives in
 * the "MainActivity" preferences under "player_type" and "show_choice_player" and is read on every
 * channel tap.
 */
package com.dorlerel.iptv.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.TvApp;
import com.dorlerel.iptv.adapters.ChannelAdapter;
import com.dorlerel.iptv.adapters.ChannelPagerAdapter;
import com.dorlerel.iptv.models.Channel;
import com.dorlerel.iptv.models.ChannelInfo;
import com.dorlerel.iptv.models.PlaylistFile;
import com.dorlerel.iptv.models.PlaylistInfo;
import com.dorlerel.iptv.parser.ParseListener;
import com.dorlerel.iptv.parser.ParseResult;
import com.dorlerel.iptv.parser.M3uParser;
import com.dorlerel.iptv.navigation.NavigationController;
import com.dorlerel.iptv.fragments.AllChannelsFragment;
import com.dorlerel.iptv.utils.AppUtils;
import com.dorlerel.iptv.listeners.ChannelSelectListener;
import com.dorlerel.iptv.listeners.DrawerItemListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.materialdrawer.AccountHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Acts as the listener for channel taps, drawer item clicks and drawer profile switches, so all
 * three arrive in this one activity.
 */
public class MainActivity extends AppCompatActivity  implements ChannelSelectListener,
        DrawerItemListener, AccountHeader.OnAccountHeaderListener{

    private ViewPager viewPager;
    /**
     * Page 0 of this adapter is cast to AllChannelsFragment in several places, so the adapter's
     * first item must stay that fragment type.
     */
    private ChannelPagerAdapter pagerAdapter;
    private NavigationController navigationController;
    /**
     * Created and loaded in onCreate; playInternal reads it without a null check, so it must be
     * set before any channel can be played.
     */
    InterstitialAd interstitialAd;

    /**
     * Stays null until the framework calls onCreateOptionsMenu.
     */
    public Menu optionsMenu;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The two player boxes act as a pair seeded from "player_type", which defaults to true
     * (internal). The listener runs only from the Ok button, so closing the dialog any other way
     * saves nothing and plays nothing.
     */
    private  void showPlayerChoiceDialog(DialogInterface.OnDismissListener listener) {

        SharedPreferences sp = getSharedPreferences("MainActivity",MODE_PRIVATE);

        final boolean isInternal = sp.getBoolean("player_type",true);

        final CheckBox internalPlayerOption = new CheckBox(this);
        internalPlayerOption.setText(getString(R.string.internal_player));
        final CheckBox externalPlayerOption = new CheckBox(this);
        externalPlayerOption.setText(getString(R.string.external_player));

        final CheckBox showAgain = new CheckBox(this);
        showAgain.setText(getString(R.string.show_again));
        showAgain.setChecked(false);
        // The "show again" box writes "show_choice_player" as soon as it changes, not on Ok; once
        // true, onChannelSelected skips this dialog.
        showAgain.setOnCheckedChangeListener((buttonView, isChecked) -> saveShowChoiceSetting(buttonView, isChecked));
        internalPlayerOption.setChecked(isInternal);
        externalPlayerOption.setChecked(!isInternal);
        // A click first toggles the clicked box, then sets the other to its opposite: with
        // internal checked, tapping internal unchecks it and checks external.
        internalPlayerOption.setOnClickListener((v) -> syncExternalCheck(externalPlayerOption, internalPlayerOption, v));
        externalPlayerOption.setOnClickListener((v) -> syncInternalCheck(internalPlayerOption, externalPlayerOption, v));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(internalPlayerOption);
        layout.addView(externalPlayerOption);
        layout.addView(showAgain);

        // Title and button texts are literals here, not string resources.
        new AlertDialog.Builder(this)
                .setTitle("Escolha o player favorito")
                .setView(layout)
                .setPositiveButton("Ok", (dialog, which) -> savePlayerChoice(internalPlayerOption, listener,dialog, which))
                .show();
    }

    private static void syncInternalCheck(CheckBox internalPlayerOption, CheckBox externalPlayerOption, View v) {
        internalPlayerOption.setChecked(!externalPlayerOption.isChecked());
    }

    private static void syncExternalCheck(CheckBox externalPlayerOption, CheckBox internalPlayerOption, View v) {
        externalPlayerOption.setChecked(!internalPlayerOption.isChecked());
    }

    /**
     * Only the internal box is stored because the click handlers keep the external box its
     * inverse. Calling the listener's onDismiss with this dialog is what starts playback when the
     * dialog was opened from onChannelSelected.
     */
    private void savePlayerChoice(CheckBox internalPlayerOption, DialogInterface.OnDismissListener listener, DialogInterface dialog, int which) {
        SharedPreferences sp = getSharedPreferences("MainActivity",MODE_PRIVATE);
        sp.edit().putBoolean("player_type",internalPlayerOption.isChecked()).apply();

        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    private  void saveShowChoiceSetting(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sp = getSharedPreferences("MainActivity",MODE_PRIVATE);
        sp.edit().putBoolean("show_choice_player",isChecked).apply();
    }

    /**
     * Reads "player_type" again instead of taking it from the dialog, so the value
     * savePlayerChoice has just applied is the one used.
     */
    private void playWithPreference(Channel selected, DialogInterface dialog) {

        //get preference
        SharedPreferences sp = getSharedPreferences("MainActivity",MODE_PRIVATE);
        boolean isInternal = sp.getBoolean("player_type",true);

        if (isInternal)
            playInternal(selected);
        else
            playViaChooser(selected);

    }

    private void playViaChooser(Channel selected) {

        if (selected==null)
            return;

        Intent i=new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(selected.url),"video/*");
        startActivity(Intent.createChooser(i,"Play stream via..."));
    }

    /**
     * PlayerActivity gets the stream URL as the "ch_stream_url" extra. The interstitial is shown
     * over it only when AppUtils.shouldShowAd allows and an ad has finished loading.
     */
    private void playInternal(Channel selected) {
        if (selected==null)
            return;

        Intent i = new Intent(MainActivity.this, PlayerActivity.class);
        i.putExtra("ch_stream_url", selected.url);
        startActivity(i);

        if (AppUtils.shouldShowAd() && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onChannelSelected(Channel selected) {

        //if show_choice is true; then don't show it again
        SharedPreferences sp = getSharedPreferences("MainActivity",MODE_PRIVATE);

        // Defaults to false, so the choice dialog appears on every tap until the user ticks the
        // "show again" box.
        boolean showChoiceSetting = sp.getBoolean("show_choice_player",false);


        if (!showChoiceSetting) {
            //show a choice dialog for player options..
            //the listener plays the channel once the choice is confirmed
            showPlayerChoiceDialog((dialogInterface)-> playWithPreference(selected,dialogInterface));
        } else {
            // Same branch as playWithPreference, taken directly because no dialog is needed.
            boolean isInternal = sp.getBoolean("player_type",true);
            if (isInternal) {
                playInternal(selected);
            } else {
                playViaChooser(selected);
            }
        }

    }

    @Override
    public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem iDrawerItem) {

        // Each drawer item is expected to carry a non-null String tag; tags matching no case below
        // do nothing.
        String drawerTag = (String) iDrawerItem.getTag();

        switch (drawerTag) {

            case "choice_player":
                showPlayerChoiceDialog(null);
                break;
            case "contact":
                AppUtils.contact(this);
                break;
            case "rate":
                AppUtils.rateApp(this);
                break;
            case "share":
                AppUtils.shareApp(this);
                break;

        }

        // False tells the drawer library the click was not consumed, so it runs its default
        // handling.
        return false;
    }

    @Override
    public boolean onProfileChanged(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile playlistDrawerItem, boolean current) {

        // True means the tapped profile is already the active one, so there is nothing to switch.
        if (current)
            return false;

        // The "Mais..." entry opens the picker with request code 735, which onActivityResult
        // handles the same way as the first-launch picker.
        if (playlistDrawerItem.getName().getText() == "Mais...") {

            Intent i = new Intent(this, PeekFileActivity.class);
            startActivityForResult(i, 735);

            Toast.makeText(this,"Inserir a lista",Toast.LENGTH_SHORT).show();
            return false;
        }

        // The profile identifier is used as the playlist's categoryId, both for the fragment
        // filter and for the TvApp lookup.
        int categoryId = (int) playlistDrawerItem.getIdentifier();

        //update all channels fragment

        ((AllChannelsFragment) pagerAdapter.getItem(0)).categoryId = categoryId;
        // The categoryId set on page 0 just above must be in place before the reload that follows.
        viewPager.setCurrentItem(0);
        ((AllChannelsFragment) pagerAdapter.getItem(0)).reload();

        // The selected flag is set on the fetched object before resetSelection runs, and
        // updatePlaylist writes that object back afterwards.
        PlaylistFile currentList = TvApp.getInstance().getPlaylist(categoryId);
        currentList.selected = true;
        TvApp.getInstance().resetSelection();
        TvApp.getInstance().updatePlaylist(currentList);

        return false;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        // 735 is the request code used by both places that start PeekFileActivity.
        if (requestCode == 735) {
            if (resultCode == RESULT_OK &&  data != null) {

                // PeekFileActivity sets either "file_obj" (a playlist from its list) or
                // "file_path" (a new file or a downloaded URL), never both.
                PlaylistFile currentList = (PlaylistFile) data.getSerializableExtra("file_obj");

                if (currentList == null) {

                    String filepath = data.getStringExtra("file_path");
                    File f = new File(filepath);

                    // A path that no longer exists is ignored without any message.
                    if (f.exists()) {
                        // create PlaylistFile object
                        PlaylistFile newList = new PlaylistFile(f.getName(),f.getPath(),f.lastModified(),f.hashCode());

                        TvApp.getInstance().resetSelection();

                        // add the new list
                        TvApp.getInstance().addPlaylist(newList);

                        // add new in drawer items;
                        navigationController.addPlaylist(newList);

                        // start the scan task
                        PlaylistLoadTask playlistLoadTask = new PlaylistLoadTask(new ProgressDialog(MainActivity.this));
                        // Arguments are [path, id as decimal text]; for example a hashCode of -42
                        // becomes "-42" and Integer.valueOf gives back -42 in onChannel.
                        playlistLoadTask.execute(new String[]{filepath,""+f.hashCode()});
                    }

                } else {

                    //list already added
                    navigationController.categories.setActiveProfile(currentList.categoryId, true);

                }

            }
        }
    }


    /**
     * The flow is: onPreExecute on the UI thread creates parseResult and shows the dialog,
     * doInBackground parses, onProgressUpdate shows each channel name, and onPostExecute puts the
     * channels on page 0.
     */
    @SuppressLint("StaticFieldLeak")
    final class PlaylistLoadTask extends AsyncTask {
        ProgressDialog progressDialog;
        /**
         * Counts the channels that onChannel accepts.
         */
        int channelCount = 0;
        private ParseResult parseResult;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes these writes
         * visible there.
         */
        private boolean readFailed;

        PlaylistLoadTask(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        /**
         * The listener below collects results while the loop feeds it header info and finished
         * channel entries through M3uParser.flush.
         */
        private ParseResult parsePlaylist(String... params) {
            // adding a listener for parsers
            ParseListener listener = new ParseListener() {

                @Override
                public void onPlaylistInfo(PlaylistInfo info) {
                    // A second #EXTM3U header replaces the info from the first.
                    parseResult.info = info;
                }

                @Override
                public void onChannel(ChannelInfo channel) {
                    if (channel == null) {
                        return;
                    }
                    boolean discardable = false;

                    // Entries missing a name or URL are dropped, for example an #EXTINF that is
                    // never followed by a URL line.
                    if (TextUtils.isEmpty(channel.name) || TextUtils.isEmpty(channel.url)) {
                        discardable = true;
                    }
                    if (!discardable) {

                        // params[1] must be a decimal int string, as onActivityResult supplies.
                        Channel ch = new Channel(channel,Integer.valueOf(params[1]));
                        // store the channel
                        TvApp.getInstance().addChannel(ch);
                        // add into result list
                        parseResult.channels.add(ch);
                        // publish progress
                        channelCount++;
                        // Runs onProgressUpdate on the UI thread, so the progress dialog shows the
                        // latest channel name.
                        publishProgress(new String[]{channel.name});
                    }
                }
            };

            // The parser instance holds the channel being built in currentChannel across lines;
            // flush hands the pending entry to the listener.
            M3uParser parser = M3uParser.getInstance();
            String path = params[0];
            // try-with-resources closes the reader whether the loop ends normally or throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
                while (true) {
                    String line = M3uParser.normalize(reader.readLine());
                    // Null here marks end of file.
                    if (line == null) {
                        break;
                    }
                    // playlist header
                    if (line.startsWith("#EXTM3U")) {
                        // The #EXTM3U tag is removed so that only its attribute text is parsed
                        // into the key/value map.
                        Map<String, String> attributes = M3uParser.parseAttributes(M3uParser.normalize(line.replaceFirst("#EXTM3U",
                                "")));
                        PlaylistInfo info = new PlaylistInfo();
                        info.name = M3uParser.getValue(attributes, "name");
                        info.type = M3uParser.getValue(attributes, "type");
                        info.dlnaExtras = M3uParser.getValue(attributes, "dlna_extras");
                        info.plugin = M3uParser.getValue(attributes, "plugin");
                        listener.onPlaylistInfo(info);
                        continue;
                    }
                    // channel entry: hand over the previous one and start a new one
                    if (line.startsWith("#EXTINF:")) {
                        // Flushing before currentChannel is replaced delivers the previous entry
                        // first.
                        parser.flush(listener);
                        Map<String, String> attributes = M3uParser.parseAttributes(M3uParser.normalize(line.replaceFirst("#EXTINF:",
                                "")));
                        ChannelInfo channelInfo = new ChannelInfo();
                        // Values are looked up by the key names that parseAttributes produces for
                        // #EXTINF lines.
                        channelInfo.name = M3uParser.getValue(attributes, "channel_name");
                        channelInfo.duration = M3uParser.parseDuration(M3uParser.getValue(attributes, "duration"));
                        channelInfo.logo = M3uParser.getValue(attributes, "logo");
                        channelInfo.groupTitle = M3uParser.getValue(attributes, "group-title");
                        channelInfo.type = M3uParser.getValue(attributes, "type");
                        channelInfo.dlnaExtras = M3uParser.getValue(attributes, "dlna_extras");
                        channelInfo.plugin = M3uParser.getValue(attributes, "plugin");
                        parser.currentChannel = channelInfo;
                        continue;
                    }
                    // stream url of the current channel
                    if (!line.startsWith("#") && !line.equals("") && parser.currentChannel != null) {
                        // Keeps only the text before the first <...> URL ending in .m3u, .xspf or
                        // .m3u8; a line without such a match is kept whole after trimming.
                        parser.currentChannel.url = line.trim()
                                .split("<\\b(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]+(\\.(?i)(m3u|xspf|m3u8))$>")[0];
                    }
                }
                // This final flush delivers the last entry, which has no later #EXTINF to trigger
                // it.
                parser.flush(listener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The channels read so far are still returned; the flag only adds an error toast
                // in onPostExecute.
                readFailed = true;
            } catch (IOException e) {
                e.printStackTrace();
                readFailed = true;
            }

            return parseResult;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute received a String[], which becomes the varargs array itself, so this cast
            // holds.
            return parsePlaylist((String[]) params);
        }

        @Override
        protected void onPostExecute(Object s) {
            ParseResult result = (ParseResult) s;

            if (result != null && result.channels != null) {
                viewPager.setCurrentItem(0);
                AllChannelsFragment f = (AllChannelsFragment) pagerAdapter.getItem(0);

                // The view type of item 0 in the current adapter is passed on to the new one; it
                // stays 0 when no adapter was set yet.
                int clickPos = 0;
                if (f.recyclerView.getAdapter() != null)
                    clickPos = f.recyclerView.getAdapter().getItemViewType(0);

                // MainActivity implements ChannelSelectListener, so taps in the new list reach
                // onChannelSelected.
                f.showChannels(new ChannelAdapter(f.getContext(),result.channels, (ChannelSelectListener) f.getActivity(),clickPos));
            }

            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if (readFailed) {
                Toast.makeText(MainActivity.this, "Erro ao ler a lista", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // parseResult has to exist before doInBackground starts, because the listener writes
            // into it.
            parseResult = new ParseResult();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress got a String[], which arrives here as the values array.
            String[] newMsg = (String[]) values;
            progressDialog.setMessage(newMsg[0]);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The drawer must be built from drawerBuilder before addPlaylist is called on the
        // controller.
        navigationController = new NavigationController(this,toolbar,savedInstanceState,this,this);
        navigationController.drawer = navigationController.drawerBuilder.build();
        navigationController.drawer.getActionBarDrawerToggle().syncState();

        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        PlaylistFile currentList = TvApp.getInstance().getSelectedPlaylist();

        viewPager = findViewById(R.id.container);

        // With no playlists or none selected, the picker opens and onActivityResult later adds the
        // drawer entry and parses the file.
        if (TvApp.getInstance().getPlaylistCount()==0 || currentList == null) {
            //show activity for selecting list
            Intent i = new Intent(MainActivity.this, PeekFileActivity.class);
            startActivityForResult(i, 735);

        } else {
            ((AllChannelsFragment) pagerAdapter.getItem(0)).categoryId = currentList.categoryId;

            //update drawer
            for (PlaylistFile f : TvApp.getInstance().getPlaylists()) {
                // Each stored playlist gets its own drawer profile.
                navigationController.addPlaylist(f);
            }
        }


        // Set after page 0's categoryId has been assigned.
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        LinearLayout adViewPlaceholder = findViewById(R.id.adView);

        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_id));
        adView.setAdSize(AdSize.BANNER);

        // The banner area stays hidden until the ad listener reports a loaded ad.
        findViewById(R.id.adView).setVisibility(View.GONE);

        adViewPlaceholder.addView(adView);
        AdRequest request = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                findViewById(R.id.adView).setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                findViewById(R.id.adView).setVisibility(View.VISIBLE);
            }
        });


        // Prepare an Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Loading a new ad once one is closed keeps one ready for the next playInternal call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });

    }

}
