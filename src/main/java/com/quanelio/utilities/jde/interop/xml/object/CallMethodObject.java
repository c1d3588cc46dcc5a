/*
 * Models a method-call request: a method name, an application name and a set of named string
 * parameters, converted to and from a callMethod element that holds a params child with one param
 * element per entry. The parameter map is a TreeMap keyed by name, so entries are unique and come
 * out sorted by name, both in the XML and in getParameterNames. CallMethodResponse uses the XML
 * constants here to write and read the same layout.
 */
package com.quanelio.utilities.jde.interop.xml.object;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;

public class CallMethodObject {

    private String          name                = new String();

    private String          application         = new String();

    /**
     * Parameter values by name; setParameter and getParameterNames recreate the map if it is null,
     * and fromXMLElement replaces it wholesale.
     */
    private TreeMap<String, String> parameters  = new TreeMap<String, String>();    // sorted hash for browsing

    // purposes

    public static String    CALLMETHOD          = "callMethod";

    public final static String NAME = "name";

    public final static String APPLICATION      = "app";

    public final static String PARAMETERS       = "params";

    public final static String PARAMETER        = "param";

    public static String    JDEREQUEST          = "jdeRequest";

    public CallMethodObject() {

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
     * Never returns null: an empty map, an absent name or a stored null value all give an empty
     * string.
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
     * Setting a name that is already present overwrites its value.
     */
    public void setParameter(String name, String value) {

        if (this.parameters == null) {

            this.parameters = new TreeMap<String, String>();

        }

        this.parameters.put(name, value);

    }

    /**
     * Writes name and app attributes and a params child that is present even when there are no
     * parameters; for example, entries b=2 and a=1 come out as the param named a first, then b.
     */
    public Element toXMLElement() {

        Element callmethod = new Element(CALLMETHOD);

        callmethod.setAttribute(NAME, this.name);
        callmethod.setAttribute(APPLICATION, this.application);

        Element parameters = new Element(PARAMETERS);
        callmethod.addContent(parameters);

        // You can use keySet to iterate through the hash entries.
        // You can use get(key)) to return the value of the

        for (String parmName : this.parameters.keySet()) {

            String parmValue = this.parameters.get(parmName);

            Element parameter = new Element(PARAMETER);

            parameter.setAttribute(NAME, parmName);

            parameter.setText(parmValue);

            parameters.addContent(parameter);

        }

        return callmethod;

    }

    /**
     * Replaces all state from the element: missing name or app attributes become empty strings,
     * and the map is rebuilt from params/param children, where a later param with the same name
     * overwrites an earlier one. Any other element name, or null, raises JDOMParseException.
     */
    public void fromXMLElement(Element callmethod) throws JDOMParseException {

        if (callmethod != null && callmethod.getName().equals(CALLMETHOD)) {

            this.name = callmethod.getAttributeValue(NAME, "");
            this.application = callmethod.getAttributeValue(APPLICATION, "");

            this.parameters = new TreeMap<String, String>();

            Element parameters = callmethod.getChild(PARAMETERS);

            if (parameters != null) {

                List<Element> parameterlist = parameters.getChildren(PARAMETER);

                if (parameterlist != null && !parameterlist.isEmpty()) {

                    for (Element parameter : parameterlist) {

                        String parmName = parameter.getAttributeValue(NAME);
                        String parmValue = parameter.getText();

                        this.parameters.put(parmName, parmValue);

                    }
                }
            }
        }
        else {
            throw new JDOMParseException("Not callmethod XML element", null);
        }

    }

    /**
     * Returns the map's live key view, so removing a name from the set also removes that
     * parameter.
     */
    public Set<String> getParameterNames() {

        if (this.parameters == null) {

            this.parameters = new TreeMap<String, String>();

        }

        return this.parameters.keySet();

    }

}
