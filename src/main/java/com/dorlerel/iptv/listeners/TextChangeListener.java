package com.dorlerel.iptv.listeners;

/**
 * Callback that receives the new text as one string.
 */
public interface TextChangeListener {
    void onTextChanged(String text);
}
