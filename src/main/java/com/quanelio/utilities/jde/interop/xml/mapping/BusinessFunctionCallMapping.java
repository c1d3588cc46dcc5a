package com.quanelio.utilities.jde.interop.xml.mapping;

import com.quanelio.utilities.jde.interop.xml.object.CallMethodObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The mapping of one business function call, read from an XML file or stream:
 *
 * <pre>
 * &lt;mapping&gt;
 *   &lt;callMethod name="..." app="..."&gt;&lt;params&gt;&lt;param name="mnAddressNumber"&gt;%addressNumber&lt;/param&gt;&lt;/params&gt;&lt;/callMethod&gt;
 *   &lt;response&gt;&lt;param name="szAlphaName"&gt;%alphaName&lt;/param&gt;&lt;/response&gt;
 * &lt;/mapping&gt;
 * </pre>
 *
 * A request parameter whose value starts with % takes the data value of that name; each response
 * parameter is read back into the data value its mapping names.
 */
public class BusinessFunctionCallMapping {

    /**
     * Name of the optional element holding the response parameters.
     */
    public static final String RESPONSE = "response";

    private String mappingFilePath;
    private InputStream mappingStream;
    private CallMethodObject methodMapping;
    private Map<String, String> responseMapping;
    /**
     * A TreeMap keeps parameter names sorted and rejects a null name.
     */
    private Map<String, String> parameterValues = new TreeMap<String, String>();

    public String getMappingFilePath() {
        return mappingFilePath;
    }

    public void setMappingFilePath(String mappingFilePath) {
        this.mappingFilePath = mappingFilePath;
    }

    public InputStream getMappingStream() {
        return mappingStream;
    }

    public void setMappingStream(InputStream mappingStream) {
        this.mappingStream = mappingStream;
    }

    /**
     * The call method template of the mapping; the mapping is read on first use, from the stream
     * when one is set, else from the file.
     */
    public CallMethodObject getMethodMapping() throws IOException, JDOMException {
        // After the first read, results are cached, so a later change of stream or file path has
        // no effect.
        if (methodMapping == null) {
            readMapping();
        }
        return methodMapping;
    }

    /**
     * Response parameter name to data value name (with or without the leading %).
     */
    public Map<String, String> getResponseMapping() throws IOException, JDOMException {
        if (responseMapping == null) {
            readMapping();
        }
        return responseMapping;
    }

    public String getParameterValue(String name) {
        return parameterValues.get(name);
    }

    public void setParameterValue(String name, String value) {
        parameterValues.put(name, value);
    }

    private void readMapping() throws IOException, JDOMException {
        SAXBuilder sb = new SAXBuilder();
        // Do not resolve external entities or DTDs from the mapping
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc;
        // The stream is closed after one read, including a stream supplied by the caller; with
        // neither stream nor path set, FileInputStream throws on the null path.
        try (InputStream in = mappingStream != null ? mappingStream : new FileInputStream(mappingFilePath)) {
            doc = sb.build(in);
        }
        Element root = doc.getRootElement();

        methodMapping = new CallMethodObject();
        methodMapping.fromXMLElement(root.getChild(CallMethodObject.CALLMETHOD));

        responseMapping = new TreeMap<String, String>();
        Element response = root.getChild(RESPONSE);
        // Without a response element the response map stays empty, never null, so
        // getResponseMapping does not re-read the file.
        if (response != null) {
            List<Element> parameters = response.getChildren(CallMethodObject.PARAMETER);
            for (Element parameter : parameters) {
                // A repeated parameter name keeps the last value; the text is trimmed, so "
                // %alphaName " is stored as "%alphaName".
                responseMapping.put(parameter.getAttributeValue(CallMethodObject.NAME), parameter.getTextTrim());
            }
        }
    }
}
