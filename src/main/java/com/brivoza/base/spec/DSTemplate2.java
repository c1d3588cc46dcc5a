package com.brivoza.base.spec;

import java.io.Serializable;

/**
 * Spec of a data structure (a business function's parameters or a table's trigger structure):
 * its items in order and the format string that lays them out for the enterprise server.
 */
public class DSTemplate2 implements Serializable
{
    /**
     * One member of the data structure.
     */
    public static class DSItem implements Serializable
    {
        /** Data dictionary ID of the item. */
        public int idItem;
        /** Data dictionary name of the item. */
        public String szDict;
        /** Data dictionary type of the item. */
        public int dataType;
        /** Length of the item. */
        public int length;

        public DSItem(int idItem, String szDict, int dataType, int length)
        {
            this.idItem = idItem;
            this.szDict = szDict;
            this.dataType = dataType;
            this.length = length;
        }
    }

    public String name;
    public DSItem[] dsItem;
    /** Number of items. */
    public int size;
    public String formatString;

    public DSTemplate2(String name, DSItem[] dsItem, String formatString)
    {
        this.name = name;
        this.dsItem = dsItem;
        // size is taken from the array once, here. getIndex scans only the first size entries. A
        // null array throws NullPointerException.
        this.size = dsItem.length;
        this.formatString = formatString;
    }

    /**
     * Returns the index of the item with the given data dictionary ID, or -1 if there is none.
     */
    public int getIndex(int idItem)
    {
        // A linear scan in item order. If two items share an ID, the first one wins.
        for (int i = 0; i < size; i++)
        {
            if (dsItem[i].idItem == idItem)
            {
                return i;
            }
        }
        return -1;
    }
}
