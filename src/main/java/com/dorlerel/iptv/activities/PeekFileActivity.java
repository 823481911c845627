/*
 * Lets the user pick a playlist and returns it to the caller through setResult, then finishes. A
 * known playlist from TvApp's list comes back as a PlaylistFile under "file_obj"; a file found in
 * the file browser dialog, or one fetched from a URL by UrlPlaylistLoader, comes back as a path
 * under "file_path". The floating button opens the same options menu as the toolbar. One menu item
 * asks for a URL; the other opens the file browser once storage permission is granted.
 */
package com.dorlerel.iptv.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlerel.iptv.R;
import com.dorlerel.iptv.TvApp;
import com.dorlerel.iptv.adapters.FileListAdapter;
import com.dorlerel.iptv.models.PlaylistFile;
import com.dorlerel.iptv.utils.FileBrowserDialogs;
import com.dorlerel.iptv.utils.UrlPlaylistLoader;
import com.dorlerel.iptv.listeners.TextChangeListener;

public class PeekFileActivity extends AppCompatActivity implements TextChangeListener,UrlPlaylistLoader.UrlLoadListener {

    /**
     * Kept so onScanComplete can close the browser dialog before finishing.
     */
    private AlertDialog scanDialog;

    /**
     * Passed to FileListAdapter as the tap callback; the playlist goes back as a serializable
     * extra.
     */
    public void returnPlaylistFile(PlaylistFile f) {

        setResult(RESULT_OK,new Intent().putExtra("file_obj",f));
        finish();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onScanComplete(String fileName) {
        if (scanDialog!= null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        // Uses the same "file_path" key as onFileSelected, so the caller treats a downloaded list
        // and a browsed file alike.
        setResult(RESULT_OK,new Intent().putExtra("file_path",fileName));
        finish();
    }

    @Override
    public void onFileSelected(String fileName) {

        setResult(RESULT_OK,new Intent().putExtra("file_path",fileName));
        finish();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peek_file);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> openOptionsFromView(view));

        RecyclerView recPlayList = findViewById(R.id.play_list_rec);

        // Lists the playlists TvApp already knows, so picking one returns it without parsing it
        // again.
        recPlayList.setAdapter(new FileListAdapter(this, TvApp.getInstance().getPlaylists(),this::returnPlaylistFile));

    }

    private void openOptionsFromView(View view) {
        openOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_peek_file, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item==null)
            return false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_url:

                final EditText edittext = new EditText(this);
                edittext.setHint("https://exemplo.com/arquivo.m3u");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(edittext);
                builder.setTitle("Adicione a sua lista IPTV")
                        .setMessage("Insira a URL da lista IPTV :")
                        .setPositiveButton("Adicionar", (dialog, id)-> submitUrl(edittext,dialog,id))
                        .setNegativeButton("Cancelar", (dialog, id)-> dismissDialog(dialog,id));
                builder.create().show();
                return true;
            case R.id.action_select_file:

                // Below API 23 the permission check is skipped and the browser opens at once. When
                // a request is made here, the browser does not open after the grant; the user has
                // to pick the item again.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},282);

                } else {

                    // The browser starts at the external storage root and reports back through
                    // this activity's listener methods.
                    scanDialog = FileBrowserDialogs.create(this,Environment.getExternalStorageDirectory().getPath(),"IPtv",this);
                    scanDialog.show();
                }
                return true;
        }

        // Items not handled above, such as the Up arrow, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private  void submitUrl(EditText edittext, DialogInterface dialog, int id) {

        String url = edittext.getText().toString();
        // Empty input returns before any download is started.
        if (TextUtils.isEmpty(url))
            return;

        dialog.dismiss();
        // The loader reports back through this activity's listener methods, so no reference to it
        // is kept.
        new UrlPlaylistLoader(this,this,url,this);

    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,  int[] grantResults) {

        if (requestCode == 282) {
            // an interrupted request delivers no results
            boolean accepted = grantResults.length >= 2
                    && !(grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED);
            if (!accepted) {
                Toast.makeText(this,"Por favor, aceite permissão para selecionar o arquivo iptv",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
