/*
 * Stand-in for the enterprise server, the host program that the middleware talks to over JDENet
 * (XMLRequest, CallObject, UserEnv, LaunchUBE, the security server proxy), so those paths
 * (UdcDataProcessorXml, BusinessFunctionRequest, XMLStressTest, business function calls, batch
 * jobs, sign-on) can run on this machine. Not part of the program.
 */
package stubs.enterpriseserver;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeMsgHdr;
import com.brivoza.system.net.JdeNetInputStream;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeServerListener;
import com.brivoza.system.net.JdeUnicodePacket;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.xml.sax.InputSource;

/**
 * The JDENet side (port handshake, message framing, replies) is the project's own
 * JdeServerListener; this class only answers the messages, in the packet layout the project's
 * callers send and read. XML messages (type 0x34C9, one UTF-8 data packet, reply ending in one
 * terminator character; attributes in single quotes, as XMLStressTest reads return codes):
 * <ul>
 * <li>jdeRequest type="list": CreateList reads the rows of F0004 or F0005 through JDBC, applying the
 * DATA_SELECTION IN clauses, and keeps them under a handle; GetGroup returns them as ACTION children
 * named after the table; DeleteList drops the handle. Each reply carries returnCode 0.</li>
 * <li>jdeRequest type="callMethod": each callMethod comes back with the parameters it was sent and
 * returnCode 0; no business function runs.</li>
 * <li>anything else: a returnCode element with code 1 and the reason as its text.</li>
 * </ul>
 * Kernel messages: 924 (RemoteEnv) and 902 (RemoteUser) get a handle that this stand-in issues,
 * 903 and 905 (free them) no answer; 901 (CallObject) gets the data structure it was sent back with
 * return code 0; 360 and 377 (LaunchUBE) get a job number, and a file is made for the job; 369 (view
 * file) sends that file back, error byte 0xFF for an unknown job. The security kernel's requests, as
 * the security server proxy sends them: 575 (logon) gets the user's security data with status 0 and a
 * token for the user, status 2 for a blank password; 568 and 582 (token validation) get the security
 * data of the token's user with status 0 while the token is signed on, else status 1; 555 (logoff)
 * signs the token off; 552 (password change) gets status 2 for a blank new password; 559 and 560
 * (XML and interop user) get status byte 2 for a blank password; 567 and 571 (an LDAP setting, by
 * password or by token) get the status and an empty value: LDAP is not in use; 572 and 573 (extended
 * token, by user after a valid logon or by a token this stand-in issued, also one logged off since)
 * get status 0 and a new token for the user, signed on as a logon's, a token not issued here status 1;
 * 562 (role check) gets status byte 0 for the role *ALL, 1 for any other. Any other type (563,
 * the kernel's own data, among them) is answered with JDENet's invalid-request error in the header.
 * Start: {@code java stubs.enterpriseserver.EnterpriseServerStandIn [port [jdbcUrl [user [password]]]]},
 * or the system properties es.port (6003), udc.db.url (jdbc:mysql://127.0.0.1:3306/udctest),
 * udc.db.user (udc) and udc.db.password (udc).
 */
public class EnterpriseServerStandIn
{
    private static E1Logger sE1Logger = JdeLog.getE1Logger(EnterpriseServerStandIn.class.getName());

    /** JDENet message type of an XML request. */
    public static final int XML_REQUEST = 0x34C9;

    /** Message types of the kernel requests answered, as CallObject, LaunchUBE and the security proxy send them. */
    static final int LAUNCH_UBE = 360, VIEW_FILE = 369, LAUNCH_UBE_WEB = 377, CHANGE_PASSWORD = 552, LOGOFF = 555,
        XML_USER = 559, INTEROP_USER = 560, VALIDATE_ROLE = 562, LDAP_SETTING = 567, VALIDATE_TOKEN = 568,
        LDAP_SETTING_BY_TOKEN = 571, EXTENDED_TOKEN_BY_PASSWORD = 572, EXTENDED_TOKEN_BY_TOKEN = 573, SECURITY_LOGON = 575,
        VALIDATE_SIGNON_TOKEN = 582, CALL_OBJECT = 901, CREATE_USER = 902, FREE_USER = 903, FREE_ENV = 905, INIT_ENV = 924;

    /** The security status for a refused password, as the database security server gives it, and for a refused token. */
    static final int BAD_PASSWORD = 2, BAD_TOKEN = 1;

    /** Writes attributes in single quotes, the form XMLStressTest's return code reader looks for. */
    private static final XMLOutputter OUTPUTTER = new XMLOutputter(new AbstractXMLOutputProcessor()
    {
        @Override
        protected void printAttribute(Writer out, FormatStack fstack, Attribute attribute) throws IOException
        {
            // JDOM's own processor writes double quotes. Format.escapeAttribute leaves apostrophes
            // as they are, so they are escaped here to keep the single-quoted value closed.
            out.write(" " + attribute.getQualifiedName() + "='"
                + Format.escapeAttribute(fstack.getEscapeStrategy(), attribute.getValue()).replace("'", "&apos;") + "'");
        }
    });

    /** Columns per table; a row's children are named after them without the two-letter prefix. */
    private static final Map<String, List<String>> TABLES = Map.of(
        "F0005", List.of("DRSY", "DRRT", "DRKY", "DRDL01", "DRDL02", "DRSPHD"),
        "F0004", List.of("DTSY", "DTRT", "DTDL01", "DTCDL", "DTLN2", "DTCNUM"));

    private final int port;
    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;
    private final Map<String, List<Element>> lists = new ConcurrentHashMap<String, List<Element>>();
    private final AtomicLong nextHandle = new AtomicLong(1);
    /** Job number -> the file made for the job */
    private final Map<String, Path> jobs = new ConcurrentHashMap<String, Path>();
    /** Token -> its user, from logon until logoff */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Token -> its user, every token issued, also after its logoff */
    private final Map<String, String> issued = new ConcurrentHashMap<String, String>();
    private Path jobFolder;
    private JdeServerListener listener;
    private Thread answerThread;
    private volatile boolean running;

    public EnterpriseServerStandIn(int port, String dbUrl, String dbUser, String dbPassword)
    {
        this.port = port;
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    public static void main(String[] args) throws Exception
    {
        EnterpriseServerStandIn standIn = new EnterpriseServerStandIn(
            Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("es.port", "6003")),
            args.length > 1 ? args[1] : System.getProperty("udc.db.url", "jdbc:mysql://127.0.0.1:3306/udctest"),
            args.length > 2 ? args[2] : System.getProperty("udc.db.user", "udc"),
            args.length > 3 ? args[3] : System.getProperty("udc.db.password", "udc"));
        standIn.start();
        System.out.println("Enterprise server stand-in listening on port " + standIn.port);
        standIn.answerThread.join();
    }

    /** Listens on the port and answers on a daemon thread until stop. */
    public synchronized void start() throws IOException
    {
        listener = new JdeServerListener(port);
        jobFolder = Files.createTempDirectory("es-jobs");
        running = true;
        answerThread = new Thread(this::answerLoop, "EnterpriseServerStandIn-" + port);
        answerThread.setDaemon(true);
        listener.startListening();
        answerThread.start();
    }

    public synchronized void stop()
    {
        running = false;
        listener.stopListening();
        answerThread.interrupt();
    }

    private void answerLoop()
    {
        while (running)
        {
            try
            {
                JdeMsg msg = listener.getQueue();
                if (msg != null && answer(msg))
                {
                    msg.setKernelPID((int) ProcessHandle.current().pid());
                    listener.putQueue(msg);
                }
            }
            catch (Exception ex)
            {
                if (running)
                    sE1Logger.severe(2, "EnterpriseServerStandIn: " + ex.getMessage(), null, null, ex);
            }
        }
    }

    /**
     * Replaces the request's packets with the answer's.
     *
     * @return false for a message that the client sends without waiting for an answer
     */
    private boolean answer(JdeMsg msg) throws Exception
    {
        int type = msg.getMsgHdr().getMsgType();
        if (type == FREE_USER || type == FREE_ENV)
            return false;
        if (type == XML_REQUEST)
        {
            String reply = reply(msg);
            msg.clearPackets();
            msg.addData((reply + "\0").getBytes(StandardCharsets.UTF_8));
        }
        else if (type == INIT_ENV || type == CREATE_USER)
        {
            msg.clearPackets();
            msg.addData(intBytes((int) nextHandle.getAndIncrement()));
        }
        else if (type == CALL_OBJECT)
        {
            // packet 5 is the flattened data structure; then return code, action count and property count
            byte[] params = ((JdeDataPacket) msg.getPacket(5)).getData();
            msg.clearPackets();
            msg.addData(params);
            for (int i = 0; i < 3; i++)
                msg.addData(intBytes(0));
        }
        else if (type == SECURITY_LOGON || type == CHANGE_PASSWORD || type == LOGOFF)
            securityRequest(msg, type);
        else if (type == VALIDATE_TOKEN || type == VALIDATE_SIGNON_TOKEN)
        {
            String user = tokens.get(text(msg, 0, true));
            msg.clearPackets();
            msg.addData(securityData(user == null ? "" : user, user == null ? BAD_TOKEN : 0));
        }
        else if (type == XML_USER || type == INTEROP_USER)
        {
            int status = passwordStatus(text(msg, 1, false));
            msg.clearPackets();
            msg.addData((byte) status);
        }
        else if (type == LDAP_SETTING || type == LDAP_SETTING_BY_TOKEN)
        {
            int status = type == LDAP_SETTING ? passwordStatus(text(msg, 1, true)) : tokens.containsKey(text(msg, 0, true)) ? 0 : BAD_TOKEN;
            msg.clearPackets();
            msg.addUnicodeData(Integer.toString(status));
            msg.addUnicodeData("");
        }
        else if (type == EXTENDED_TOKEN_BY_PASSWORD || type == EXTENDED_TOKEN_BY_TOKEN)
        {
            String user = type == EXTENDED_TOKEN_BY_PASSWORD ? ((JdeUnicodePacket) msg.getPacket(0)).getString()
                : issued.get(text(msg, 0, true));
            msg.clearPackets();
            msg.addUnicodeData(Integer.toString(user == null ? BAD_TOKEN : 0));
            addToken(msg, user);
        }
        else if (type == VALIDATE_ROLE)
        {
            boolean allRoles = "*ALL".equals(((JdeUnicodePacket) msg.getPacket(1)).getString());
            msg.clearPackets();
            msg.addData((byte) (allRoles ? 0 : 1));
        }
        else if (type == LAUNCH_UBE || type == LAUNCH_UBE_WEB)
            launch(msg, type == LAUNCH_UBE_WEB);
        else if (type == VIEW_FILE)
            sendFile(msg, jobs.get(((JdeUnicodePacket) msg.getPacket(3)).getString()));
        else
        {
            // the project's header class reads this error field but, never answering with one, has no setter
            Field error = JdeMsgHdr.class.getDeclaredField("msgErr");
            error.setAccessible(true);
            error.setInt(msg.getMsgHdr(), JdeNetUtil.eInvalidRequest);
            msg.clearPackets();
        }
        return true;
    }

    /**
     * Packet 0 is the user's security data (encrypted; at byte 20 user, password and new password of 11
     * characters). The logon answers with the user's security data and the token (encrypted Unicode),
     * status 2 for a blank password; the password change with status 2 for a blank new password; the
     * logoff signs off the token of packet 4 and answers with status 0.
     */
    private void securityRequest(JdeMsg msg, int type) throws IOException
    {
        byte[] data = ((JdeDataPacket) msg.getPacket(0)).getData();
        JdeNetUtil.encrypt(data);
        JdeNetInputStream in = new JdeNetInputStream(data, "UTF-16LE");
        in.setByteOrder(JdeNetUtil.getByteOrder(data[0]));
        in.skipBytes(20);
        String user = in.readUnicodeString(11).trim(), password = in.readUnicodeString(11), newPassword = in.readUnicodeString(11);
        int status = type == LOGOFF ? 0 : passwordStatus(type == CHANGE_PASSWORD ? newPassword : password);
        if (type == LOGOFF && msg.getNumPackets() > 4)
            tokens.remove(text(msg, 4, true));
        msg.clearPackets();
        msg.addData(securityData(user, status));
        if (type == SECURITY_LOGON)
            addToken(msg, status == 0 ? user : null);
    }

    /** Adds a new token for the user (encrypted Unicode), signed on until its logoff; an empty one without a user. */
    private void addToken(JdeMsg msg, String user) throws IOException
    {
        String token = user != null ? user + "-" + nextHandle.getAndIncrement() : "";
        if (user != null)
        {
            tokens.put(token, user);
            issued.put(token, user);
        }
        byte[] tokenBytes = JdeNetUtil.getUnicodeBytes(token);
        JdeNetUtil.encrypt(tokenBytes);
        msg.addData(tokenBytes);
    }

    private static int passwordStatus(String password)
    {
        return password.isBlank() ? BAD_PASSWORD : 0;
    }

    /**
     * The user's security data, encrypted, as the proxy reads it: platform 0 (little endian, aligned),
     * storage type, code page, platform, the status, then user, password, new password, system user
     * and password (the database user of this stand-in) and role of 11 characters each; the role is *ALL,
     * the entry from which the proxy takes a validated token's user.
     */
    private byte[] securityData(String user, int status) throws IOException
    {
        JdeNetOutputStream out = new JdeNetOutputStream();
        out.setEncoding("UTF-16LE");
        out.write(new byte[16]);
        out.writeInt(status);
        for (String field : new String[] {user, "", "", dbUser, dbPassword, "*ALL"})
            out.writeUnicodeStringPad(field, 11);
        byte[] data = out.getBytes();
        JdeNetUtil.encrypt(data);
        return data;
    }

    /**
     * A packet's Unicode text ending in a NUL, decrypted first when encrypted (passwords, tokens); empty
     * when missing, as in the proxy's retry of a refused external user, which resends the answer.
     */
    private static String text(JdeMsg msg, int packet, boolean encrypted)
    {
        if (msg.getNumPackets() <= packet)
            return "";
        byte[] data = ((JdeDataPacket) msg.getPacket(packet)).getData();
        if (encrypted)
            JdeNetUtil.encrypt(data);
        return new String(data, StandardCharsets.UTF_16LE).replace("\0", "");
    }

    /**
     * Reads report, version and user from the UBEVar packet (3, in the web message 5), makes the job's
     * file and answers with the job number (the web message 377 with error code "0" before it, the
     * legacy 360 with an error block of zeros).
     */
    private void launch(JdeMsg msg, boolean web) throws IOException
    {
        JdeNetInputStream in = new JdeNetInputStream(((JdeDataPacket) msg.getPacket(web ? 5 : 3)).getData(), "UTF-16LE");
        String report = in.readUnicodeString(11).trim(), version = in.readUnicodeString(11).trim(), user = in.readUnicodeString(11).trim();
        String job = Long.toString(nextHandle.getAndIncrement());
        Path file = jobFolder.resolve(report + "_" + version + "_" + job);
        Files.writeString(file, "Job " + job + ": report " + report + " version " + version + " for " + user + "\n");
        jobs.put(job, file);
        msg.clearPackets();
        if (web)
            msg.addUnicodeData("0");
        else
            msg.addData(intBytes(0));
        msg.addUnicodeData(job);
    }

    /** Error bytes of zeros, the file, and its name on this server; error byte 0xFF without a file. */
    private static void sendFile(JdeMsg msg, Path file) throws Exception
    {
        msg.clearPackets();
        if (file == null)
        {
            msg.addData((byte) 0xFF);
            return;
        }
        msg.addData(intBytes(0));
        msg.addFile(true, false, file.toString(), file.getFileName().toString(), false);
        msg.addUnicodeData(file.toString());
    }

    private static byte[] intBytes(int value) throws IOException
    {
        JdeNetOutputStream out = new JdeNetOutputStream();
        out.writeInt(value);
        return out.getBytes();
    }

    /** The reply document for one message; every failure becomes a returnCode error in it. */
    String reply(JdeMsg msg)
    {
        Element response = new Element("jdeResponse");
        try
        {
            if (msg.getMsgHdr().getMsgType() != XML_REQUEST || msg.getNumPackets() == 0
                || !(msg.getPacket(0) instanceof JdeDataPacket))
                throw new IllegalArgumentException("Message type " + msg.getMsgHdr().getMsgType() + " is not an XML request");

            // the JDK's own parser (the classpath may register another JAXP one), with no DOCTYPE
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            String xml = new String(((JdeDataPacket) msg.getPacket(0)).getData(), StandardCharsets.UTF_8);
            Element request = new DOMBuilder().build(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))).getRootElement();
            for (String name : new String[] {"type", "user", "role", "environment", "session"})
            {
                if (request.getAttributeValue(name) != null)
                    response.setAttribute(name, request.getAttributeValue(name));
            }

            String type = request.getAttributeValue("type");
            if ("list".equals(type))
                response.addContent(listAction(request.getChild("ACTION"))).addContent(new Element("returnCode").setAttribute("code", "0"));
            else if ("callMethod".equals(type))
                callMethod(request, response);
            else
                throw new IllegalArgumentException("Request type " + type + " is not served");
        }
        catch (Exception ex)
        {
            response.removeContent();
            response.addContent(new Element("returnCode").setAttribute("code", "1").setText(ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        return OUTPUTTER.outputString(new Document(response));
    }

    private Element listAction(Element action) throws SQLException
    {
        String type = action == null ? null : action.getAttributeValue("TYPE");
        Element out = new Element("ACTION").setAttribute("TYPE", String.valueOf(type));
        String handle;
        if ("CreateList".equals(type))
        {
            handle = Long.toString(nextHandle.getAndIncrement());
            lists.put(handle, selectRows(childValue(action, "TABLE_NAME"), action.getChild("RUNTIME_OPTIONS")));
        }
        else if ("GetGroup".equals(type) || "DeleteList".equals(type))
        {
            handle = childValue(action, "HANDLE");
            List<Element> rows = "GetGroup".equals(type) ? lists.get(handle) : lists.remove(handle);
            if (rows == null)
                throw new IllegalArgumentException("No list for handle " + handle);
            if ("GetGroup".equals(type))
            {
                for (Element row : rows)
                    out.addContent(row.clone());
            }
        }
        else
            throw new IllegalArgumentException("List action " + type + " is not served");
        return out.addContent(0, new Element("HANDLE").setText(handle));
    }

    /** Reads the table's rows; each CLAUSE of the data selection (WHERE or AND, operator IN) limits them. */
    private List<Element> selectRows(String table, Element runtimeOptions) throws SQLException
    {
        List<String> columns = table == null ? null : TABLES.get(table);
        if (columns == null)
            throw new IllegalArgumentException("Table " + table + " is not served");
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", columns)).append(" FROM ").append(table);

        List<String> values = new ArrayList<String>();
        Element selection = runtimeOptions == null ? null : runtimeOptions.getChild("DATA_SELECTION");
        if (selection != null)
        {
            String joiner = " WHERE ";
            for (Element clause : selection.getChildren("CLAUSE"))
            {
                String column = clause.getChild("COLUMN") == null ? null : clause.getChild("COLUMN").getAttributeValue("NAME");
                String operator = clause.getChild("OPERATOR") == null ? null : clause.getChild("OPERATOR").getAttributeValue("TYPE");
                if (!"WHERE".equals(clause.getAttributeValue("TYPE")) && !"AND".equals(clause.getAttributeValue("TYPE")))
                    throw new IllegalArgumentException("Clause type " + clause.getAttributeValue("TYPE") + " is not served");
                if (column == null || !columns.contains(column))
                    throw new IllegalArgumentException("Column " + column + " is not in " + table);
                if (!"IN".equals(operator))
                    throw new IllegalArgumentException("Operator " + operator + " is not served");
                sql.append(joiner).append(column).append(" IN (");
                Element list = clause.getChild("OPERAND") == null ? null : clause.getChild("OPERAND").getChild("LIST");
                List<Element> literals = list == null ? List.of() : list.getChildren("LITERAL");
                for (int i = 0; i < literals.size(); i++)
                {
                    sql.append(i > 0 ? ",?" : "?");
                    values.add(literals.get(i).getAttributeValue("VALUE"));
                }
                sql.append(")");
                joiner = " AND ";
            }
        }

        List<Element> rows = new ArrayList<Element>();
        try (Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
             PreparedStatement statement = connection.prepareStatement(sql.toString()))
        {
            for (int i = 0; i < values.size(); i++)
                statement.setString(i + 1, values.get(i));
            try (ResultSet rs = statement.executeQuery())
            {
                while (rs.next())
                {
                    Element row = new Element(table);
                    for (int i = 0; i < columns.size(); i++)
                        row.addContent(new Element(columns.get(i).substring(2)).setText(rs.getString(i + 1) == null ? "" : rs.getString(i + 1)));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Echoes each callMethod with the parameters it was sent and returnCode 0; a lone endSession is answered empty. */
    private void callMethod(Element request, Element response)
    {
        List<Element> calls = request.getChildren("callMethod");
        if (calls.isEmpty() && request.getChild("endSession") == null)
            throw new IllegalArgumentException("No callMethod in the request");
        for (Element call : calls)
            response.addContent(call.clone().addContent(new Element("returnCode").setAttribute("code", "0")));
    }

    private static String childValue(Element parent, String name)
    {
        return parent.getChild(name) == null ? null : parent.getChild(name).getAttributeValue("VALUE");
    }
}
