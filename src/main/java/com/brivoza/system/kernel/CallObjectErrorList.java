package com.brivoza.system.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * The application errors a business function call returned, and the call's return code.
 */
public class CallObjectErrorList {

    private final List items = new ArrayList();
    private int bsfnErrorCode;

    public CallObjectErrorList() {
    }

    protected void addError(CallObjectErrorItem item) {
        this.items.add(item);
    }

    public int length() {
        return this.items.size();
    }

    public CallObjectErrorItem getItem(int index) {
        return (CallObjectErrorItem) this.items.get(index);
    }

    /**
     * @return true when an item has the error level (not only warnings)
     */
    public boolean hasError() {
        // Because every item reports the error level, this returns true at the first non-null
        // item.
        for (int i = 0; i < this.items.size(); i++) {
            CallObjectErrorItem item = getItem(i);
            if (item != null && item.getErrorLevel() == CallObjectErrorItem.ERROR_LEVEL_ERROR) {
                return true;
            }
        }
        return false;
    }

    public int getBSFNErrorCode() {
        return this.bsfnErrorCode;
    }

    public void setBSFNErrorCode(int bsfnErrorCode) {
        this.bsfnErrorCode = bsfnErrorCode;
    }

    /**
     * Fills in each item's alpha description and glossary text, with its substitution text,
     * through the glossary text service of the enterprise server (cached locally).
     */
    public void retrieveAlphaDescriptionAndGlossaryText(RemoteEnv env) throws CallObjectException {
        // Null entries are skipped, so the arrays below hold only non-null items; with none, no
        // lookup is made.
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (getItem(i) != null) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        CallObjectErrorItem[] errors = new CallObjectErrorItem[count];
        String[] ddItems = new String[count];
        String[] values = new String[count];
        // count is reused as the write index, so errors[i], ddItems[i] and values[i] describe the
        // same item.
        count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            CallObjectErrorItem item = getItem(i);
            if (item != null) {
                errors[count] = item;
                ddItems[count] = item.getDDItem();
                values[count] = item.getSubText();
                count++;
            }
        }
        // Both lookups get the same arrays and are read back by index, so result i belongs to
        // errors[i].
        String[] alphaDescriptions = GlossaryText.getAlphaDescription(ddItems, values, env, env.getUserEnv());
        String[] glossaryTexts = GlossaryText.getGlossaryText(ddItems, values, env, env.getUserEnv());
        for (int i = 0; i < errors.length; i++) {
            errors[i].setTexts(alphaDescriptions[i], glossaryTexts[i]);
        }
    }
}
