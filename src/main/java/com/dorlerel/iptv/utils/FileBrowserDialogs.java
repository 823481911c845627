/*
 * Builds, but does not show, an AlertDialog whose ListView lists one folder at a time. A Folder
 * keeps two parallel lists, the File of each row and the text shown for it. It refills both
 * whenever a folder is picked, until a file is picked and its path passed on.
 */
package com.dorlerel.iptv.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorlerel.iptv.listeners.TextChangeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses folders from a start path: ".." goes up, a folder opens, a file is handed
 * to the listener as its path.
 */
public final class FileBrowserDialogs {

    private FileBrowserDialogs() {
    }

    public static AlertDialog create(Activity activity, String startPath, String title, TextChangeListener listener) {
        ListView list = new ListView(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(list).create();
        Folder folder = new Folder(activity);
        list.setAdapter(folder.names);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // entries and names share indexes, so the row's position finds its File. The ".." row
            // holds the parent folder, so it opens like any other folder.
            File picked = folder.entries.get(position);
            if (picked.isDirectory()) {
                folder.open(picked);
            } else {
                dialog.dismiss();
                listener.onFileSelected(picked.getPath());
            }
        });
        folder.open(new File(startPath));
        return dialog;
    }

    private static final class Folder {
        final List<File> entries = new ArrayList<>();
        final ArrayAdapter<String> names;

        Folder(Context context) {
            names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        }

        void open(File folder) {
            entries.clear();
            names.clear();
            // A root has no parent and gets no ".." row.
            if (folder.getParentFile() != null) {
                entries.add(folder.getParentFile());
                names.add("..");
            }
            // listFiles returns null for a path that is not a readable folder, which leaves only
            // "..". Arrays.sort uses File's path ordering, and folders get a trailing "/".
            File[] files = folder.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    entries.add(f);
                    names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
    }
}
