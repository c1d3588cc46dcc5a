package com.brivoza.system.kernel;

import com.brivoza.base.spec.DSTemplate2;

import java.util.Hashtable;

/**
 * The data structure of a business function called from event rules: one member per item of the
 * structure's template, in template order, starting with the input values given by data item ID.
 * The call writes the members to the server and reads the results back into them.
 */
public class BSFNData extends DSFoundation {

    private final DSTemplate2 template;
    private final Object[] items;
    private String dateSeparator;
    private String dateFormat;

    /**
     * @param params input values keyed by data item ID (Long); items without a value start as null
     */
    public BSFNData(DSTemplate2 template, Hashtable params) {
        this.template = template;
        // The member count is fixed by the template here; getItem and setItem with an index
        // outside it throw ArrayIndexOutOfBoundsException.
        this.items = new Object[template.dsItem.length];
        for (int i = 0; i < this.items.length; i++) {
            // Keys must be Long: item 1234 is looked up as Long 1234, so an Integer key of the
            // same number is not found. params must not be null.
            this.items[i] = params.get(Long.valueOf(template.dsItem[i].idItem));
        }
    }

    /**
     * Sets the user's date separator and format, used for date members given as text.
     */
    public void setDatePreference(String dateSeparator, String dateFormat) {
        this.dateSeparator = dateSeparator;
        this.dateFormat = dateFormat;
    }

    public String getDateSeparator() {
        return this.dateSeparator;
    }

    public String getDateFormatString() {
        return this.dateFormat;
    }

    public String getFormatString() {
        return this.template.formatString;
    }

    public Object getItem(int itemIndex) {
        return this.items[itemIndex];
    }

    public void setItem(int itemIndex, Object obj) {
        this.items[itemIndex] = obj;
    }

    /**
     * @return the member with the data item ID, or null when the structure has no such item
     */
    public Object getItemWithID(int idItem) {
        // getIndex gives a negative index for an unknown item, so a null result can mean either no
        // such item or a null member.
        int index = this.template.getIndex(idItem);
        return index < 0 ? null : this.items[index];
    }
}
