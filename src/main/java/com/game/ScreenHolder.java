/*
 * A marker type that adds nothing to Resettable.
 */
package com.game;

interface ScreenHolder extends Resettable {
}
