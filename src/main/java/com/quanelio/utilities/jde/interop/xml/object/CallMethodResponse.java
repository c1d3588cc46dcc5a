/*
 * Models the answer to a method call: the same name, application and parameter map as the request,
 * plus a return code, a list of errors and a session string. toXMLElement writes it in the
 * callMethod layout defined by CallMethodObject and adds a returnCode child and an errors child
 * when they have content. fromXMLElement accepts three root forms: a full callMethod answer, or a
 * bare returnCode or errorReport element. It fills the return code and errors from whichever form
 * it gets. getErrors derives an error from the return code when no explicit errors were read.
 */
package com.quanelio.utilities.jde.interop.xml.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;

public class CallMethodResponse {

    private String                  name           =   new String();

    private String                  application    =  new String();

    private TreeMap<String, String> parameters     = new TreeMap<String, String>();

    /**
     * Starts with an empty code and is replaced with a fresh instance whenever fromXMLElement
     * accepts its root element.
     */
    private CallMethodReturnCode    returnCode     = new CallMethodReturnCode();

    /**
     * fromXMLElement appends to this list without clearing it, and getErrors may add a synthesized
     * entry to it.
     */
    private ArrayList<CallMethodError> errors      = new ArrayList<CallMethodError>();

    /**
     * Reached only through its getter and setter; the XML methods neither write nor read it.
     */
    private String                  session        = new String();

    // Static Constants
    public static String            RETURNCODE     = "returnCode";

    public static String            ERRORREPORT    = "errorReport";

    public static String            ERRORS         = "errors";

    public static String            JDERESPONSE    = "jdeResponse";

    public CallMethodResponse() {

    }

    public String getName() {

        return this.name;

    }

    public void setName(String name) {

        this.name = name;

    }

    public String getApplication() {

        return this.application;

    }

    public void setApplication(String application) {

        this.application = application;

    }

    /**
     * Same contract as in CallMethodObject: never null, with an empty string for an absent name or
     * a null value.
     */
    public String getParameter(String name) {

        String parameter = new String();

        if (this.parameters != null && !this.parameters.isEmpty()) {

            parameter = this.parameters.get(name);

            if (parameter == null) {

                parameter = new String();

            }

        }

        return parameter;

    }

    /**
     * Yields an empty string only when the return code object itself is null; otherwise it yields
     * that object's code, which can be null after parsing an element without a code attribute.
     */
    public String getReturnCode() {

        if (this.returnCode != null) {

            return this.returnCode.getCode();

        }
        else {

            return new String();

        }

    }

    public String getReturnCodeText() {

        if (this.returnCode != null) {

            return this.returnCode.getText();

        }
        else {

            return new String();

        }

    }

    /**
     * When the list is empty and the return code is anything but "0", one error is built from it
     * and stored, so later calls return that same entry. For code "1" and text "Failed", the error
     * has code "1" and both name and text "Failed". A new response's code is the empty string,
     * which is not "0", so this also happens then. The list returned is the internal one.
     */
    public List<CallMethodError> getErrors() {
        
        if (this.errors == null)  {
            
            errors = new ArrayList<CallMethodError>();
        }
        
        if (errors.isEmpty() && returnCode != null && !returnCode.getCode().equals("0")) {

            CallMethodError error = new CallMethodError();
            error.setCode(returnCode.getCode());
            error.setText(returnCode.getText());
            error.setName(returnCode.getText());

            errors.add(error);

        }

        return this.errors;

    }

    /**
     * Adds one parameter, overwriting any value already held under that name.
     */
    public void setParameters(String name, String value) {

        if (this.parameters == null) {

            this.parameters = new TreeMap<String, String>();

        }

        this.parameters.put(name, value);

    }

    /**
     * Writes the callMethod element and params child as CallMethodObject does. The returnCode
     * child is added only when its code is non-null and non-empty, and the errors wrapper only
     * when at least one error is present. Calling getErrors first can therefore add an errors
     * element that would otherwise be absent.
     */
    public Element toXMLElement() {

        Element callmethod = new Element(CallMethodObject.CALLMETHOD);

        callmethod.setAttribute(CallMethodObject.NAME, this.name);
        callmethod.setAttribute(CallMethodObject.APPLICATION, this.application);

        Element parameters = new Element(CallMethodObject.PARAMETERS);
        callmethod.addContent(parameters);

        // You can use keySet to iterate through the hash entries.
        // You can use get(key)) to return the value of the

        for (String parmName : this.parameters.keySet()) {

            String parmValue = this.parameters.get(parmName);

            Element parameter = new Element(CallMethodObject.PARAMETER);

            parameter.setAttribute(CallMethodObject.NAME, parmName);

            parameter.setText(parmValue);

            parameters.addContent(parameter);

        }

        if (this.returnCode != null && this.returnCode.getCode() != null && !this.returnCode.getCode().isEmpty()) {

            Element returnCode = this.returnCode.toXMLElement();

            callmethod.addContent(returnCode);

        }

        if (this.errors != null && !this.errors.isEmpty()) {

            Element allErrors = new Element(ERRORS);

            callmethod.addContent(allErrors);

            for (CallMethodError error : this.errors) {

                allErrors.addContent(error.toXMLElement());

            }

        }

        return callmethod;

    }

    /**
     * Dispatches on the root name, and each accepted form replaces the return code; an
     * unrecognised or null root raises JDOMParseException without changing any field.
     */
    public void fromXMLElement(Element callmethod) throws JDOMParseException {

        if (callmethod != null && callmethod.getName().equals(CallMethodObject.CALLMETHOD)) {

            this.name = callmethod.getAttributeValue(CallMethodObject.NAME, "");
            this.application = callmethod.getAttributeValue(CallMethodObject.APPLICATION, "");

            this.parameters = new TreeMap<String, String>();

            Element parameters = callmethod.getChild(CallMethodObject.PARAMETERS);

            if (parameters != null) {

                List<Element> parameterlist = parameters.getChildren(CallMethodObject.PARAMETER);

                if (parameterlist != null && !parameterlist.isEmpty()) {

                    for (Element parameter : parameterlist) {

                        String parmName = parameter.getAttributeValue(CallMethodObject.NAME);
                        String parmValue = parameter.getText();

                        this.parameters.put(parmName, parmValue);

                    }
                }
            }

            // A fresh return code is kept even when no returnCode child exists, so its code then
            // stays empty.
            this.returnCode = new CallMethodReturnCode();
            Element returnCode = callmethod.getChild(CallMethodReturnCode.RETURNCODE);

            if (returnCode != null) {

                this.returnCode.fromXMLElement(returnCode);

            }

            Element allErrors = callmethod.getChild(ERRORS);

            if (allErrors != null) {

                // Each error child goes through CallMethodError.fromXMLElement; only children
                // named error are selected here, so that call does not reject them.
                List<Element> allElementErrors = allErrors.getChildren(CallMethodError.ERROR);

                if (allElementErrors != null && !allElementErrors.isEmpty()) {

                    for (Element callmethodError : allElementErrors) {

                        CallMethodError error = new CallMethodError();
                        error.fromXMLElement(callmethodError);

                        this.errors.add(error);

                    }

                }

            }

        }
        else if (callmethod != null && callmethod.getName().equals(RETURNCODE)) {

            // Here the root is itself the return code, and any errors element is read from beneath
            // it; name, application and parameters are left unchanged.
            this.returnCode = new CallMethodReturnCode();

            this.returnCode.fromXMLElement(callmethod);

            Element allErrors = callmethod.getChild(ERRORS);

            if (allErrors != null) {

                List<Element> allElementErrors = allErrors.getChildren(CallMethodError.ERROR);

                if (allElementErrors != null && !allElementErrors.isEmpty()) {

                    for (Element callmethodError : allElementErrors) {

                        CallMethodError error = new CallMethodError();
                        error.fromXMLElement(callmethodError);

                        this.errors.add(error);

                    }

                }

            }

        }
        else if (callmethod != null && callmethod.getName().equals(ERRORREPORT)) {

            // Same handling as the returnCode form; CallMethodReturnCode also accepts an
            // errorReport element and takes its code attribute and text the same way.
            this.returnCode = new CallMethodReturnCode();

            this.returnCode.fromXMLElement(callmethod);

            Element allErrors = callmethod.getChild(ERRORS);

            if (allErrors != null) {

                List<Element> allElementErrors = allErrors.getChildren(CallMethodError.ERROR);

                if (allElementErrors != null && !allElementErrors.isEmpty()) {

                    for (Element callmethodError : allElementErrors) {

                        CallMethodError error = new CallMethodError();
                        error.fromXMLElement(callmethodError);

                        this.errors.add(error);

                    }

                }

            }

        }
        else {
            throw new JDOMParseException("Not callmethod response XML element", null);
        }

    }

    /**
     * Returns the live key view of the parameter map, in sorted name order.
     */
    public Set<String> getParameterNames() {

        if (this.parameters == null) {

            this.parameters = new TreeMap<String, String>();

        }

        return this.parameters.keySet();

    }

    /**
     * @return Returns the session.
     */
    public String getSession() {

        return this.session;

    }

    /**
     * @param session
     *            The session to set.
     */
    public void setSession(String session) {

        this.session = session;

    }

}
