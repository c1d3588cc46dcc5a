package com.brivoza.system.kernel;

import com.brivoza.base.PropertyItem;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetInputStream;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>A collection of PropertyItem objects returned from a successful call, if
 * any Property List Items were requested in the Call Object Message Packet.
 *
 * @see PropertyItem
 *
 */
public class CallObjectPropertyList {

    List propertyItems;
    int numOfElement;

	/**
	 * Logging instance for logging system output
	 */
	private static E1Logger sE1Logger = JdeLog.getE1Logger(CallObjectPropertyList.class.getName());
    
    /**
     * Extracts property list item list returned in the basic reply Message
     * Packet of a JdeMsg. Failures are logged, not thrown.
     *
     * @param msg the Call Object returned message
     * @param start offset of the Property Item List data packet, counted from
     * packet 3
     */
    public CallObjectPropertyList(JdeMsg msg, int start) throws CallObjectTimeoutException, CallObjectSystemException, CallObjectException {

        try {
            // The Property Item List header packet sits at packet 3 plus start. With start 2 the
            // header is packet 5, and any items follow from packet 6.
            int pos = 3+start;
            JdeDataPacket dpCHAR = (JdeDataPacket) msg.getPacket(pos);

            byte bytes[] = dpCHAR.getData();
            
            pos++;
            propertyItems = new ArrayList();

            JdeNetInputStream in = new JdeNetInputStream(bytes, "UTF-16LE");

            // The header holds the item count, which decides how many of the following packets are
            // read as items. A count of zero or less leaves the list empty.
            numOfElement = in.readInt();

            if (sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_KERNEL, "propertyList's numOfElement = " + numOfElement, null, null, null);

            // the user has requested property items
            if (numOfElement > 0) {

				if (sE1Logger.isDebug())
					sE1Logger.debug(LogUtils.SYS_KERNEL, "number of property Items = " + numOfElement, null, null, null);

                // each property item is returned as its own JdeDataPacket
                for (int i = pos; i < pos + numOfElement; i++) {
                    JdeDataPacket dp = (JdeDataPacket) msg.getPacket(i);
                    PropertyItem propertyItem = new PropertyItem(dp);

                    propertyItems.add(propertyItem);

                }

            }

        } catch (Exception e) {
			// Any failure ends parsing here, such as a missing packet or a packet that is not a
			// JdeDataPacket. Items read before the failure stay in the list, and numOfElement
			// keeps the count taken from the header.
			sE1Logger.severe(LogUtils.SYS_KERNEL, "Exception in CallObjectPropertyList.java", null, e.getMessage(), e);
        }
    }

    /**
     * Determines the number of PropertyItems in the CallObjectPropertyList.
     *
     * @return the number of property items
     */
    public int length() {
        return numOfElement;
    }

    /**
     * Acquires the PropertyItem at the specified position in the array.
     *
     * @param i the index of the PropertyItem to fetch
     * @return the requested PropertyItem
     */
    public PropertyItem getItem(int i) {

        PropertyItem item = null;

        // The bound is numOfElement, not the list size. An index outside it returns null rather
        // than throwing.
        if (i >= 0 && i < length()) {

            item = (PropertyItem) propertyItems.get(i);
        }

        return item;

    }

    /**
     * Append the PropertyItem
     *
     * @param propertyItem to be added
     */
    public void setItem(PropertyItem propertyItem) {

        if (propertyItems.size() < 0)
            return;
			
		propertyItems.add(propertyItem);
        // After every append, the count is set again from the list size so that length(),
        // hasItem() and toString() see the new item.
        numOfElement =  propertyItems.size();
    }

    /**
     * Checks whether this <code>CallObjectPropertyList</code> object contains
     * an element.
     *
     * @return true if this PropertyItems object is not empty, false if it is
     * empty
     */
    public boolean hasItem() {

        if (numOfElement == 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     *
     * Fetches the element data and places in string buffer.
     *
     * @return a string representation of the elements in this object.
     *
     */
    public String toString() {
        int i;
        StringBuffer sb = new StringBuffer(30);
        PropertyItem propertyItem;

        sb.append("\nNumber of property items: " + numOfElement + "\n");

        // The loop is bounded by numOfElement, so it reads as many entries as length() reports.
        for (i = 0; i < numOfElement; i++) {
            sb.append("DataPrivacy item " + (i+1));
            propertyItem = (PropertyItem) propertyItems.get(i);
            sb.append(propertyItem.toString());
            sb.append("\n\n");
        }

        return sb.toString();

    }
    
}
