/*
 * Decodes a call-object reply into a list of actions. The constructor reads an action count from
 * packet 2, then hands each of the following packets to buildAction. buildAction decodes a fixed
 * header and a run of typed parameters into an Action. Decode errors are caught and logged at both
 * levels, so a caller gets whatever was built before the failure and not an exception.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetInputStream;

import java.util.ArrayList;

/**
 * The Class JdeNetCallObjectActionList.
 */
public class JdeNetCallObjectActionList extends CallObjectActionList {
    private static E1Logger sE1Logger =
            JdeLog.getE1Logger(classForName("com.brivoza.system.kernel.JdeNetCallObjectActionList").getName());



	/**
	 * Instantiates a new jde net call object action list.
	 *
	 * @param msg the msg
	 * @throws CallObjectTimeoutException the call object timeout exception
	 * @throws CallObjectSystemException the call object system exception
	 * @throws CallObjectException the call object exception
	 */
    public JdeNetCallObjectActionList(JdeMsg msg) throws
    CallObjectTimeoutException,
    CallObjectSystemException,
    CallObjectException {
        super();

        JdeDataPacket pkt;
        byte[] data;

        try {
            pkt = (JdeDataPacket) msg.getPacket(2);
            data = pkt.getData();

            JdeNetInputStream nDinput = new JdeNetInputStream(data, "UTF-16LE");

            // Packet 2 holds only the count of action packets that follow it. For example, a count
            // of 2 means packets 3 and 4 are decoded.
            int numOfElement=nDinput.readInt();
            if (sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_KERNEL, "numOfElement = "+numOfElement, null, null, null);
            if (numOfElement > 0) {
            	if (sE1Logger.isDebug())
					sE1Logger.debug(LogUtils.SYS_KERNEL, "number of actions = "+numOfElement, null, null, null);
                // The loop is offset by 3 so that it starts right after the count packet. A count
                // of zero or less adds no items.
                for (int count=3;count<numOfElement+3;count++){
                    pkt = (JdeDataPacket) msg.getPacket(count);

                    addItem(buildAction(pkt));
                }
            }
        } catch (Exception ex) {
            // A bad packet or a failed build stops the loop here. Actions already added stay in
            // the list.
            sE1Logger.severe(LogUtils.SYS_KERNEL, "Exception in CallObjectActionList.java", null, ex.getMessage(), ex);
        }
    }

	/**
	 * Builds the action.
	 *
	 * @param pkt the pkt
	 * @return the action
	 */
	private Action buildAction(JdeDataPacket pkt){
        int actionID=0;
        Long reqID = null;
        int noOfParam=0;
        int count=0;
        ArrayList params =  new ArrayList();

        byte[] data = pkt.getData();

        JdeNetInputStream nDinput = new JdeNetInputStream(data, "UTF-16LE");
        nDinput.setByteOrder(0);

		Action action = null;
        try {
            // Header layout is three ints in this order: action id, request id, parameter count.
            actionID=nDinput.readInt();
            // The request id is read as a four-byte int and widened to Long.
            reqID=new Long(nDinput.readInt());
            noOfParam=nDinput.readInt();
            if (sE1Logger.isDebug())
				sE1Logger.debug(LogUtils.SYS_KERNEL, "Constructing action with no of params = "+noOfParam, null, null, null);

                for (count=0;count<noOfParam;count++){
                	int dataType;
                	Object result = null;

                	// Extract the datatype of parameter
                	dataType=nDinput.readInt();

                	// Extract the Length of parameter
                	int length = nDinput.readInt();
					// Every parameter carries a type int and a length int. Only the string cases
					// use the length. Every other case reads a fixed-size value and ignores it.
					switch (dataType) {
                	/*
                     * Note:We should pass the length field only when the Data type is
                     * String (2,17,20,21,54)or BLOB(13).  For any other data type length is redundant.
                     */
	                	default:
	                	    // An unknown type skips params.add and reads no value bytes. The list
	                	    // can then hold fewer entries than noOfParam.
	                	    sE1Logger.severe(LogUtils.SYS_KERNEL, "Unknown type received for actions", null, null, null);
	                		continue;
						case 1:
						case 13:
							// Types 1 and 13 both read a single byte.
							result=new Byte(nDinput.readByte());
							if (sE1Logger.isDebug())
								sE1Logger.debug(LogUtils.SYS_KERNEL, "Read a byte "+result, null, null, null);
							break;

						case 3:
						case 4:
						case 7:
						case 8:
						case 15:
							result=new Integer(nDinput.readInt());
							if (sE1Logger.isDebug())
								sE1Logger.debug(LogUtils.SYS_KERNEL, "Read a Integer "+result, null, null, null);
							break;

						case 5:
						case 6:
							// Types 5 and 6 are read as a four-byte int and widened to Long.
							result=new Long(nDinput.readInt());
							if (sE1Logger.isDebug())
								sE1Logger.debug(LogUtils.SYS_KERNEL, "Read a long "+result, null, null, null);
							break;

						case 14:
							// Only the value 1 maps to true. Any other int, such as 0 or 2, maps
							// to false.
							int boolRes=nDinput.readInt();
							if(boolRes==1)
								result=new Boolean(true);
							else
								result=new Boolean(false);
							if (sE1Logger.isDebug())
								sE1Logger.debug(LogUtils.SYS_KERNEL, "Read a boolean "+result, null, null, null);
							break;

						case 9:
							result=nDinput.readMathNumeric();
							break;

						case 11:
							result=nDinput.readDate();
							break;

						case 55:
							result=nDinput.readUTime();
							break;

						case 2:
						case 17:
						case 20:
						case 21:
						case 54:
							// String types read exactly the declared length.
							result=nDinput.readString(length);
							if (sE1Logger.isDebug())
								sE1Logger.debug(LogUtils.SYS_KERNEL, "Read a string "+result, null, null, null);
							break;
                	}

					params.add(result);
                }
        } catch (Exception ex) {
            // An exception ends parameter decoding. The action is still built below with the
            // parameters read so far, and with id 0 or a null request id if the header itself
            // failed.
            sE1Logger.severe(LogUtils.SYS_KERNEL, "Exception in Action.java", null, ex.getMessage(), ex);
        }

        action=new Action(actionID, reqID, params);
        return action;
    }
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error that keeps the cause, so
	 * the static logger initializer can call this method.
	 */
	static	Class classForName(String className) {
	    	try {
	    		return Class.forName(className);
	    	}
	    	catch (ClassNotFoundException e) {
	    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);		    	
	    	}
	    }
}
