package com.game;

/**
 * Marker interface of the menu items (BaseItem implements it). No file in the tree declares it and
 * BaseItem uses none of its constants, so it is empty.
 */
interface ItemConstants {
}
