package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Keeps data in the phone's Record Store, one record per store.
 */
public final class SaveStore
{
    private Font font;

    public SaveStore()
    {
    }

    /**
     * Returns -1 for a zero size or a failure, 0 if the store already has a record, and 1 once a
     * zeroed record of recordSize bytes is added.
     */
    public static int createStore(String name, int recordSize)
    {
        if (recordSize == 0)
        {
            return -1;
        }

        if (storeExists(name))
        {
            return 0; // Store already exists
        }

        byte[] dummyRecord = new byte[recordSize];

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first record added gets id 1, which saveData and loadData use.
            store.addRecord(dummyRecord, 0, recordSize);
            store.closeRecordStore();
            return 1; // Created and allocated
        }
        catch (Exception ex)
        {
            return -1; // Failed to create
        }
    }

    /**
     * A store that opens but has no records counts as missing.
     */
    public static boolean storeExists(String name)
    {
        boolean exists;

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            exists = store.getNumRecords() != 0;
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            return false; // Store does not exist (or is inaccessible)
        }

        return exists;
    }

    /**
     * Replaces record 1 with the whole buffer. The new length may differ from the size created.
     */
    public static boolean saveData(String name, byte[] dataBuffer)
    {
        if (!storeExists(name))
        {
            return false; // Store must be created before saving
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(1, dataBuffer, 0, dataBuffer.length);
            store.closeRecordStore();
            return true; // Data successfully saved
        }
        catch (Exception ex)
        {
            return false; // Failed to persist data
        }
    }

    /**
     * Returns null both when the store is missing and when reading fails.
     */
    public static byte[] loadData(String name)
    {
        if (!storeExists(name))
        {
            return null; // Missing or empty store
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] buffer = store.getRecord(1);
            store.closeRecordStore();
            return buffer;
        }
        catch (Exception ex)
        {
            return null; // Failed to load data
        }
    }

    /**
     * Calls getWord only for the font sizes SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE. Any other
     * size, or a null font, makes no call.
     */
    public SaveStore(Font f)
    {
        font = f;

        if (font == null)
        {
            return;
        }

        if (font.getSize() == Font.SIZE_SMALL)
        {
            GameBase.getWord(1);
        }
        else if (font.getSize() == Font.SIZE_MEDIUM)
        {
            GameBase.getWord(2);
        }
        else if (font.getSize() == Font.SIZE_LARGE)
        {
            GameBase.getWord(3);
        }
    }
}
