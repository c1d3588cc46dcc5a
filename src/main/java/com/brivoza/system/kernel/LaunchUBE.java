package com.brivoza.system.kernel;

import com.brivoza.base.audit.AuditInfo;
import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.Statics;
import com.brivoza.system.lib.HAP;
import com.brivoza.system.lib.JdeError;
import com.brivoza.system.lib.JdeProperty;
import com.brivoza.system.lib.JdeUtil;
import com.brivoza.system.net.JdeConnectionManager;
import com.brivoza.system.net.JdeDataPacket;
import com.brivoza.system.net.JdeFilePacket;
import com.brivoza.system.net.JdeMsg;
import com.brivoza.system.net.JdeNetConfig;
import com.brivoza.system.net.JdeNetException;
import com.brivoza.system.net.JdeNetInvalidRequestException;
import com.brivoza.system.net.JdeNetOutputStream;
import com.brivoza.system.net.JdeNetUtil;
import com.brivoza.system.net.JdeSocket;
import com.brivoza.system.net.JdeUnicodePacket;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
* LaunchUBE submits a UBE (batch report) to the Enterprise Server over JDENET
* and retrieves, prints or kills submitted jobs. <br>
* <br>
* The following objects are needed to fully specify a UBE:
* 
* <pre>
* ! <li> UBEVar    -- report name, version, user and flags
* ! <li> PrtInfo   -- the printer information record -- Format string encoded
* and_ sent up encoded in message too.
* ! <li> DSInterface   -- the run interface (optional) -- Format string encoded
* and_ sent up encoded in message too.
* </pre>
*/
public class LaunchUBE
{
    // constants
    // msg types for LaunchUBE UBE APIs
    final static int JDEMSGLAUNCHUBE            = 360;
    final static int JDEMSGSERVERPRINT      = 361;
    final static int JDEMSGKILLUBE          = 367;
    final static int JDEMSGSENDPDFFILE      = 369;
    final static int JDEMSGVIEWLOG          = 371;
    final static int JDEMSGSENDCSVFILE      = 374;
    final static int JDEMSGLAUNCHUBEEX      = 377;
    final static int JDEMSGSENDOSAFILE      = 379;

    public static final String ePDFFILE             = "0";                  // pdf file
    public static final String eLOGFILE             = "1";                  // log file
    public static final String eJDELOGFILE          = "2";                  // jde.log file
    public static final String eJDEDEBUGLOGFILE     = "3";                  // jdedebug.log file
    
    public static final String TABLE_CONVERSION_UBE     = "5" ;

    public static final String QUEUE_DEFAULT   = "01";
    
    // UBE layer string identifiers
    static final String OBJECT_TYPE             = "UBE";

    // InstallSpec flag
    static final byte INSTALL_SPEC = 1;
    static final byte DO_NOT_INSTALL_SPEC = 0;

    // PrintImmediate flag
    static final byte PRINT_UBE = 1;
    static final byte HOLD_UBE = 0;   
    
    // delete UBE flag
    static final byte KEEP_UBE_RECORD = 1;
    static final byte DELETE_UBE_RECORD = 0;                                                                                                                                                               

    // setReportFlags values
    public static final int eDRRPTTypeIsTableConversion       = 1;
    public static final int eDRRPTShowPDFLink                 = 2;
    public static final int eDRRPTOverrideOrientation         = 4;
    public static final int eDRRPTPrintImmediate              = 8;
    public static final int eDRRPTSpecInstallOnly             = 16;
    public static final int eDRRPTDisableTP                   = 32;
    public static final int eDRRPTSavePDL                     = 64;
    public static final int eDRRPTCreateCSV                   = 128;
    public static final int eDRRPTIsPrinterLogicSimplified    = 256;
    public static final int eDRRPTHasPrintInfo                = 512;
    public static final int eDRRPTHasRI                       = 1024;
    public static final int eDRRPTHasPO                       = 2048;
    public static final int eDRRPTFromRDA                     = 4096;
    public static final int eDRRPTHasDataSelection            = 16384;
    public static final int eDRRPTHasDataSequencing           = 32768;
    public static final int eDRRPTFromHTMLClient              = 262144;
    public static final int eDRRPTUsedXMLPReporting           = 1048576;
    
    // static variables
    
    
    // Allow for an OCM object
    // in order to perform applicable ocm look ups.
    static OCMInterface Ocm;

    /**
    * Must install an OCM in order to use LaunchUBE
    * @param ocm the ocm to install
    */
    public static void installOCM( OCMInterface ocm ) {
        Ocm = ocm;
    }
    /**
    * Return the OCM object, or null if none installed
    * @return same as description
    */
    public static OCMInterface getOCM() {
        return Ocm;
    }
  

    UserEnv userEnv;

    // How this user wants to execute the ube.
    // values default for convenience instead of safety
    // these get set with set methods before being used
    boolean bInstallSpec;
    boolean bPrintImmediate;
    boolean bKeepUBE;
    String printerName;
    long   timeout; 
    String codePage;
    

    
    
    // static variables
    private static E1Logger sE1Logger = JdeLog.getE1Logger( LaunchUBE.class.getName() );
    
    /**
     * LaunchUBE constructor
     */
    public LaunchUBE( UserEnv userEnv )
    {
        this.userEnv = userEnv;
        // The OCM is a static shared by all instances, so installOCM must have been called once
        // before any LaunchUBE is built.
        if ( getOCM() == null ) throw errorLog( new JdeError( "No OCM installed!!  Must install OCM with LaunchUBE#installOCM(...) method." ) );
        bInstallSpec = false;
        bPrintImmediate = false;
        bKeepUBE = true;
        printerName = "Default";
        timeout = JdeUtil.getDefaultTimeout();
        // Windows code page 1252 is the default until setCodePage replaces it.
        codePage = "1252";
    }

    /**
     * CodePage for message
     * Assume default if method not called.
     * @param codePage
     */
    public void setCodePage( String codePage ) {
        // The given name goes through JdeUtil.getCodePage, so the stored value may differ from the
        // argument.
        this.codePage = JdeUtil.getCodePage( codePage );
    }
    public String getCodePage() {
        return this.codePage;
    }


    /**
     * Return the transmission timeout value.
     * @return long
     * The timeout value in milliseconds.
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Set the timeout set milliseconds to wait for a reply
     * @param timeout Timeout value in milliseconds.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }


    


    /**
     * Set install spec
     * @param b boolean to indicate whether this user wants to (re)install the
     * UBE spec
     */
    public void setInstallSpec( boolean b )
    {
        bInstallSpec = b;
    }
    /**
     * getInstallSpec
     * @return boolean to indicate whether this user wants to (re)install the
     * UBE spec
     */
    public boolean getInstallSpec() {
        return bInstallSpec;
    }    

    /**
     * Set print immediate
     * @param b boolean to indicate whether or not to print immediate
     */
    public void setPrintImmediate( boolean b )
    {
        bPrintImmediate = b;
    }
    /**
     * getPrintImmediate
     * @return boolean to indicate whether this user wants print immediately
     */
    public boolean getPrintImmediate() {
        return bPrintImmediate;
    }

    public void setKeepUBE( boolean b )
    {
        bKeepUBE = b;
    }

    public boolean getKeepUBE()
    {
        return bKeepUBE;
    }

    /**
     * Set printer name
     * @param value printer name
     */
    public void setPrinterName( String value )
    {
        printerName = value;
    }
    /**
     * getPrinterName
     * @return String printer name
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Method to convert the returned packets to error code and job number
     * and fail if the error code is not "0".
     * @param errorCode packet holding the error code
     * @param jobNumber packet holding the job number, may be null
     * @throws LaunchUBEException if the UBE returned an error
     */
    private void handleUBEReturn( JdeUnicodePacket errorCode, JdeUnicodePacket jobNumber ) throws LaunchUBEException {

        String errorCodeStr = getStringFromPacket( errorCode );
        // Only the exact string "0" counts as success; an empty or missing code counts as a
        // failure.
        if ( !errorCodeStr.equals( "0" ) ) {

            String jobNumberStr = getStringFromPacket( jobNumber );

            String outputStr = "LaunchUBE failed- JDEKDCL.h/UBEERRORCODE error " + errorCodeStr;
            // A job number of "" or "0" means no job was created, so it is left out of the
            // message.
            if ( ( jobNumberStr.length() > 0 ) && !jobNumberStr.equals( "0" ) ) {
                outputStr += "; job Number = " + jobNumberStr;
            }
            throw errorLog( new LaunchUBEException( outputStr ) );
        }

        return;
    }

    /**
     * Extracts a string from a JdeUnicodePacket. Assumes a two byte null
     *  terminator that can be ignored. Empty strings are allowed.
     * @param packet the JdeUnicodePacket
     * @return the string, or an empty string if the packet is null or too short
     * @throws LaunchUBEException if the data cannot be decoded
     */
    private String getStringFromPacket( JdeUnicodePacket packet ) throws LaunchUBEException {
        String returnVal = "";
        if ( null != packet ) {
            byte[] stringBytes = packet.getData();
            // Data shorter than the two-byte terminator yields an empty string instead of an
            // error.
            if ( stringBytes.length >= 2 ) {
                try {
                    // UTF-16LE is one of the charsets every Java platform must support, so this
                    // catch should not normally be reached.
                    returnVal = new String( stringBytes, 0, stringBytes.length - 2, "UTF-16LE" );
                } catch ( java.io.UnsupportedEncodingException usee ) {
                    throw errorLog( new LaunchUBEException( "LaunchUBE Encoding Exception in job number String" ) );
                }
            }
        }
        return returnVal;
    }

    /**
     * Web client enters this path with the code page set
     * @param server server name, or null to use the OCM look up
     * @param ubeVar UBEVar
     * @param printInfo PrtInfo
     * @param ri DSInterface
     * @param poTemplateId Template id string.
     * @param poDataStructure Purchase order data structure string.
     * @param poFlatSpec Purchase order flat spec string.
     * @param dataSelectionName Data selection name.
     * @param dataSequencingName Data sequencing name.
     * @param specInstallOnly
     * @param auditInfo AuditInfo
     * @param token String token
     * @param reportDefSubmitUid String
     * @return int jobNumber
     * @throws LaunchUBEException
     */
    public int executeWeb( String server,
                           UBEVar ubeVar,
                           PrtInfo printInfo,
                           DSInterface ri,
                           String poTemplateId,
                           String poDataStructure,
                           String poFlatSpec,
                           String dataSelectionName,
                           String dataSequencingName,
                           boolean specInstallOnly,
                           AuditInfo auditInfo,
                           String token,
                           String reportDefSubmitUid ) throws LaunchUBEException {
        /* executeEx is useing inner classes to hide the differences between the
         * two messages. This method saves the user from a new() and from having to
         * qualify all the information pass into executeEx. */
        return this.executeEx( server,
                               ubeVar,
                               printInfo,
                               ri,
                               poTemplateId,
                               poDataStructure,
                               poFlatSpec,
                               dataSelectionName,
                               dataSequencingName,
                               specInstallOnly,
                               auditInfo,
                               token,
                               false, 0, reportDefSubmitUid,
                               new LaunchUBE.UBEResponseHandler() {

            // The web reply carries the error code as text in packet 0 and an optional job number
            // in packet 1.
            protected void getErrorCodeFromMessage( JdeMsg msg ) throws LaunchUBEException {
                try {
                    JdeUnicodePacket errorCode = (JdeUnicodePacket) msg.getPacket( 0 );
                    JdeUnicodePacket jobNumber = null;
                    // The job number is passed on only when a second packet exists and is text, so
                    // its absence just leaves it out of the error message.
                    if ( msg.getNumPackets() > 1 && msg.getPacket( 1 ) instanceof JdeUnicodePacket )
                        jobNumber = (JdeUnicodePacket) msg.getPacket( 1 );
                    handleUBEReturn( errorCode, jobNumber );
                } catch ( ClassCastException cce ) {
                    throw ( errorLog( new LaunchUBEException( cce, "UBE Server did not return a packet of type JdeUnicodePacket.  Packet type: " + cce.getMessage() ) ) );
                } catch ( ArrayIndexOutOfBoundsException aioobe ) {
                    throw ( errorLog( new LaunchUBEException( aioobe, "UBE Server did not return any messages.  Assume failure of submission." ) ) );
                }
            }
        } );
    }

    private UBEResponseHandler getErrorCodeFromMsg() throws LaunchUBEException {
        return new LaunchUBE.UBEResponseHandler() {

            // The legacy reply puts a binary error block in packet 0 and, on failure, a text error
            // code and job number in packets 1 and 2.
            protected void getErrorCodeFromMessage( JdeMsg msg ) throws LaunchUBEException {
                boolean bError = false;
                try {
                    // first packet is error code. if any of error code data is non zero, then we have a failure
                    JdeDataPacket ubeErrorCodePacket = (JdeDataPacket) msg.getPacket( 0 );
                    byte[] errors = ubeErrorCodePacket.getData();
                    if ( null != errors ) {
                        int j = 0;
                        // The scan stops at the first non-zero byte; an empty or null block counts
                        // as success.
                        while ( j < errors.length && !bError ) {
                            bError = ( 0 != errors[ j ] ); // fail if not succeeded.
                            j++;
                        }
                    }
                } catch ( ClassCastException cce ) {
                    throw ( errorLog( new LaunchUBEException( cce, "UBE Server did not return a packet of type JdeDataPacket.  Packet type: " + cce.getMessage() ) ) );
                }
                catch ( ArrayIndexOutOfBoundsException aioobe ) {
                    throw ( errorLog( new LaunchUBEException( aioobe, "UBE Server did not return any messages.  Assume failure of submission." ) ) );
                }
                try {
                    // When the block shows an error but no text code follows, nothing is thrown
                    // here and the caller goes on to read packet 1 as the job number.
                    if ( bError && msg.getNumPackets() > 1 ) {
                        JdeUnicodePacket errorCode = (JdeUnicodePacket) msg.getPacket( 1 );
                        JdeUnicodePacket jobNumber = null;
                        if ( msg.getNumPackets() > 2 && msg.getPacket( 2 ) instanceof JdeUnicodePacket )
                            jobNumber = (JdeUnicodePacket) msg.getPacket( 2 );
                        handleUBEReturn( errorCode, jobNumber );
                    }
                } catch ( ClassCastException cce ) {
                    throw ( errorLog( new LaunchUBEException( cce, "UBE Server did not return a packet of type JdeUnicodePacket.  Packet type: " + cce.getMessage() ) ) );
                }
            }
        };
    }

    /**
     * @param server server name, or null to use the OCM look up
     * @param ubeVar UBEVar
     * @param printInfo PrtInfo
     * @param poDataStructure Purchase order data structure string.
     * @param poFlatSpec Purchase order flat spec string.
     * @param specFile String
     * @param specInstallOnly boolean
     * @param auditInfo AuditInfo
     * @param token String token
     * @param installSpecPriority the install spec priority
     * @param submitUid String
     * @return int jobNumber
     * @throws LaunchUBEException if the submission to the UBE cannot be
     * completed.
     */
    public int execute( String server,
                        UBEVar ubeVar,
                        PrtInfo printInfo,
                        String poDataStructure,
                        String poFlatSpec,
                        String specFile,
                        boolean specInstallOnly,
                        AuditInfo auditInfo,
                        String token,
                        int installSpecPriority,
                        String submitUid ) throws LaunchUBEException {
        /* executeEx is useing inner classes to hide the differences between the
         * two messages. This method saves the user from a new() and from having
         * to qualify all the information pass into executeEx.
         */
        return this.executeEx( server, ubeVar, printInfo, null, null, poDataStructure, poFlatSpec, specFile, null, specInstallOnly, auditInfo, token, true, installSpecPriority, submitUid, getErrorCodeFromMsg() );
    }

    /**
     * @param ubeVar UBEVar
     * @param printInfo PrtInfo
     * @param ri DSInterface
     * @param auditInfo AuditInfo
     * @param token String token
     * @param submitUid String
     * @return int jobNumber
     * @throws LaunchUBEException if the submission to the UBE cannot be
     * completed.
     */
    public int execute( UBEVar ubeVar, PrtInfo printInfo, DSInterface ri, AuditInfo auditInfo, String token, String submitUid ) throws LaunchUBEException {
        /* executeEx is useing inner classes to hide the differences between the
         * two messages. This method saves the user from a new() and from having to
         * qualify all the information pass into executeEx. */
        return this.executeEx( null, ubeVar, printInfo, ri, null, null, null, null, null, false, auditInfo, token, true, 0, submitUid, getErrorCodeFromMsg() );
    }

    /**
     * Manage a communication with the UBE server. Uses inner class UBEResponseHandler
     * that is passed into this method to place variance into this method along
     * with eliminated code duplication between the legacy and the web message.
     *
     * @param serverName
     * @param ubeVar
     * @param printInfo
     * @param ri
     * @param poTemplateId
     * @param poDataStructure
     * @param poFlatSpec
     * @param dataSelectionName data selection name; holds the spec file in the legacy message
     * @param dataSequencingName
     * @param specInstallOnly
     * @param auditInfo AuditInfo
     * @param token
     * @param legacy to determine the message type
     * @param installSpecPriority
     * @param submitUid
     * @param ubeRH
     * @return the job number.
     * @throws LaunchUBEException
     */
    private int executeEx( String serverName,
                           UBEVar ubeVar,
                           PrtInfo printInfo,
                           DSInterface ri,
                           String poTemplateId,
                           String poDataStructure,
                           String poFlatSpec,
                           String dataSelectionName,
                           String dataSequencingName,
                           boolean specInstallOnly,
                           AuditInfo auditInfo,
                           String token,
                           boolean legacy,
                           int installSpecPriority,
                           String submitUid,
                           UBEResponseHandler ubeRH )
            throws LaunchUBEException {
        HAP hap = null;
        JdeSocket socket = null;
        boolean goodSocket = true;
        JdeMsg msg = null;

        /* report information for log files. */
        if ( sE1Logger.isDebug() ) sE1Logger.debug( LogUtils.SYS_KERNEL, "executeEx LaunchUBE report/version", null, ubeVar, null );

        try {
            // The web path builds the extended message type and the legacy path the original one;
            // the two lay out their packets in different orders.
            if ( false == legacy ) {
                msg = buildMsgWeb( ubeVar,
                                   printInfo,
                                   ri, poTemplateId,
                                   poDataStructure,
                                   poFlatSpec,
                                   dataSelectionName,
                                   dataSequencingName,
                                   specInstallOnly,
                                   auditInfo,
                                   token,
                                   submitUid );
            } else {
                try {
                    // in the legacy message the spec file is passed in the data selection slot
                    msg = buildMsg( ubeVar,
                                    printInfo,
                                    ri,
                                    poDataStructure,
                                    poFlatSpec,
                                    dataSelectionName,
                                    specInstallOnly,
                                    auditInfo,
                                    token,
                                    installSpecPriority,
                                    submitUid );
                } catch ( JdeNetException jne ) {
                    throw errorLog( new LaunchUBEException( jne ) );
                }
            }
        } catch ( java.io.IOException ioe ) {
            throw errorLog( new LaunchUBEException( ioe ) );
        }

        /* If server is not provided, default to main OCM lookup.
        ** User provided server, then use it
         */
        if ( null == serverName ) {
            // Without a server name the host comes from the OCM look up for this report; a null
            // result is rejected just below.
            hap = Ocm.getHAP( userEnv, OBJECT_TYPE, ubeVar.getReport() );
        } else {
            JdeNetConfig config = new JdeNetConfig();
            config.load();
            // A named server is paired with the connect service from the loaded JDENET
            // configuration.
            hap = new HAP( serverName, config.getServiceNameConnect() );
        }
        if ( hap == null ) throw errorLog( new LaunchUBEException( "OCM look up failed for UBE" + ubeVar.getReport() ) );

        try {
            socket = JdeConnectionManager.getManager().checkout( hap.getHost(), hap.getPort(), timeout );
            // The same timeout bounds both getting a pooled socket and waiting for the reply.
            socket.setTimeout( timeout );
        } catch ( JdeNetException jne ) {
            throw errorLog( new LaunchUBEException( jne ) );
        }

        try {
            // execute
            msg.execute( socket );
        } catch ( JdeNetInvalidRequestException inir ) {
            // This case means the server refused the request type, so the connection stays usable
            // and goes back to the pool.
            throw errorLog( new LaunchUBEException( inir, "Enterprise Server does not support Skinny Batch Version" ) );
        } catch ( InterruptedIOException iioe ) {
            // A timeout also leaves goodSocket true, so the socket is checked back in as usable.
            throw errorLog( new LaunchUBEException( iioe, "LaunchUBE timeout" ) );
        } catch ( IOException ioe ) {
            // Any other I/O failure marks the socket bad so the pool discards it instead of
            // handing it out again.
            goodSocket = false;
            throw errorLog( new LaunchUBEException( ioe, "Fatal: Internal LaunchUBE error." ) );
        } finally {
            if ( socket != null ) {
                if ( goodSocket ) {
                    JdeConnectionManager.getManager().checkin( socket );
                } else {
                    JdeConnectionManager.getManager().checkinBad( socket );
                }
            }
        }

        // The response is read after the socket is back in the pool; the reply packets are already
        // held in msg.
        return ubeRH.processResponse( msg, ubeVar );
    }

    /**
     * Build a legacy UBE message.
     *
     * @param ubeVar
     * @param printInfo
     * @param ri DSInterface
     * @param poDataStructure Purchase order data structure string.
     * @param poFlatSpec Purchase order flat spec string.
     * @param specFile String
     * @param specInstallOnly
     * @param auditInfo AuditInfo
     * @param token
     * @param installSpecPriority
     * @param submitUid String
     * @return JdeMsg
     * @throws java.io.IOException
     * @throws JdeNetException
     */
    JdeMsg buildMsg( UBEVar ubeVar,
                     PrtInfo printInfo,
                     DSInterface ri,
                     String poDataStructure,
                     String poFlatSpec,
                     String specFile,
                     boolean specInstallOnly,
                     AuditInfo auditInfo,
                     String token,
                     int installSpecPriority,
                     String submitUid )
            throws java.io.IOException, JdeNetException {
        // Packet order here must match what the server expects for this message type; any
        // reordering shifts every later field.
        JdeMsg msg = new JdeMsg( JDEMSGLAUNCHUBE, 2, 0 );
        JdeNetOutputStream jdeNetOS = getJdeNetOutputStream();

        // Leading "1" sent before the code page in every launch and view message; the print and
        // kill messages send "5" here instead.
        msg.addUnicodeData( "1" );
        addCodePageToMsg( msg );

        // Data selection and sequencing are passed as null, so their flag bits stay clear in the
        // legacy message.
        addUBEVarToMsg( ubeVar, printInfo, ri, poDataStructure, null, null, specInstallOnly, submitUid, jdeNetOS, msg );
        addTokenPriorityNHostToMsg( token, msg );
        // The legacy message takes the spec file in this slot, right after the host name.
        addInstallSpecToMsg( specFile, installSpecPriority, msg );

        addPrintInfoToMsg( ubeVar, printInfo, jdeNetOS, msg );
        addRIToMsg( ri, jdeNetOS, msg, false );
        // With false, missing PO and RI parts add no packet at all, so the legacy layout shrinks.
        addPOFSToMsg( poFlatSpec, msg, false );
        addPODSToMsg( poDataStructure, msg, false );
        addAuditInfoToMsg( ubeVar, auditInfo, msg, false );
        addRepDefSubmitUid( submitUid, msg );        
        // The legacy message sends the storage schema byte last, the web message sends it third.
        addStorageSchemaToMsg( msg );      
        return msg;
    }

    /**
     * Add the UBE spec file and its install priority to the message if it exists
     *
     * @param specFile Name of the spec file to install
     * @param installSpecPriority install spec priority
     * @param msg JdeMsg
     */
    private void addInstallSpecToMsg( String specFile, int installSpecPriority, JdeMsg msg ) throws IOException, JdeNetException {
        if ( null != specFile ) {
            msg.addData( INSTALL_SPEC );
            // The spec file travels as file data, followed by its priority as an int array packet.
            msg.addFile( true, true, specFile, "", false );
            int[] intOutputArray = { installSpecPriority };
            msg.addIntArrayData( intOutputArray );
        } else { // no spec file
            // Even without a spec file a flag byte is sent so the later packets keep their
            // positions.
            msg.addData( DO_NOT_INSTALL_SPEC ); // set install spec flag
        }
    }

    /**
     * Build the web UBE message.
     *
     * @param ubeVar
     * @param printInfo
     * @param ri
     * @param poTemplateId
     * @param poDataStructure
     * @param poFlatSpec
     * @param dataSelectionName Data selection name.
     * @param dataSequencingName Data sequencing name.
     * @param specInstallOnly
     * @param auditInfo AuditInfo
     * @param token
     * @param submitUid String
     * @return JdeMsg
     * @throws IOException
     */
    private JdeMsg buildMsgWeb( UBEVar ubeVar,
                                PrtInfo printInfo,
                                DSInterface ri,
                                String poTemplateId,
                                String poDataStructure,
                                String poFlatSpec,
                                String dataSelectionName,
                                String dataSequencingName,
                                boolean specInstallOnly,
                                AuditInfo auditInfo,
                                String token,
                                String submitUid ) 
                                throws IOException {
        JdeNetOutputStream jdeNetOS = getJdeNetOutputStream();
        
        // In the web message every optional part fills its slot with "DONOTUSE" when absent,
        // keeping each packet at a fixed index.
        JdeMsg msg = new JdeMsg( JDEMSGLAUNCHUBEEX, 2, 0 );
        msg.addUnicodeData( "1" );
        addCodePageToMsg( msg );
        addStorageSchemaToMsg( msg );
        // Fixed text that only fills a slot between the storage schema and the UBEVar.
        msg.addUnicodeData( "RESERVED" );
        
        addUBEVarToMsg( ubeVar, printInfo, ri, poDataStructure, dataSelectionName,
                        dataSequencingName, specInstallOnly, submitUid, jdeNetOS, msg );
        addTokenPriorityNHostToMsg( token, msg );
        addPrintInfoToMsg( ubeVar, printInfo, jdeNetOS, msg );
        addRIToMsg( ri, jdeNetOS, msg, true );
        // The template id is sent only when a PO data structure exists; the decision rests on
        // poDataStructure, not on the id.
        addPOTmplIDToMsg( poTemplateId, poDataStructure, msg );
        addPODSToMsg( poDataStructure, msg, true );
        addSelDSNSeqDSToMsg( dataSelectionName, dataSequencingName, msg );
        addPOFSToMsg( poFlatSpec, msg, true );
        addAuditInfoToMsg( ubeVar, auditInfo, msg, true );
        addRepDefSubmitUid( submitUid, msg );
        return msg;
    }

    /**
     * Add the rep def submit uid to a UBE msg.
     *
     * @param submitUid String to add
     * @param msg JdeMsg
     */
    private void addRepDefSubmitUid( String submitUid, JdeMsg msg ) {
        if ( submitUid != null ) {
            msg.addUnicodeData( submitUid );
        } else { // placeholder string
            // The slot is always filled, even in the legacy message, so the server sees a fixed
            // count at the tail.
            msg.addUnicodeData( "DONOTUSE" );
        }
    }

    /**
     * Helper method to add audit info to Msg
     *
     * @param ubeVar UBEVar
     * @param auditInfo AuditInfo
     * @param msg JdeMsg
     * @param addDummyIfMissing Put dummy strings into place of missing AuditInfo
     * @throws IOException
     */
    private void addAuditInfoToMsg( UBEVar ubeVar, AuditInfo auditInfo, JdeMsg msg, boolean addDummyIfMissing ) throws IOException {
        if ( auditInfo != null ) {
            // Audit info goes as a format string followed by its packed data, two packets either
            // way.
            msg.addUnicodeData( AuditInfo.getFormatString() );
            msg.addData( JdeNetUtil.createAuditInfoPacket( ubeVar.getReport(), auditInfo, codePage ) );

        } else {
            if ( addDummyIfMissing ) {
                // Two fillers keep the count equal to the format string and data pair.
                msg.addUnicodeData( "DUMMYAUDITINFO" );
                msg.addUnicodeData( "DUMMYAUDITINFO" );
            }
        }
    }

    /**
     * Helper method to addSelDSName and SeqDSname to Msg
     *
     * @param dataSelectionName Data selection name.
     * @param dataSequencingName Data sequencing name.
     * @param msg JdeMsg
     */
    private void addSelDSNSeqDSToMsg( String dataSelectionName, String dataSequencingName, JdeMsg msg ) {
        if ( dataSelectionName != null ) {
            msg.addUnicodeData( dataSelectionName );
        } else {
            msg.addUnicodeData( "DONOTUSE" );
        }
        if ( dataSequencingName != null ) {
            msg.addUnicodeData( dataSequencingName );
        } else {
            msg.addUnicodeData( "DONOTUSE" );
        }
    }

    /**
     * Helper method to a point where the message has some sort of uniformity
     *
     * @param poTemplateId Template id string.
     * @param poDataStructure Purchase order data structure string.
     * @param msg JdeMsg
     */
    private void addPOTmplIDToMsg( String poTemplateId, String poDataStructure, JdeMsg msg )
            {
        if ( poDataStructure != null ) {
            msg.addUnicodeData( poTemplateId );
        } else {
            msg.addUnicodeData( "DONOTUSE" );
        }
    }

    /**
     * Helper method to a point where the message has some sort of uniformity
     *
     * @param poDataStructure Purchase order data structure string.
     * @param msg JdeMsg
     * @param addDummyIfMissing Put dummy strings into place of missing PODS
     */
    private void addPODSToMsg( String poDataStructure, JdeMsg msg, boolean addDummyIfMissing )
            {
        if ( poDataStructure != null ) {
            msg.addUnicodeData( poDataStructure );
        } else if ( addDummyIfMissing ) {
            msg.addUnicodeData( "DONOTUSE" );
        }
    }

    /**
     * Helper method to a point where the message has some sort of uniformity
     *
     * @param poFlatSpec Purchase order flat spec string.
     * @param msg JdeMsg
     * @param addDummyIfMissing Put dummy strings into place of missing POFS
     */
    private void addPOFSToMsg( String poFlatSpec, JdeMsg msg, boolean addDummyIfMissing )
            {
        if ( poFlatSpec != null ) {
            msg.addUnicodeData( poFlatSpec );
        } else if ( addDummyIfMissing ) {
            msg.addUnicodeData( "DONOTUSE" );
        }
    }

    /**
     * Helper method to add DSInterface (RI) to a msg
     *
     * @param ri DSInterface
     * @param byteArrayOS byte[] output stream
     * @param msg JdeMsg
     * @param addDummyIfMissing Put dummy strings into place of missing RI
     * @throws IOException
     */
    private void addRIToMsg( DSInterface ri, JdeNetOutputStream byteArrayOS, JdeMsg msg, boolean addDummyIfMissing ) throws IOException    {
        if ( ri != null ) {
            msg.addUnicodeData( ri.getFormatString() );
            // The stream is shared with the UBEVar and print info calls; what getBytes returns
            // after several flattens depends on that stream and is not reset here.
            ri.flatten( byteArrayOS );
            msg.addData( byteArrayOS.getBytes() );

        } else {
           if( addDummyIfMissing ) {
               msg.addUnicodeData( "DONOTUSE" );        
               // The data slot gets a filler too, so RI always takes two packets in the web
               // message.
               msg.addData( "DONOTUSE" );
           }
        }

    }

    /**
     * Helper method add print info to UBE Msg. PrintInfo is always present (at
     *  this level).
     *
     * @param ubeVar UBEVar
     * @param printInfo PrtInfo
     * @param byteArrayOS byte[] Output Stream
     * @param msg JdeMsg
     * @throws java.io.IOException
     */
    private void addPrintInfoToMsg( UBEVar ubeVar,
                                    PrtInfo printInfo,
                                    JdeNetOutputStream byteArrayOS,
                                    JdeMsg msg ) throws java.io.IOException {
        // Printer flag bit 8 selects print immediate; the same bit sets the report flag in
        // addUBEVarToMsg.
        if ( ( printInfo.getPrinterFlags() & 8 ) == 8 ) {
            msg.addData( PRINT_UBE );
            if ( sE1Logger.isDebug() ) {
                StringBuffer sb = new StringBuffer( 286 );
                sb.append( "PrintImmediate on for User: " );
                sb.append( ubeVar.getUser() );
                sb.append( ", Report: " );
                sb.append( ubeVar.getReport() );
                sE1Logger.debug( LogUtils.SYS_KERNEL, sb.toString(), null, null, null );
            }
        } else {
            msg.addData( HOLD_UBE );
            if ( sE1Logger.isDebug() ) {
                StringBuffer sb = new StringBuffer( 286 );
                sb.append( "PrintImmediate off for User: " );
                sb.append( ubeVar.getUser() );
                sb.append( ", Report: " );
                sb.append( ubeVar.getReport() );
                sE1Logger.debug( LogUtils.SYS_KERNEL, sb.toString(), null, null, null );
            }
        }

        // Value of either TRUE/1 will keep the UBE, otherwise delete the UBE.
        String shouldKeepProp = JdeProperty.getProperty( "OWWEB", "keepUBE", "TRUE" );

        // Only "TRUE" in any case or "1", ignoring spaces, keeps the record; anything else deletes
        // it.
        if ( shouldKeepProp.trim().toUpperCase().equals( "TRUE" ) || shouldKeepProp.trim().equals( "1" ) ) {
            msg.addData( KEEP_UBE_RECORD );
        } else {
            msg.addData( DELETE_UBE_RECORD );
        }

        if ( sE1Logger.isDebug() ) sE1Logger.debug( LogUtils.SYS_KERNEL, "Adding PrintInfo object in JDEMSGLAUNCHUBEEX", null, null, null );
        msg.addUnicodeData( printInfo.getFormatString() );
        printInfo.flatten( byteArrayOS );
        msg.addData( byteArrayOS.getBytes() );
    }

    /**
     * Helper method to add tokens, priority, and host to message.
     *
     * @param token String token
     * @param msg JdeMsg
     */
    private void addTokenPriorityNHostToMsg( String token, JdeMsg msg )
            {
        msg.addUnicodeData( token );

        // priority defaults to 5 if the property is not found
        msg.addUnicodeData( JdeProperty.getProperty( "OWWEB", "UBEPriority", "5" ) );
        String ubeExecutionHost = "Unknown";
        try {
            // If the local host name cannot be resolved, "Unknown" is sent in its place.
            ubeExecutionHost = java.net.InetAddress.getLocalHost().getHostName();
        } catch ( java.net.UnknownHostException uhe ) {
        }
        msg.addUnicodeData( ubeExecutionHost );
    }

    /**
     * Helper method to add UBEVar object to message after the report flags
     *  have been set.
     *
     * @param ubeVar UBEVar
     * @param printInfo PrtInfo
     * @param ri DSInterface
     * @param poDataStructure Purchase order data structure string.
     * @param dataSelectionName Data selection name.
     * @param dataSequencingName Data sequencing name.
     * @param specInstallOnly
     * @param submitUid String
     * @param byteArrayOS byte[] Output Stream
     * @param msg JdeMsg
     * @throws IOException
     */
    private void addUBEVarToMsg(
                                 UBEVar ubeVar,
                                 PrtInfo printInfo,
                                 DSInterface ri,
                                 String poDataStructure,
                                 String dataSelectionName,
                                 String dataSequencingName,
                                 boolean specInstallOnly,
                                 String submitUid,
                                 JdeNetOutputStream byteArrayOS,
                                 JdeMsg msg ) throws IOException {

        // The combined flags are written back to ubeVar, so the caller's object changes and a
        // second call starts from bits already set.
        int reportFlags = ubeVar.getReportFlags();

        // print info is always sent and the request comes from the HTML client
        reportFlags |= eDRRPTHasPrintInfo | eDRRPTFromHTMLClient;

        // convert the printer flags we care about into report flag bits
        int printFlags = printInfo.getPrinterFlags();

        // override orientation
        if ( ( printFlags & 4 ) == 4 ) {
            reportFlags |= eDRRPTOverrideOrientation;
        }

        // save PDL
        if ( ( printFlags & 0x40 ) == 0x40 ) {
            reportFlags |= eDRRPTSavePDL;
        }
        // create CSV
        if ( ( printFlags & 0x80 ) == 0x80 ) {
            reportFlags |= eDRRPTCreateCSV;
        }
        if ( ri != null ) {
            reportFlags |= eDRRPTHasRI;
        }

        if ( poDataStructure != null ) {
            reportFlags |= eDRRPTHasPO;
        }

        // Data selection
        if ( dataSelectionName != null ) {
            reportFlags |= eDRRPTHasDataSelection;
        }

        // Data sequencing
        if ( dataSequencingName != null ) {
            reportFlags |= eDRRPTHasDataSequencing;
        }

        // Support for the spec install flag
        if ( specInstallOnly ) {
            reportFlags |= eDRRPTSpecInstallOnly;
        }

        // a report definition submit uid means XML Publisher reporting is used
        if ( !Statics.isNullOrBlank( submitUid ) ) {
            reportFlags |= eDRRPTUsedXMLPReporting;
        }

        //  If print immediate is set set report flag
        if ( ( printInfo.getPrinterFlags() & 8 ) == 8 ) {
            if ( sE1Logger.isDebug() ) {
                sE1Logger.debug( LogUtils.SYS_JAS, "Added printImmediate flag to UBEVAR.", null, null, null );
            }
            reportFlags |= eDRRPTPrintImmediate;
        }

        ubeVar.setReportFlags( reportFlags );
        msg.addUnicodeData( ubeVar.getFormatString() );
        ubeVar.flatten( byteArrayOS );
        msg.addData( byteArrayOS.getBytes() );

    }

    /**
     * Helper method to add CodePage to message
     *
     * @param msg JdeMsg
     */
    private void addCodePageToMsg( JdeMsg msg )
            {
        msg.addUnicodeData( codePage );
    }

    private void addStorageSchemaToMsg( JdeMsg msg ) {
        // A single byte of value 1 sent as the storage schema.
        byte[] bytes = { 0x01 };
        msg.addData( bytes );
    }


    private JdeNetOutputStream getJdeNetOutputStream() {
        JdeNetOutputStream jdeNetOS = new JdeNetOutputStream();
        // Payloads are flattened as UTF-16LE whatever the message code page says; the code page is
        // only logged here.
        String encoding = "UTF-16LE";
        jdeNetOS.setEncoding( encoding );

        if ( sE1Logger.isDebug() ) {
            StringBuffer sb = new StringBuffer( 286 );
            sb.append( "LaunchUBEWeb codePage " );
            sb.append( codePage );
            sb.append( " encoding " );
            sb.append( encoding );
            sE1Logger.debug( LogUtils.SYS_JAS, sb.toString(), null, null, null );
        }

        return jdeNetOS;
    }

    /**
     * View a PDF file
     *
     * @param httpServer name of the server to access file from
     * @param httpPort port of the server to access file from
     * @param jobNo job number of the UBE job
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     * @return the name of the viewable file
     */
    public String viewPDF( String httpServer, int httpPort, long jobNo ) throws LaunchUBEException {
        return viewFile( httpServer, httpPort, jobNo, JDEMSGSENDPDFFILE, "" );
    }

    /**
     * View a CSV file.
     *
     * @param host the host name of the E1 server.
     * @param port the port of the UBEServer.
     * @param jobNo the job number of the UBE.
     * @return the name of the file.
     * @throws LaunchUBEException
     */
    public String viewCSV( String host, int port, long jobNo ) throws LaunchUBEException {
        return viewFile( host, port, jobNo, JDEMSGSENDCSVFILE, "" );
    }

    /**
     * View an OSA file.
     *
     * @param host the host name of the E1 server.
     * @param port the port of the UBEServer.
     * @param jobNo the job number of the UBE.
     * @return the name of the file.
     * @throws LaunchUBEException
     */
    public String viewOSA( String host, int port, long jobNo ) throws LaunchUBEException {
        return viewFile( host, port, jobNo, JDEMSGSENDOSAFILE, "" );
    }

    /**
     * @param httpServer name of the server
     * @param httpPort port of the server
     * @param jobNo job number of the UBE job
     * @param logName String
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     * @return name of log file
     */
    public String viewLog( String httpServer, int httpPort, long jobNo, String logName ) throws LaunchUBEException {
        return viewFile( httpServer, httpPort, jobNo, JDEMSGVIEWLOG, logName );
    }

    /**
     * View a file
     *
     * @param httpServer name of the server to access file from
     * @param httpPort port of the server to access file from
     * @param jobNo job number of the UBE job
     * @param fileType type of file to be viewed
     * @param logName String
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     * @return the name of the viewable file
     */
    String viewFile( String httpServer, int httpPort, long jobNo, int fileType, String logName ) throws LaunchUBEException {
        JdeSocket socket = null;
        JdeMsg msg = null;
        boolean goodSocket = true;

        if ( sE1Logger.isDebug() ) {
            sE1Logger.debug( LogUtils.SYS_KERNEL, "execute LaunchUBE retrieving file, job number " + jobNo, null, null, null );
        }

        // log files are requested with the PDF file message type
        int msgType = fileType == JDEMSGVIEWLOG ? JDEMSGSENDPDFFILE : fileType;

        // create the view file message
        msg = new JdeMsg( msgType, 2, 0 );
        msg.addUnicodeData( "1" );
        msg.addUnicodeData( codePage );
        msg.addUnicodeData( httpServer );
        msg.addUnicodeData( Long.toString( jobNo ) );
        // This value is 2^32-1, the largest unsigned 32-bit number, sent as text.
        msg.addUnicodeData( "4294967295" );

        if ( fileType == JDEMSGVIEWLOG ) {
            msg.addUnicodeData( logName );
        }

        try {
            socket = JdeConnectionManager.getManager().checkout( httpServer, httpPort, timeout );
            socket.setTimeout( timeout );
        } catch ( JdeNetException jne ) {
            throw errorLog2( new LaunchUBEException( jne ) );
        }

        // execute the message (this waits for a reply)
        try {
            msg.execute( socket );
        } catch ( InterruptedIOException iioe ) {
            throw errorLog2( new LaunchUBEException( iioe, "LaunchUBE view file timeout" ) );
        } catch ( IOException ioe ) {
            goodSocket = false;
            throw errorLog2( new LaunchUBEException( ioe, ioe.getMessage() ) );
        } finally {
            if ( socket != null ) {
                if ( goodSocket ) {
                    JdeConnectionManager.getManager().checkin( socket );
                } else {
                    JdeConnectionManager.getManager().checkinBad( socket );
                }
            }
        }
        // check for return errors
        JdeDataPacket errorMsg = (JdeDataPacket) msg.getPacket( 0 );
        byte[] errorBytes = errorMsg.getData();

        //  Make sure there is no error, if there is get return the error
        int i = 0;
        // Skip leading zero bytes; the call succeeded only if every byte of the first packet is
        // zero.
        while ( i < errorBytes.length && errorBytes[ i ] == 0 ) {
            i++;
        }
        traceLog( ">>>> ViewPDF errorBytes " + JdeUtil.makeHexString( errorBytes ) + " i " + i );

        if ( i < errorBytes.length ) {

            // Only the first byte picks the message; any other non-zero pattern is reported as an
            // unknown server error.
            if ( errorBytes[ 0 ] == (byte) 0xFF ) {
                throw errorLog2( new LaunchUBEException( "Retrieve of UBE file failed.  The file may not exist on Enterprise Server." ) );
            }
            if ( errorBytes[ 0 ] == 0x55 ) {
                throw errorLog2( new LaunchUBEException( "file size greater than available disk space" ) );
            }
            throw errorLog2( new LaunchUBEException( "unknown server error code" ) );
        }

        // get orig disk filename
        String tmpName = JdeUtil.gettempFileDir();
        // Packet 1 is a file packet whose disk file name points at the local copy received with
        // the reply; packet 2 holds the server's name for it.
        String diskName = ( ( JdeFilePacket ) msg.getPacket( 1 ) ).getDiskFileName();

        String serverName = null;
        byte[] fileNameBytesUni = ( (JdeUnicodePacket) msg.getPacket( 2 ) ).getData();

        try {
            serverName = new String( fileNameBytesUni, "UTF-16LE" );
        } catch ( java.io.UnsupportedEncodingException usee ) {
            throw errorLog( new LaunchUBEException( "LaunchUBE Encoding Exception in Server File Name " ) );
        }
        // The decoded name ends in one UTF-16 null character, so exactly one char is dropped here;
        // an empty packet would make substring throw.
        serverName = serverName.substring( 0, serverName.length() - 1 ); // remove the null terminator.

        // Strip the directory: cut at the last slash or backslash, whichever comes later.
        int iSlash = '/';
        int iBackslash = '\\';
        // Either separator may appear in the server path; taking the later of the two leaves only
        // the bare file name, so "a/b\c.pdf" becomes "c.pdf".
        int pos = Math.max( serverName.lastIndexOf( iSlash, serverName.length() ),
                            serverName.lastIndexOf( iBackslash, serverName.length() ) );

        if ( pos != -1 ) {
            serverName = serverName.substring( pos + 1 );
        }
        // A bare "." or ".." would turn the target below into the temp directory or its parent
        // instead of a file inside it.
        if ( serverName.equals( "." ) || serverName.equals( ".." ) ) {
            throw errorLog2( new LaunchUBEException( "Invalid server file name " + serverName ) );
        }

        // Tend to extension
        if ( fileType == JDEMSGSENDPDFFILE ) {
            serverName += ".pdf";
        }
        // Make files
        File from = new File( diskName );
        File to = new File( tmpName, serverName );

        // rename the from file to the to file; the result of the rename is not checked
        if ( !from.exists() ) {
          throw errorLog2( new LaunchUBEException( "Temporary file " + diskName + "does not exist." ) );            
        }
        // An earlier copy of the same file is removed first so the rename can land on the same
        // name.
        if ( to.exists() ) {
            to.delete();
        }

        // The rename result is not checked, so a failed move still returns the target path.
        from.renameTo( to );

        if ( sE1Logger.isDebug() ) {
            sE1Logger.debug( LogUtils.SYS_KERNEL, "complete LaunchUBE file retrieved " + serverName, null, null, null );
        }

        // This joins the directory and name by plain concatenation, so the result is only a usable
        // path if the temp directory string already ends in a separator.
        return tmpName + serverName;
    }


    /**
     * Send the UBE print out by the server.
     *
     * @param httpServer name of the server
     * @param httpPort port of the server
     * @param uni Server print structure
     * @param printerName name of replacement printer as a String
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     */
    public void printJob( String httpServer, int httpPort, ServerPrintStruct uni, String printerName ) throws LaunchUBEException {
        workJob( httpServer, httpPort, uni, printerName, JDEMSGSERVERPRINT );
    }

    /**
     * Kill the UBE job on the server.
     *
     * @param httpServer name of the server
     * @param httpPort port of the server
     * @param uni Kill structure
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     */
    public void killJob( String httpServer, int httpPort, ServerPrintStruct uni ) throws LaunchUBEException {
        workJob( httpServer, httpPort, uni, null, JDEMSGKILLUBE );
    }

    /**
     * Send a messages to kill or print UBE out by the server.
     *
     * @param httpServer name of the server
     * @param httpPort port of the server
     * @param uni kill or print structure
     * @param printerName name of replacement printer as a String
     * @param command (integer) print or kill the job selected.
     * @exception LaunchUBEException if the transmission of the data failed or a
     * timeout occurred
     */
    void workJob( String httpServer, int httpPort, ServerPrintStruct uni, String printerName, int command ) throws LaunchUBEException {
        JdeSocket socket = null;
        JdeMsg msg = null;
        JdeNetOutputStream byteArrayOS = new JdeNetOutputStream();
        boolean goodSocket = true;
        byteArrayOS.setEncoding( "UTF-16LE" );

        if ( sE1Logger.isDebug() ) {
            sE1Logger.debug( LogUtils.SYS_KERNEL, "execute LaunchUBE work with job", null, null, null );
        }

        // create the Print job message
        msg = new JdeMsg( command, 2, 0 );
        // Leading "5" opens print and kill messages, where launch and view use "1"; the trailing
        // numbers mark packet positions.
        msg.addUnicodeData( "5" );
        msg.addUnicodeData( codePage ); // 1
        msg.addUnicodeData( uni.getFormatString() ); // 2

        // The printer flag goes into packet 3 and decides whether the printer name is sent.
        if ( printerName == null || printerName.equals( "" ) ) {
            uni.setHasNewPrinter( false );
        } else {
            uni.setHasNewPrinter( true );
        }

        try {
            uni.flatten( byteArrayOS );
            msg.addData( byteArrayOS.getBytes() ); // 3
        } catch ( java.io.IOException ioe ) {
            throw errorLog( new LaunchUBEException( ioe ) );
        }

        // User, password and environment are sent only for print; a kill carries just the
        // structure.
        if ( command == JDEMSGSERVERPRINT ) {

            msg.addUnicodeData( userEnv.getDBUserName() ); // 4

            byte[] user_byte = null;
            try {
                user_byte = userEnv.getDBPassword().getBytes( "UTF-16LE" );
                // The password bytes are encrypted in place before being copied.
                JdeNetUtil.encrypt( user_byte );
                byte[] encrypted_byte = new byte[ user_byte.length + 2 ];
                int i = 0;
                // The copy leaves two extra zero bytes at the end as the UTF-16 null terminator.
                while ( i < encrypted_byte.length - 2 ) {
                    encrypted_byte[ i ] = user_byte[ i ];
                    i++;
                }

                // two byte null terminator
                encrypted_byte[ i ] = 0;
                encrypted_byte[ i + 1 ] = 0;
                msg.addData( encrypted_byte ); // 5

            } catch ( java.io.UnsupportedEncodingException usee ) {
                throw errorLog2( new LaunchUBEException( usee, "Encoding Exception in UBE Retrieve File" ) );
            }

            msg.addUnicodeData( userEnv.getEnvironmentName() ); // 6

            if ( uni.getHasNewPrinter() ) {
                msg.addUnicodeData( printerName );
            }
        }

        try {
            socket = JdeConnectionManager.getManager().checkout( httpServer, httpPort, timeout );
            socket.setTimeout( timeout );
        } catch ( JdeNetException jne ) {
            throw errorLog( new LaunchUBEException( jne ) );
        }

        // execute the message
        try {
            msg.execute( socket );
        } catch ( InterruptedIOException iioe ) {
            throw errorLog2( new LaunchUBEException( iioe, "LaunchUBE timeout" ) );
        } catch ( IOException ioe ) {
            goodSocket = false;
            throw errorLog2( new LaunchUBEException( ioe, "Fatal: Internal LaunchUBE error." ) );
        } finally {
            if ( socket != null ) {
                if ( goodSocket ) {
                    JdeConnectionManager.getManager().checkin( socket );
                } else {
                    JdeConnectionManager.getManager().checkinBad( socket );
                }
            }
        }

        // check for return errors
        JdeDataPacket errorMsg = (JdeDataPacket) msg.getPacket( 0 );
        byte[] errorBytes = errorMsg.getData();
        int i = 0;
        while ( i < errorBytes.length && errorBytes[ i ] == 0 ) {
            i++;
        }

        if ( sE1Logger.isDebug() ) {
            sE1Logger.debug( LogUtils.SYS_KERNEL, "complete LaunchUBE work with job", null, null, null );
        }
        // Any non-zero byte in the first packet means failure, with no code-specific message.
        if ( i < errorBytes.length ) {
            throw errorLog2( new LaunchUBEException( "UBE operation failed" ) );
        }
    }

    /**
     * Error logging with an extra prefix
     *
     * @param e LaunchUBEException
     * @return e LaunchUBEException
     */
    private LaunchUBEException errorLog2( LaunchUBEException e ) {

        // The prefix is added twice in the log line, once here and once in errorLog(String).
        errorLog( "*ERRROR* LaunchUBE: " + e.getMessage() );

        return e;
    }

    /**
     * Error logging
     *
     * @param e JdeError
     * @return e JdeError
     */
    private JdeError errorLog( JdeError e ) {

        errorLog( e.getMessage() );

        return e;
    }

    /**
     * Error logging
     *
     * @param e LaunchUBEException
     * @return e LaunchUBEException
     */
    private LaunchUBEException errorLog( LaunchUBEException e ) {

        // The exception is returned so callers can log and throw in one statement.
        errorLog( e.getMessage() );

        return e;
    }

    /**
     * Error logging
     *
     * @param s Description of the Parameter
     */
    private void errorLog( String s ) {
        StringBuffer sb = new StringBuffer( 100 );
        sb.append( "*ERRROR* LaunchUBE: " );
        sb.append( s );
        sb.append( " user:" );
        sb.append( userEnv.getUserName() );
        sb.append( " Env:" );
        sb.append( userEnv.getEnvironmentName() );
        sE1Logger.severe( LogUtils.SYS_KERNEL, sb.toString(), null, null, null );

        return;
    }

    /**
     * Trace logging
     *
     * @param s Description of the Parameter
     */
    private void traceLog( String s ) {
        traceLog( s, null );
    }

    /**
     * Trace logging
     *
     * @param s Description of the Parameter
     * @param ubeVar
     */
    private void traceLog( String s, UBEVar ubeVar ) {
        StringBuffer sb = new StringBuffer( 100 );
        sb.append( "LaunchUBE: " );
        sb.append( s );
        if ( ubeVar != null ) {
            sb.append( " report:" );
            sb.append( ubeVar.getReport() );
            sb.append( " version:" );
            sb.append( ubeVar.getVersion() );
        }
        sb.append( " user:" );
        sb.append( userEnv.getUserName() );
        sb.append( " Env:" );
        sb.append( userEnv.getEnvironmentName() );

        // The message is built even when debug is off, and only written when it is on.
        if ( sE1Logger.isDebug() ) sE1Logger.debug( LogUtils.SYS_KERNEL, sb.toString(), null, null, null );

    }

    /**
     * Abstract class to process a return message from a UBE.
     */
    abstract class UBEResponseHandler {

        /**
         * Get the return values out of the UBE msg and process.
         *
         * @param msg
         * @param ubeVar
         * @return the job number if no error.
         * @throws LaunchUBEException
         */
        int processResponse( JdeMsg msg, UBEVar ubeVar ) throws LaunchUBEException {

            int jobNumber = 0;
            // The error check runs first and throws on failure, so the job number is read only
            // from a successful reply.
            getErrorCodeFromMessage( msg );

            if ( sE1Logger.isDebug() ) sE1Logger.debug( LogUtils.SYS_KERNEL, "complete LaunchUBE report/version", null, ubeVar, null );

            // Packet 1 is read as the job number in both handlers; in the legacy reply this is the
            // same slot the handler reads an error code from on failure, which only happens after
            // it has already thrown.
            byte[] fileNameBytesUni = ( (JdeUnicodePacket) msg.getPacket( 1 ) ).getData();
            String jobNbrStr = null;
            try {
                // The job number packet ends in a two-byte UTF-16 null, which is cut off before
                // parsing; a packet shorter than two bytes makes the String constructor throw.
                jobNbrStr = new String( fileNameBytesUni, 0, fileNameBytesUni.length - 2, "UTF-16LE" );
            } catch ( java.io.UnsupportedEncodingException usee ) {
                throw errorLog( new LaunchUBEException( "LaunchUBE Encoding Exception in Job Number " + jobNbrStr ) );
            }
            // A non-numeric reply makes this throw NumberFormatException rather than
            // LaunchUBEException.
            jobNumber = Integer.parseInt( jobNbrStr );
            return jobNumber;
        }

        /**
         * Get the error code from the data returned in a UBE message.
         *
         * @param msg the returned UBE message.
         * @throws LaunchUBEException
         */
        protected abstract void getErrorCodeFromMessage( JdeMsg msg ) throws LaunchUBEException;
    }
}
