/*
 * Wraps MIDP record stores that each hold one record with id 1, the first id a new store hands
 * out. createRecord adds a zeroed record of the given size. saveRecord and loadRecord overwrite or
 * read that record, each checking recordExists first and closing the store on failure. The Font
 * constructor maps the font's size to a level in GameBase.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class RecordHelper {
   private Font font;

   public RecordHelper() {
   }

   public static int createRecord(String name, int size) {
      // Returns -1 for a zero size or a failed write, 0 when a non-empty store already exists, and
      // 1 after creating one.
      if (size == 0) {
         return -1;
      } else if (recordExists(name)) {
         return 0;
      } else {
         byte[] data = new byte[size];
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, size);
            store.closeRecordStore();
            return 1;
         } catch (Exception e) {
            closeAfterFailure(store);
            return -1;
         }
      }
   }

   // Closes a store that a failed add, write or read left open; a store never opened is skipped.
   private static void closeAfterFailure(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }
      }
   }

   public static boolean recordExists(String name) {
      // A store that cannot be opened without creating it counts as absent, and so does one with
      // no records.
      boolean exists = true;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         if (store.getNumRecords() == 0) {
            exists = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         return false;
      }

      return exists;
   }

   public static boolean saveRecord(String name, byte[] data) {
      if (!recordExists(name)) {
         return false;
      } else {
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore(name, false);
            // Replaces record 1 whole, so data may differ in length from the record created.
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
         } catch (Exception e) {
            closeAfterFailure(store);
            return false;
         }
      }
   }

   public static byte[] loadRecord(String name) {
      if (!recordExists(name)) {
         return null;
      } else {
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
         } catch (Exception e) {
            closeAfterFailure(store);
            return null;
         }
      }
   }

   public RecordHelper(Font font) {
      this.font = font;
      if (this.font != null) {
         // Font.SIZE_SMALL (8), SIZE_MEDIUM (0) and SIZE_LARGE (16) map to levels 1, 2 and 3; any
         // other size leaves the level unchanged.
         if (this.font.getSize() == 8) {
            GameBase.setFontLevel(1);
         } else if (this.font.getSize() == 0) {
            GameBase.setFontLevel(2);
         } else if (this.font.getSize() == 16) {
            GameBase.setFontLevel(3);
         }
      }
   }
}
