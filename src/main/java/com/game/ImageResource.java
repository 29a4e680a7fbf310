/*
 * Declares an empty package-private interface that has no members for implementers to provide.
 */
package com.game;

interface ImageResource {
}
