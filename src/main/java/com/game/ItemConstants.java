package com.game;

/**
 * Marker interface of the menu items, which BaseItem implements. It holds no constants.
 */
interface ItemConstants {
}
