package com.dorlerel.iptv.listeners;

/**
 * Callback that receives the path of the file that the user picked.
 */
public interface TextChangeListener {
    void onFileSelected(String fileName);
}
