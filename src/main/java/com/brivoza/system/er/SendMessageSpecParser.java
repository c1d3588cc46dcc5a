/*
 * Turns the positional argument list of a send-message call into a DOM document, evaluating each
 * argument expression against the stored state and row. The argument count and the extended flag
 * decide which index holds each argument, so the private get…Param helpers shift every index by
 * one between the seven- and eight-argument layouts and again for the extended layout. toString
 * picks getSendMessageExtXMLDocument or getSendMessageXMLDocument from that flag and serializes
 * the result. Expression failures are logged and leave the affected value null or remove the
 * partly built subtree instead of propagating.
 */
package com.brivoza.system.er;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.system.er.base.ExpressionException;
import com.brivoza.system.er.erobjects.ERObject;
import com.brivoza.system.er.erobjects.LIERObject;
import com.brivoza.system.er.erobjects.StructERObject;
import com.brivoza.system.er.interfaces.IERStateBase;
import com.brivoza.system.er.interfaces.IExpression;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class SendMessageSpecParser implements WorkflowXMLConstants {

	// global class variables (static)
	private static E1Logger sE1Logger = JdeLog.getE1Logger((SendMessageSpecParser.sendMessageSpecParserClass == null ? (SendMessageSpecParser.sendMessageSpecParserClass = classForName("com.brivoza.system.er.SendMessageSpecParser")) : SendMessageSpecParser.sendMessageSpecParserClass).getName());

	// private instance variables
	private Vector params = null;
	/**
	 * state and row are passed to every getValue call, so all arguments are evaluated against the
	 * same row.
	 */
	private IERStateBase state = null;
	private int row = 0;
	/**
	 * Defaults to false; it must be set before any getter or document builder runs, because every
	 * index helper checks it before looking at the argument count.
	 */
	private boolean sendMessageExtended = false;
	
	/**
	 * Only stores references and evaluates nothing; each getter evaluates its argument again on
	 * every call.
	 */
	public SendMessageSpecParser(Vector sendMessageParams, IERStateBase erstate, int r) {
		params = sendMessageParams;
		state = erstate;
		row = r;
	}
	
	public boolean isSendMessageExtended() {
		return sendMessageExtended;
	}

	public void setSendMessageExtended(boolean sendMessageExtended) {
		this.sendMessageExtended = sendMessageExtended;
	}

	/**
	 * Eight arguments select the layout where index 1 carries the structure type and later
	 * arguments move up by one.
	 */
	public boolean isB9Format() {
		return params.size() == 8;		
	}
	
	public boolean isXEFormat() {
		return params.size() == 7;				
	}
	
	/**
	 * The recipient sits at index 0 in every layout; a null entry yields null and a failed
	 * evaluation is logged and also yields null.
	 */
	public String getOldRecipient() {
		ERObject objParam0 = (ERObject)params.get(0);
		String oldRecipient = null;
		try {
			oldRecipient = (objParam0==null) ? null : objParam0.getValue(state,row).toString();
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for structureType in sendMessage.",
					null,null,e);
		}
		return oldRecipient;
	}
	
	/**
	 * A structure type exists only in the eight-argument layout; the seven-argument and extended
	 * paths return null.
	 */
	public String getStructureType() {
		String structureType = null;	
		if (isB9Format()) {
			IExpression objParam1 = (IExpression)params.get(1);					
			// Only an LIERObject whose data type is 37 is evaluated; any other argument leaves the
			// result null.
			if (objParam1.getDataType() == 37 && objParam1 instanceof com.brivoza.system.er.erobjects.LIERObject) {			
				String dict = ((com.brivoza.system.er.erobjects.LIERObject)objParam1).getDict();
				// The dictionary value is written into the object before it is read back, and an
				// empty dictionary becomes three spaces rather than an empty string.
				if (dict != null){
					if (dict.length() == 0) {
						((com.brivoza.system.er.erobjects.LIERObject)objParam1).setValue(state, row, "   ");					
					}else
						((com.brivoza.system.er.erobjects.LIERObject)objParam1).setValue(state, row, dict);					
				}				
				try {
					structureType = (objParam1==null) ? null : objParam1.getValue(state,row).toString();	
					// The literal value "10022" is reported as null, as if no structure type were
					// given.
					if ("10022".equals(structureType))
						structureType = null;											
				}catch(Exception e){
					sE1Logger.severe(LogUtils.SYS_RUNTIME,
							"Error evaluating expression for structureType in sendMessage.",
							null,null,e);
				}
			}			
		} 
		return structureType; 		
	}
	
	public String getMailbox() {	
		String mailbox = null;
		ERObject objParam2 = getMailboxParam();
		try {
			mailbox = (objParam2==null) ? null : objParam2.getValue(state,row).toString();
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for mailbox in sendMessage.",
					null,null,e);
		}
		return mailbox;
	}

	/**
	 * Mailbox index is 3 when extended, 2 for eight arguments, else 1; for example, a
	 * seven-argument list reads params.get(1).
	 */
	private ERObject getMailboxParam() {
		ERObject objParam2 = null;
		if (isSendMessageExtended()) {
			objParam2 = (ERObject)params.get(3);		
		} else if (isB9Format()) {
			objParam2 = (ERObject)params.get(2);				
		} else {
			objParam2 = (ERObject)params.get(1);		
		}
		return objParam2;
	}	
	
	/**
	 * The shortcut group is at index 6, 5 or 4 by layout; any entry that is not a Vector yields
	 * null, which suppresses the shortcut element.
	 */
	private Vector getShortcutVector() {
		Vector sc = null;
		Object obj = null;
		if (isSendMessageExtended()) {
			obj = params.get(6);		
		} else if (isB9Format()) {
			obj = params.get(5);				
		} else {
			obj = params.get(4);					
		}	
		if (obj instanceof Vector)
			sc = (Vector)obj;		
		return sc;
	}
	
	/**
	 * Positions inside the shortcut group, as used by the callers: 0 version, 1 application, 2
	 * form, 3 template, 4 id-item map; with no group every position yields null.
	 */
	private Object getShortcutParam(int paramNumber) {
		Vector shortcutV = getShortcutVector();
		Object obj = null;
		if (null != shortcutV)
			obj = shortcutV.get(paramNumber);
		return obj;
	}
	
	public String getSubject() {
		String subject = null;
		ERObject objParam3 = getSubjectParam();
		try {
			subject = (objParam3==null) ? null : objParam3.getValue(state,row).toString();
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for subject in sendMessage.",
					null,null,e);
		}
		return subject;
	}

	/**
	 * Subject index is 4 when extended, 3 for eight arguments, else 2.
	 */
	private ERObject getSubjectParam() {
		ERObject objParam3 = null;
		if (isSendMessageExtended()) {
			objParam3 = (ERObject)params.get(4);		
		} else if (isB9Format()) {
			objParam3 = (ERObject)params.get(3);				
		} else {
			objParam3 = (ERObject)params.get(2);					
		}
		return objParam3;
	}	
	
	public String getMessageText() {
		String messageText = null;
		ERObject objParam4 = getMessageParam();
		try {
			messageText = (objParam4==null) ? null : objParam4.getValue(state,row).toString();
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for messageText in sendMessage.",
					null,null,e);
		}
		return messageText;
	}
		
	/**
	 * Message text index is 5 when extended, 4 for eight arguments, else 3.
	 */
	private ERObject getMessageParam() {		
		ERObject objParam4 = null;
		if (isSendMessageExtended()) {
			objParam4 = (ERObject)params.get(5);		
		} else if (isB9Format()) {
			objParam4 = (ERObject)params.get(4);						
		} else {
			objParam4 = (ERObject)params.get(3);					
		}
		return objParam4;
	}
	
	/**
	 * A shortcut entry that is not an ERObject leaves the result null; only ExpressionException is
	 * caught here, unlike the top-level getters, which catch any Exception.
	 */
	private String getApplication() {
		Object obj = null;
		String app = null;
		try {
			obj = getShortcutParam(1);
			if (obj instanceof ERObject) {
				ERObject objParam = (ERObject)obj;
				app = objParam.getValue(state, row).toString();
			}
		}catch(ExpressionException e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for application in sendMessage.",
					null,null,e);
		}
		return app;
	}	
	
	private String getForm() {
		Object obj = null;
		String form = null;
		try {
			obj = getShortcutParam(2);
			if (obj instanceof ERObject) {
				ERObject objParam = (ERObject)obj;
				form = objParam.getValue(state, row).toString();
			}
		}catch(ExpressionException e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for form in sendMessage.",
					null,null,e);
		}
		return form;
	}	
	
	private String getDSTRTemplate() {
		Object obj = null;
		String template = null;
		try {
			obj = getShortcutParam(3);
			if (obj instanceof ERObject) {
				ERObject objParam = (ERObject)obj;
				template = objParam.getValue(state, row).toString();
			}
		}catch(ExpressionException e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for template in sendMessage.",
					null,null,e);
		}
		return template;
	}		
	
	private String getVersion() {
		Object obj = null;
		String version = null;
		try {
			obj = getShortcutParam(0);
			if (obj instanceof ERObject) {
				ERObject objParam = (ERObject)obj;
				version = objParam.getValue(state, row).toString();
			}
		}catch(ExpressionException e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for version in sendMessage.",
					null,null,e);
		}
		return version;
	}					

	/**
	 * The template argument must be a StructERObject whose value is an array: element 0 supplies
	 * the dictionary_item text and each later element becomes one parameter node.
	 */
	private void addTemplate(Document messageDoc, Node parent) {
		Object obj = null;
		Node templateNode = null;
		obj = getTemplateParam();
		if (obj instanceof StructERObject) {
			try {
				IExpression[] struct = (IExpression[])((IExpression)obj).getValue(state, row);
				templateNode = WorkflowXMLUtil.addNewChildNode(messageDoc, parent, "template", null);
				WorkflowXMLUtil.addNewChildNode(messageDoc, templateNode, "dictionary_item", (String)struct[0].getValue(state, row));
				// The loop starts at 1 because element 0 is the dictionary item, so struct[3] is
				// written with index 2.
				for (int i = 1;i<struct.length;i++) {
					IExpression param = struct[i];
					int dataType = param.getDataType();
					Object oValue = param.getValue(state, row);
					Object oId = param.getID(); 
					String id = null == oId ? null : oId.toString(); 
					String value = null == oValue ? null : oValue.toString(); 
					Node parameterNode = WorkflowXMLUtil.addNewChildNode(messageDoc, templateNode, "parameter", null);
					// the index is the position within the structure, not the parameter number
					WorkflowXMLUtil.addNewChildNode(messageDoc, parameterNode, "index", "" +(i-1));
					WorkflowXMLUtil.addNewChildNode(messageDoc, parameterNode, "data_type", ""+dataType);
					WorkflowXMLUtil.addNewChildNode(messageDoc, parameterNode, "id", id);
					WorkflowXMLUtil.addNewChildNode(messageDoc, parameterNode, "value", value);
				}
			} catch (ExpressionException e) {
				sE1Logger.severe(LogUtils.SYS_RUNTIME,
						"Error evaluating expression for template in sendMessage.",
						null,null,e);
				// Removing the partly filled template node keeps a failed evaluation from leaving
				// half a template in the document.
				if (templateNode != null)
					parent.removeChild(templateNode); // we don't want to use this template
			}
		}
	}

	/**
	 * Template index is 7 when extended, 6 for eight arguments, else 5.
	 */
	private Object getTemplateParam() {
		Object obj = null;
		if (isSendMessageExtended()) {
			obj = (ERObject)params.get(7);		
		} else if (isB9Format()) {
			obj = (ERObject)params.get(6);			
		} else {			
			obj = (ERObject)params.get(5);	
		}
		return obj;
	}		
		
	/**
	 * The shortcut node is attached before its values are read and is removed again when
	 * application or form is null or empty; version and template may still be null.
	 */
	private void addShortcut(Document messageDoc, Node parent) {
		if (null != getShortcutVector()) {
			Node shortcutNode = WorkflowXMLUtil.addNewChildNode(messageDoc, parent, "shortcut", null);		
			String app = getApplication();
			String form = getForm();
			String ver = getVersion();
			String dstr = getDSTRTemplate();
			// Only the empty string counts as blank, so an application of "   " still produces a
			// shortcut.
			if (isNullOrBlank(app) || isNullOrBlank(form)) {
				parent.removeChild(shortcutNode);
			} else {
				WorkflowXMLUtil.addNewChildNode(messageDoc, shortcutNode, "application", app);		
				WorkflowXMLUtil.addNewChildNode(messageDoc, shortcutNode, "form", form);
				WorkflowXMLUtil.addNewChildNode(messageDoc, shortcutNode, "version", ver);
				Node formInterconnectNode = WorkflowXMLUtil.addNewChildNode(messageDoc, shortcutNode, "form_interconnect", null);
				WorkflowXMLUtil.addNewChildNode(messageDoc, formInterconnectNode, "data_structure_template", dstr);
				addFormInterconnectMapping(messageDoc, formInterconnectNode); 
			}
		}
	}
	
	/**
	 * The subtext node is created even when the map is absent or empty, so a shortcut always
	 * carries one. HashMap iteration order is unspecified, so the order of data_structure_mapping
	 * elements can differ between runs.
	 */
	private void addFormInterconnectMapping(Document messageDoc, Node formInterconnectNode) {
		Node subtextNode = WorkflowXMLUtil.addNewChildNode(messageDoc, formInterconnectNode, "subtext", null);
		Object obj = null;
		try {
			obj = getShortcutParam(4);
			if (obj instanceof HashMap) {
				HashMap iditemMap = (HashMap)obj;
				for (Object key : iditemMap.keySet()) {
					IExpression paramExpr = (IExpression)iditemMap.get(key);
					// An entry is emitted only when its rendering with argument 0 is non-blank;
					// the written value uses argument 2 instead.
					if (!isNullOrBlank(DelimetedStringBuilder.getValue(state, row, paramExpr, (short)0))) {
						Node mappingNode = WorkflowXMLUtil.addNewChildNode(messageDoc, subtextNode, "data_structure_mapping", null);
						WorkflowXMLUtil.addNewChildNode(messageDoc, mappingNode, "id_item", key.toString());
						WorkflowXMLUtil.addNewChildNode(messageDoc, mappingNode, "value",
							DelimetedStringBuilder.getValue(state, row, paramExpr, (short)2));
					}
				}
			}
		} catch (Exception e) {
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for iditems in sendMessage.",
					null,null,e);			
		}
		
	}

	/**
	 * Compares the toString form against the empty string, so whitespace-only values are not
	 * blank.
	 */
	private boolean isNullOrBlank(Object obj) {
		return (obj == null) || ("".equals(obj.toString()));
	}

	/**
	 * Element order is recipient, structure_type, mailbox, subject, message_text, then the
	 * optional shortcut and template.
	 */
	public Document getSendMessageXMLDocument() {
		Document messageDoc = WorkflowXMLUtil.startXML("system_function");
		Node sendMessageNode = WorkflowXMLUtil.addNewChildNode(messageDoc,messageDoc.getFirstChild(), "send_message", null);
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "recipient", getOldRecipient());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "structure_type", getStructureType());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "mailbox", getMailbox());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "subject", getSubject());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "message_text", getMessageText());
		addShortcut(messageDoc, sendMessageNode);
		addTemplate(messageDoc, sendMessageNode);
		return messageDoc;		
	}
	
	/**
	 * The extended layout needs at least ten arguments: to, cc and bcc at 0 to 2, mailbox 3,
	 * subject 4, message 5, shortcut 6, template 7, media object name 8 and key 9.
	 */
	public Document getSendMessageExtXMLDocument() {
		Document messageDoc = WorkflowXMLUtil.startXML("system_function");
		Node sendMessageNode = WorkflowXMLUtil.addNewChildNode(messageDoc,messageDoc.getFirstChild(), "send_message_ext", null);
		ERObject objParam0 = (ERObject)params.get(0);	
		// The to, cc and bcc containers are always added, even when addRecipient writes nothing
		// into them.
		Node toNode = WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "to", null);
		addRecipient(messageDoc,toNode, objParam0);		
		
		ERObject objParam1 = (ERObject)params.get(1);	
		Node ccNode = WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "cc", null);
		addRecipient(messageDoc,ccNode, objParam1);		
		
		ERObject objParam2 = (ERObject)params.get(2);	
		Node bccNode = WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "bcc", null);
		addRecipient(messageDoc,bccNode, objParam2);		

		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "mailbox", getMailbox());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "subject", getSubject());
		WorkflowXMLUtil.addNewChildNode(messageDoc,sendMessageNode, "message_text", getMessageText());
		addShortcut(messageDoc, sendMessageNode);
		addTemplate(messageDoc, sendMessageNode);	
		String mediaObjectName = getMediaObjectName();
		// The value is added only when longer than one character, so a single character such as
		// "A" is dropped along with null and empty.
		if (mediaObjectName != null && mediaObjectName.length() > 1) {
			WorkflowXMLUtil.addNewChildNode(messageDoc, sendMessageNode, "media_object_name", mediaObjectName);
		}
		String mediaObjectKey = getMediaObjectKey();
		if (mediaObjectKey != null && mediaObjectKey.length() > 1) {
			WorkflowXMLUtil.addNewChildNode(messageDoc, sendMessageNode, "media_object_key", mediaObjectKey);
		}

		return messageDoc;		
	}

	/**
	 * Only a StructERObject is expanded; its value must have at least five members, read in fixed
	 * order from recipient_type to email_address.
	 */
	private void addRecipient(Document messageDoc, Node rootNode, ERObject objParam) {
		Node recipientNode = null;
		if (objParam instanceof StructERObject) {
			try {
				IExpression[] struct = (IExpression[])objParam.getValue(state, row);
				if (struct.length >= 5) {
					recipientNode = WorkflowXMLUtil.addNewChildNode(messageDoc, rootNode, "recipient", null);
					addParameterAsChild(struct[0], messageDoc, recipientNode, "recipient_type");
					addParameterAsChild(struct[1], messageDoc, recipientNode, "address_number");
					addParameterAsChild(struct[2], messageDoc, recipientNode, "contact_number");
					addParameterAsChild(struct[3], messageDoc, recipientNode, "structure_type");
					addParameterAsChild(struct[4], messageDoc, recipientNode, "email_address");					
				} else {
					sE1Logger.severe(LogUtils.SYS_RUNTIME,
							"Error evaluating expression for recipient in Send Message Extended System Function.",
							null,null,null);
				}
			}catch (ExpressionException e) {
				sE1Logger.severe(LogUtils.SYS_RUNTIME,
						"Error evaluating expression for recipient in Send Message Extended System Function.",
						null,null,e);
				// Any recipient fields added before the failure are removed with their recipient
				// node.
				if (recipientNode != null)
					rootNode.removeChild(recipientNode);
			}
		}
	}

	private void addParameterAsChild(IExpression param, Document messageDoc, Node recipientNode, String nodeName) throws ExpressionException {
		Object oValue = param.getValue(state, row);
		String value = null == oValue ? null : oValue.toString(); 
		WorkflowXMLUtil.addNewChildNode(messageDoc, recipientNode, nodeName, value);
	}
	
	private String getMediaObjectName() {
		String mediaObjectName = null;
		ERObject objParam8 = (ERObject)params.get(8);
		try {
			// A null argument or one whose data type is 15 yields null without being evaluated.
			if (objParam8==null || objParam8.getDataType() == 15) {
				mediaObjectName = null;
			} else {
				mediaObjectName = objParam8.getValue(state,row).toString();				
			}
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for media object name in send message extended.",
					null,null,e);
		}
		return  mediaObjectName;
	}

	private String getMediaObjectKey() {
		String mediaObjectKey = null;
		ERObject objParam9 = (ERObject)params.get(9);
		try {
			// Same rule as the media object name: null or data type 15 yields null.
			if (objParam9==null || objParam9.getDataType() == 15) {
				mediaObjectKey = null;
			} else {
				mediaObjectKey = objParam9.getValue(state,row).toString();				
			}
		}catch(Exception e){
			sE1Logger.severe(LogUtils.SYS_RUNTIME,
					"Error evaluating expression for media object key in send message extended.",
					null,null,e);
		}
		return  mediaObjectKey;
	}
	
	/**
	 * Builds and serializes a fresh document on each call, so every argument is evaluated again.
	 */
	public String toString() {
		Document messageDoc = null;
		if (isSendMessageExtended())
			messageDoc = getSendMessageExtXMLDocument();
		else
			messageDoc = getSendMessageXMLDocument();
		return WorkflowXMLUtil.createXMLString(messageDoc);
	}
	// ******************************************************************
	// static methods
	// ******************************************************************
	static Class classForName(String className) {
        try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// initCause keeps the ClassNotFoundException as the cause of the thrown error.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
    }
	/**
	 * Filled lazily by the logger initializer above.
	 */
	static Class sendMessageSpecParserClass;   // static reference to myself
}
