package com.dorlerel.iptv.listeners;

import com.mikepenz.materialdrawer.a_2;

/**
 * Adds no members of its own; it only gives the inherited a_2.b type this name.
 */
public interface DrawerItemListener extends a_2.b {
}
