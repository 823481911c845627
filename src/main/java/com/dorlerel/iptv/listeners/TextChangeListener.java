package com.dorlerel.iptv.listeners;

/**
 * Callback that receives the new text as one string.
 */
public interface TextChangeListener {
    void onFileSelected(String text);
}
