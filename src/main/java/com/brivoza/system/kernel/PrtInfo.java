/*
 * Holds one printer setup (printer and paper names, page size and dimensions, copies, orientation,
 * paper source and related counters) and converts it to and from other forms. flatten writes every
 * field as a fixed-width binary record whose layout getFormatString spells out; inflate and the
 * four item accessors do nothing. toXML builds a fresh DOM in the transient m_xDoc through
 * createNewXMLDoc and serialises it as UTF-8, and the stream constructor parses such XML back
 * through parseXML and readDataMembersfromXMLDoc. Only twelve fields take part in the XML round
 * trip. Every constructor runs the no-argument one first, so any field not supplied keeps its
 * default.
 */
package com.brivoza.system.kernel;

import com.brivoza.base.util.XmlDocument;
import com.brivoza.system.lib.JdeInputStream;
import com.brivoza.system.lib.JdeOutputStream;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * PrtInfo contains the same information as an JDEPRINTERSETUP does after the printer setup dialog
 * has been used for data entry.
 */
public class PrtInfo implements DSInterface, Serializable {
    /**
     * Written first by flatten as the leading int of the record; no method of this class assigns
     * it, so it stays 0 unless set from elsewhere in the package.
     */
    int ulVarLen;
    String szPrinter;
    String szPaperType;
    /**
     * Written twice in a row by flatten, giving the two pad bytes that follow szPaperType.
     */
    byte cPad;
    String szPDLProgram;
    String szPad;
    //
    // *** DEVMODE *** Section
    // All Unicode Strings immediately follow this comment.
    // They will all be null terminated and the length of
    // the string includes the trailing NULL.
    //
    int zPrinterFlags;
    /**
     * Stored and written as given; the full constructor copies it without checks, and it appears
     * in both the binary record and the XML.
     */
    int ulPageSize;
    int ulPageWidth;
    int ulPageHeight;
    int ulCPI;
    int ulLPI;
    int ulCPP;
    int ulLPP;
    int ulNumberOfCopies;
    int ulPaperSource;
    int ulOrientation;
    int ulPrintQuality;
    int ulDuplex;
    int ulNumPages;     // Number of pages for ROP
    //
    // *** END DEVMODE *** Section
    //
    String szDelimitedExtension;
    //
    // *** PRINT_INFORMATION Section
    // All Unicode Strings immediately follow this comment.
    // They will all be null terminated and the length of
    // the string included the trailing NULL.
    //
    String szPhysical;
    /**
     * Not written to or read from XML, so after a round trip it keeps its default empty string.
     */
    String szModel;
    byte cPad1;
    String szLocation;
    byte cPad2;
    String szPrinterPaperType;
    byte cPad3;
    String szOSAInterfaceName;
    /**
     * Carried only so that flatten can fill the last 29-character slot of the record.
     */
    String szUnused;

    //
    // Any *CUSTOM paper size. The selected user dimensions are stored in the
    // printer queue name parameter.
    //
    public static final String JDE_SPECIAL_FORM = "*JDE*CUSTOM";


    //
    // Any printer drive that returns '255' for all paper sizes
    // supports custom paper. There will not be a standard DMPAPER*
    // define for reference. So, just create one! Custom selected
    // paper size should mapped to the returned value.
    //
    public static final int PF_CUSTOM_PGSZ = 255;   // 0xFF
    public static final int DMPAPER_USER                   = 256;

    // Used to store the underlying XML document
    transient private Document m_xDoc = null;


    public String getPrinterName() {
        return szPrinter;
    }

    public int getNumberOfCopies() {
        return ulNumberOfCopies;
    }

    public int getOrientation() {
        return ulOrientation;
    }

    public int getPaperSource() {
        return ulPaperSource;
    }

    public int getPageWidth() {
        return ulPageWidth;
    }

    public int getPageHeight() {
        return ulPageHeight;
    }

    public int getPrinterFlags() {
        return zPrinterFlags;
    }

    /**
     * Reads szPrinterPaperType, whereas setPaperType assigns szPaperType and setPrinterPaperType
     * assigns this field.
     */
    public String getPaperType() {
        return szPrinterPaperType;
    }

    public String getOSAInterfaceName() {
        return szOSAInterfaceName;
    }

    public void setPrinterName(String name) {
        szPrinter = name;
    }

    public void setNumberOfCopies(int ncopies) {
        ulNumberOfCopies = ncopies;
    }

    public void setOrientation(int orientation) {
        ulOrientation = orientation;
    }

    public void setPaperSource(int paperSource) {
        ulPaperSource = paperSource;
    }

    public void setPrinterFlags(int printerFlags) {
        zPrinterFlags = printerFlags;
    }

    public void setPageWidth(int pageWidth) {
        ulPageWidth = pageWidth;
    }

    public void setPageHeight(int pageHeight) {
        ulPageHeight = pageHeight;
    }

    public void setPhysical(String physical) {
        szPhysical = physical;
    }

    public void setLocation(String location) {
        szLocation = location;
    }

    public void setOSAInterfaceName(String osaIfaceName) {
        szOSAInterfaceName = osaIfaceName;
    }

    public void setPaperType(String paperType) {
        szPaperType = paperType;
    }

    public void setPrinterPaperType(String szPrinterPaperType) {
        this.szPrinterPaperType = szPrinterPaperType;
    }

    public void setProgramName(String programName) {
        this.szPDLProgram = programName;
    }

    /**
     * String fields start as empty strings, so flatten and toString see no null from a fresh
     * object; copies, orientation and paper source default to 1, 2 and 1, and every other int
     * stays 0.
     */
    public PrtInfo() {
        super();
        szPrinter = "";
        szPaperType = "";
        cPad = 0;
        szPDLProgram = "";
        szPad = "";
        ulNumberOfCopies = 1;
        szDelimitedExtension = "";
        szPhysical = "";
        szModel = "";
        cPad1 = 0;
        szLocation = "";
        cPad2 = 0;
        szPrinterPaperType = "";
        cPad3 = 0;
        szOSAInterfaceName = "";
        szUnused = "";
        ulOrientation = 2;
        ulPaperSource = 1;
    }

    public PrtInfo(String szPrinter, int zPrinterFlags, int ulPageSize,
                   int ulPageWidth, int ulPageHeight, int ulNumberOfCopies,
                   int ulOrientation, int ulPaperSource, String szServer) {
        // Defaults are applied first; the steps below then overwrite only the fields this
        // constructor receives.
        this();
        // With both names present the result is two backslashes, the printer, one backslash, then
        // the server, so printer "P1" and server "S1" give \\P1\S1; with only a printer the bare
        // name is kept, and a missing printer gives "" even when a server is given.
        if (szPrinter != null && szPrinter.length() > 0 &&
                szServer != null && szServer.length() > 0) {
            this.szPrinter = "\\\\" + szPrinter + "\\" + szServer;
        } else if (szPrinter != null && szPrinter.length() > 0) {
            this.szPrinter = szPrinter;
        } else {
            this.szPrinter = "";
        }
        this.zPrinterFlags = zPrinterFlags;
        this.ulPageSize = ulPageSize;
        this.ulPageWidth = ulPageWidth;
        this.ulPageHeight = ulPageHeight;
        // Copies are taken as given, so 0 or a negative count is stored unchanged, unlike
        // orientation and paper source below.
        this.ulNumberOfCopies = ulNumberOfCopies;

        // Check the Orientation before validating
        if (ulOrientation != 1 &&
                ulOrientation != 2) {
            // Any value other than 1 or 2, such as 0 or 3, is replaced by 2.
            this.ulOrientation = 2; // Default to Landscape
        } else {
            this.ulOrientation = ulOrientation;
        }

        // Default the paper source to 1 when it is not positive
        if (ulPaperSource == 0 || ulPaperSource < 0) {
            // For example -5 and 0 both become 1, while 4 is kept.
            this.ulPaperSource = 1;
        } else {
            this.ulPaperSource = ulPaperSource;
        }
    }

    public PrtInfo(ByteArrayInputStream ioStream) {
        // Defaults come first, so a field whose element is absent from the XML, or a parse that
        // fails, leaves the default value in place.
        this();
        InputSource src = null;
        if (ioStream != null) {
            src = new InputSource(ioStream);
            // Set encoding type to "UTF-8"
            src.setEncoding("UTF-8");
        }
        try {
            this.m_xDoc = XmlDocument.createXmlDocument(src, false);
        }
        catch (IOException iOe) {
            // A failed read or parse leaves m_xDoc null and skips parseXML, so the object keeps
            // its defaults and the caller is not told.
            return;
        }
        catch (SAXException see) {
            return;
        }
        parseXML();
    }

    /**
     * Field order and widths here must match getFormatString term for term: each int is one l,
     * each padded string a c with its width, each pad byte a single c. Moving, adding or resizing
     * a field means changing both places.
     */
    public void flatten(JdeOutputStream os) throws java.io.IOException {
        os.writeInt(ulVarLen);
        // Padded to 256 characters, matching the c256 that follows the leading l in the format
        // string.
        os.writeUnicodeStringPad(szPrinter, 256);
        os.writeUnicodeStringPad(szPaperType, 31);
        os.writeByte(cPad);
        os.writeByte(cPad);
        os.writeUnicodeStringPad(szPDLProgram, 11);
        os.writeUnicodeStringPad(szPad, 5);
        os.writeInt(zPrinterFlags);
        os.writeInt(ulPageSize);
        os.writeInt(ulPageWidth);
        os.writeInt(ulPageHeight);
        os.writeInt(ulCPI);
        os.writeInt(ulLPI);
        os.writeInt(ulCPP);
        os.writeInt(ulLPP);
        os.writeInt(ulNumberOfCopies);
        os.writeInt(ulPaperSource);
        os.writeInt(ulOrientation);
        os.writeInt(ulPrintQuality);
        os.writeInt(ulDuplex);
        os.writeInt(ulNumPages);
        os.writeUnicodeStringPad(szDelimitedExtension, 8);
        os.writeUnicodeStringPad(szPhysical, 256);
        os.writeUnicodeStringPad(szModel, 31);
        os.writeByte(cPad1);
        os.writeByte(cPad1);
        os.writeUnicodeStringPad(szLocation, 31);
        os.writeByte(cPad2);
        os.writeByte(cPad2);
        os.writeUnicodeStringPad(szPrinterPaperType, 31);
        os.writeByte(cPad3);
        os.writeByte(cPad3);
        os.writeUnicodeStringPad(szOSAInterfaceName, 11);
        os.writeUnicodeStringPad(szUnused, 29);

    }

    /**
     * Reads nothing from the stream, so a record written by flatten cannot be loaded back through
     * this class; the fields keep their current values.
     */
    public void inflate(JdeInputStream is) throws IOException {
        return;
    }

    public String getFormatString() {
        // Reads as: one int, strings of 256, 31 chars, two pad bytes, strings of 11 and 5,
        // fourteen ints from zPrinterFlags through ulNumPages, then strings of 8, 256, 31, two pad
        // bytes, 31, two pad bytes, 31, two pad bytes, 11 and 29.
        return "lc256c31cc11c5llllllllllllllc8c256c31cc31cc31cc11c29";
    }

    /**
     * This setter and the three accessors below ignore their arguments: the setters change nothing
     * and the getters return null, so fields are reached only through the named getters and
     * setters.
     */
    public void setItemWithID(int iID, Object obj) {
        return;
    }

    public Object getItemWithID(int iID) {
        return null;
    }

    public void setItem(int iIndex, Object obj) {
        return;
    }

    public Object getItem(int iIndex) {
        return null;
    }

    /**
     * Parse the first level nodes to read the PrtInfo elements.
     */
    private void parseXML() {

        // Get a NodeList object containing all children.
        Element xeRoot = m_xDoc.getDocumentElement();
        // A document with no root element leaves every field at its default.
        if (xeRoot == null)
            return;

        // Only direct children of the root are examined; nested elements are never visited.
        NodeList xnlChildrenList = xeRoot.getChildNodes();

        if (xnlChildrenList != null) {
            Node xnChildNode = null;

            // Visit each child node of the root element.
            for (int i = 0; i < xnlChildrenList.getLength(); i++) {
                xnChildNode = xnlChildrenList.item(i);
                // Every child is passed on, including whitespace text nodes between elements;
                // those are named #text and have no child, so readDataMembersfromXMLDoc ignores
                // them.
                if (xnChildNode != null) {

                    // Look for the PrtInfo exclusive properties, skip the rest.
                    readDataMembersfromXMLDoc(xnChildNode);

                }
            }
        }
    }


    /**
     * Utility method read the DOM and read the values to initialize the data members of
     * this object.
     * The XML tag names are expected to be the same as the Data Member names.
     *
     * @param xnRootNode the element whose name selects the data member to set
     */
    private void readDataMembersfromXMLDoc(Node xnRootNode) {

        // Init temp vars.
        String szNodeName = xnRootNode.getNodeName();
        // For an element this value is replaced by its first child's value below whenever a child
        // exists.
        String szNodeValue = xnRootNode.getNodeValue();

        // The element value is returned as first child of the text node
        Node xnTextNode = xnRootNode.getFirstChild();
        // An empty element such as <szPrinter/> has no first child, so the field keeps its
        // default; for the string fields that default is the same empty string toXML would have
        // written.
        if (xnTextNode != null) {
            // Only the first child is read, so text split over several nodes, such as plain text
            // followed by a CDATA section, yields only its first part.
            szNodeValue = xnTextNode.getNodeValue();

            // Tag names are compared ignoring case, so SZPRINTER also sets szPrinter; owversion,
            // reportname, versionname and any unknown tag match nothing and are skipped.
            if ("szPrinter".equalsIgnoreCase(szNodeName)) {
                szPrinter = szNodeValue;
            } else if ("szPaperType".equalsIgnoreCase(szNodeName)) {
                szPaperType = szNodeValue;
            } else if ("szPDLProgram".equalsIgnoreCase(szNodeName)) {
                szPDLProgram = szNodeValue;
            } else if ("szPhysical".equalsIgnoreCase(szNodeName)) {
                szPhysical = szNodeValue;
            } else if ("szLocation".equalsIgnoreCase(szNodeName)) {
                szLocation = szNodeValue;
            } else if ("szPrinterPaperType".equalsIgnoreCase(szNodeName)) {
                szPrinterPaperType = szNodeValue;
            } else if ("szOSAInterfaceName".equalsIgnoreCase(szNodeName)) {
                szOSAInterfaceName = szNodeValue;
            } else if ("zPrinterFlags".equalsIgnoreCase(szNodeName)) {
                // new Integer throws NumberFormatException for text that is not a plain decimal
                // int, such as " 2" or "abc"; it is not caught here and escapes from the stream
                // constructor.
                zPrinterFlags = (new Integer(szNodeValue)).intValue();
            } else if ("ulPageSize".equalsIgnoreCase(szNodeName)) {
                ulPageSize = (new Integer(szNodeValue)).intValue();
            } else if ("ulNumberOfCopies".equalsIgnoreCase(szNodeName)) {
                ulNumberOfCopies = (new Integer(szNodeValue)).intValue();
            } else if ("ulPaperSource".equalsIgnoreCase(szNodeName)) {
                ulPaperSource = (new Integer(szNodeValue)).intValue();
            } else if ("ulOrientation".equalsIgnoreCase(szNodeName)) {
                // ulPageWidth and ulPageHeight are not written by createNewXMLDoc, so they keep
                // their defaults after a round trip through XML. The orientation read here is also
                // not limited to 1 or 2 as the full constructor does.
                ulOrientation = (new Integer(szNodeValue)).intValue();
            }

        }

    }


    /**
     * Builds a new document on each call and replaces any previous m_xDoc. The root prtinfo holds
     * owversion with fixed text, then reportname and versionname from the arguments, then seven
     * string fields and five int fields. Element order does not matter to
     * readDataMembersfromXMLDoc.
     */
    private void createNewXMLDoc(String szReportName, String szReportVersion) {

        m_xDoc = XmlDocument.createXmlDocument();
        Element xeRootElem = m_xDoc.createElement("prtinfo");
        m_xDoc.appendChild(xeRootElem);

        // Returns the same element as xeRootElem, since it was just appended as the document's
        // only child.
        Element xeDocumentElem = m_xDoc.getDocumentElement();

        Element xeOwVersion = m_xDoc.createElement("owversion");
        Text xtOwVersion = m_xDoc.createTextNode("Xe_SP18");
        xeOwVersion.appendChild(xtOwVersion);
        xeDocumentElem.appendChild(xeOwVersion);

        Element xeReportName = m_xDoc.createElement("reportname");
        Text xeReportNameText = m_xDoc.createTextNode(szReportName);
        xeReportName.appendChild(xeReportNameText);
        xeDocumentElem.appendChild(xeReportName);

        Element xeReportVersion = m_xDoc.createElement("versionname");
        Text xeReportVersionText = m_xDoc.createTextNode(szReportVersion);
        xeReportVersion.appendChild(xeReportVersionText);
        xeDocumentElem.appendChild(xeReportVersion);


        // Null strings are replaced with "" in the field itself, so calling toXML also changes
        // this object's state.
        if (szPrinter == null)
            szPrinter = "";

        Element xeszPrinter = m_xDoc.createElement("szPrinter");
        Text xeszPrinterText = m_xDoc.createTextNode(szPrinter);
        xeszPrinter.appendChild(xeszPrinterText);
        xeDocumentElem.appendChild(xeszPrinter);

        if (szPaperType == null)
            szPaperType = "";

        Element xeszPaperType = m_xDoc.createElement("szPaperType");
        Text xeszPaperTypeText = m_xDoc.createTextNode(szPaperType);
        xeszPaperType.appendChild(xeszPaperTypeText);
        xeDocumentElem.appendChild(xeszPaperType);


        Element xeszPDLProgram = m_xDoc.createElement("szPDLProgram");
        if (szPDLProgram == null)
            szPDLProgram = "";

        Text xeszPDLProgramText = m_xDoc.createTextNode(szPDLProgram);
        xeszPDLProgram.appendChild(xeszPDLProgramText);
        xeDocumentElem.appendChild(xeszPDLProgram);

        //String **********************************************

        if (szPhysical == null)
            szPhysical = "";

        Element xeszPhysical = m_xDoc.createElement("szPhysical");
        Text xeszPhysicalText = m_xDoc.createTextNode(szPhysical);
        xeszPhysical.appendChild(xeszPhysicalText);
        xeDocumentElem.appendChild(xeszPhysical);


        if (szLocation == null)
            szLocation = "";
        Element xeszLocation = m_xDoc.createElement("szLocation");
        Text xeszLocationText = m_xDoc.createTextNode(szLocation);
        xeszLocation.appendChild(xeszLocationText);
        xeDocumentElem.appendChild(xeszLocation);

        if (szPrinterPaperType == null)
            szPrinterPaperType = "";


        Element xeszPrinterPaperType = m_xDoc.createElement("szPrinterPaperType");
        Text xeszPrinterPaperTypeNameText = m_xDoc.createTextNode(szPrinterPaperType);
        xeszPrinterPaperType.appendChild(xeszPrinterPaperTypeNameText);
        xeDocumentElem.appendChild(xeszPrinterPaperType);

        if (szOSAInterfaceName == null)
            szOSAInterfaceName = "";


        Element xeszOSAIfaceName = m_xDoc.createElement("szOSAInterfaceName");
        Text xeszOSAIfaceNameText = m_xDoc.createTextNode(szOSAInterfaceName);
        xeszOSAIfaceName.appendChild(xeszOSAIfaceNameText);
        xeDocumentElem.appendChild(xeszOSAIfaceName);

        // int  **********************************************

        Element xezPrinterFlags = m_xDoc.createElement("zPrinterFlags");
        // Ints are written in decimal, e.g. -1 becomes "-1", which new Integer accepts when the
        // XML is read back.
        String s2 = zPrinterFlags + "";
        Text xezPrinterFlagsText = m_xDoc.createTextNode(s2);
        xezPrinterFlags.appendChild(xezPrinterFlagsText);
        xeDocumentElem.appendChild(xezPrinterFlags);

        Element xeulPageSize = m_xDoc.createElement("ulPageSize");
        Text xeulPageSizeText = m_xDoc.createTextNode(ulPageSize + "");
        xeulPageSize.appendChild(xeulPageSizeText);
        xeDocumentElem.appendChild(xeulPageSize);

        Element xeulNumberOfCopies = m_xDoc.createElement("ulNumberOfCopies");
        String str = Integer.toString(this.ulNumberOfCopies);
        Text xeulNumberOfCopiesText = m_xDoc.createTextNode(str);
        xeulNumberOfCopies.appendChild(xeulNumberOfCopiesText);
        xeDocumentElem.appendChild(xeulNumberOfCopies);


        Element xeulPaperSource = m_xDoc.createElement("ulPaperSource");
        String aStr = ulPaperSource + "";
        Text xeulPaperSourceText = m_xDoc.createTextNode(aStr);
        xeulPaperSource.appendChild(xeulPaperSourceText);
        xeDocumentElem.appendChild(xeulPaperSource);

        // ulPageWidth and ulPageHeight have no element, so ulOrientation is the last one written.
        Element xeulOrientation = m_xDoc.createElement("ulOrientation");
        Text xeulOrientationText = m_xDoc.createTextNode(ulOrientation + "");
        xeulOrientation.appendChild(xeulOrientationText);
        xeDocumentElem.appendChild(xeulOrientation);


    }

    public ByteArrayOutputStream toXML(String reportName, String reportVersion) {
        // Declared as OutputStream but always a ByteArrayOutputStream, so the cast on return
        // cannot fail.
        OutputStream stream = new ByteArrayOutputStream();
        try {
            createNewXMLDoc(reportName, reportVersion);
            if (m_xDoc != null) {
                Writer wItem = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                // UTF-8 here matches the encoding the stream constructor sets when parsing.
                XmlDocument.write(m_xDoc, wItem);
            }
        }
        catch (IOException aIOe) {
            // Errors are printed to standard error and not thrown, so the caller gets the stream
            // as it stands, possibly empty.
            System.err.println(aIOe);
        }
        catch (TransformerException aTE) {
            System.err.println(aTE);
        }
        return (ByteArrayOutputStream) stream;
    }

    /**
     * Fields appear in flatten order separated by " | ", leaving out ulVarLen, the pad fields,
     * szPad and szUnused. A default object begins " |  |  | 0", and a null string field appears as
     * the word null.
     */
    public String toString() {

        // Here we convert the object into a StringBuffer.

        StringBuffer sb = new StringBuffer(200);
        sb.append(this.szPrinter);
        sb.append(" | ");
        sb.append(this.szPaperType);
        sb.append(" | ");
        sb.append(this.szPDLProgram);
        sb.append(" | ");
        sb.append(this.zPrinterFlags);
        sb.append(" | ");
        sb.append(this.ulPageSize);
        sb.append(" | ");
        sb.append(this.ulPageWidth);
        sb.append(" | ");
        sb.append(this.ulPageHeight);
        sb.append(" | ");
        sb.append(this.ulCPI);
        sb.append(" | ");
        sb.append(this.ulLPI);
        sb.append(" | ");
        sb.append(this.ulCPP);
        sb.append(" | ");
        sb.append(this.ulLPP);
        sb.append(" | ");
        sb.append(this.ulNumberOfCopies);
        sb.append(" | ");
        sb.append(this.ulPaperSource);
        sb.append(" | ");
        sb.append(this.ulOrientation);
        sb.append(" | ");
        sb.append(this.ulPrintQuality);
        sb.append(" | ");
        sb.append(this.ulDuplex);
        sb.append(" | ");
        sb.append(this.ulNumPages);
        sb.append(" | ");
        sb.append(this.szDelimitedExtension);
        sb.append(" | ");
        sb.append(this.szPhysical);
        sb.append(" | ");
        sb.append(this.szModel);
        sb.append(" | ");
        sb.append(this.szLocation);
        sb.append(" | ");
        sb.append(this.szPrinterPaperType);
        sb.append(" | ");
        sb.append(this.szOSAInterfaceName);
        return (sb.toString());
    }

}
