/*
 * Reserves five shorts per capacity slot in one flat array, with the cursor index starting at
 * zero.
 */
package com.game;

final class EntityTable implements Focusable {
   protected short[] data;
   protected int index;

   public EntityTable(int capacity) {
      this.data = new short[5 * capacity];
      this.index = 0;
   }
}
