package com.dorlerel.iptv.listeners;

import com.mikepenz.materialdrawer.Drawer;

/**
 * Adds no members of its own; it only gives the inherited Drawer.OnDrawerItemClickListener type this name.
 */
public interface DrawerItemListener extends Drawer.OnDrawerItemClickListener {
}
