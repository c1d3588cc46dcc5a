package com.brivoza.database.impl.transaction;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.HashMultiMap;
import com.brivoza.base.util.MultiMap;
import com.brivoza.database.base.JDBErrorCode;
import com.brivoza.database.base.JDBException;
import com.brivoza.database.impl.condensed.JDBOperationLog;
import com.brivoza.database.impl.condensed.JDBPhysicalAccess;
import com.brivoza.services.objectlookup.DatabaseDataSource;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 ******************************************************************************
 * Implements the logging mechanism in the JDBj transaction coordination system. 
 * The transaction log records operations for their corresponding concrete 
 * transaction. This class provides a mechanism for the transaction dump to the 
 * file system in the case where the transaction failed. This is an internal 
 * software detail that should not be exposed to the application.
 */
class JDBTransactionLog implements JDBOperationLog {
    /**
     * Builds a transaction log for given transaction ID
     * @param pLogicalTransaction  logical transaction to be associated with
     *                             this transaction log
     */
    JDBTransactionLog(long pTransactionID,
                      JDBLogicalTransaction pLogicalTransaction) {
        mTransactionID = pTransactionID;
        mLogicalTransaction = pLogicalTransaction;
    }


    /**
     * Sets all participants of this log's transaction to rollback only 
     */
    void setParticipantsToRollbackOnly()
        throws JDBException {
        // Only the first failure is kept and thrown after the loop, so every participant is still
        // marked rollback-only even when an earlier one fails.
        JDBException storedException = null;
        Iterator participantsIter = mContents.keySet().iterator();
        while (participantsIter.hasNext()) {
            JDBPhysicalAccess currParticipant = (JDBPhysicalAccess)participantsIter.next();
            
            try {
                currParticipant.getTransaction().setRollbackOnly();
            }
            catch (JDBException jdbEx) {
                if (storedException == null) {
                    storedException = jdbEx;
                }
            }
        }

        if (storedException != null) {
            throw storedException;   
        }
    }


    /**
     * Commits all participants of this log's transaction
     * 
     * @throws JDBException    if the commit fails, a dump is written and
     *                         a reference to the dump location is wrapped
     *                         in the exception thrown
     */
    void commitParticipants()
        throws JDBException {
            
        if (sE1Logger.isDebug()) {
            StringBuffer msg = new StringBuffer(50); 
            msg.append("Commit transaction "); 
            msg.append(mTransactionID); 
            msg.append(".");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), 
                            null, null, null);
        }
        
        Date commitTimestamp = new Date();
        JDBCommitStatusMap commitStatus = new JDBCommitStatusMap();
        JDBException storedException = null;
        // Participants are the keys of the multimap, so each data source is visited once however
        // many operations it logged.
        Iterator participantsIter = mContents.keySet().iterator();
        while (participantsIter.hasNext()) {
            JDBPhysicalAccess currParticipant = 
                (JDBPhysicalAccess)participantsIter.next();
            // Commit transaction for this data source
            JDBCommitStatus status = null;
            try {
                if (sE1Logger.isDebug()) {
                    StringBuffer msg = new StringBuffer(100); 
                    msg.append("Commit participant of transaction "); 
                    msg.append(mTransactionID); 
                    msg.append(": "); 
                    msg.append(currParticipant); 
                    msg.append(".");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), 
                                    null, null, null);
                }
            
                // Commit
                currParticipant.getTransaction().commit();
                status = new JDBCommitStatus();
            }
            catch (JDBException jdbEx) {
                status = new JDBCommitStatus(jdbEx);
            }
            commitStatus.addStatus(currParticipant, status);

            // Close runs whether or not the commit succeeded; a close failure is only kept as the
            // first stored exception, so it never stops the commit check below.
            try {
                currParticipant.close();
            }
            catch (JDBException jdbEx) {
                if (storedException == null) {
                    storedException = jdbEx;
                }
            }
            
            if (sE1Logger.isDebug()) {
                logTransaction(commitTimestamp, commitStatus);
            }
            
            // This check runs inside the loop, so the first failed commit throws right away and
            // later participants are neither committed nor closed; the dump shows them as "Not
            // attempted".
            if (commitStatus.containsFailedCommit()) {
                String dumpFilename = dumpTransaction(commitTimestamp,
                                                      commitStatus);
                
                // The exception carries the dump filename; a failed dump throws
                // TRANSACTION_DUMP_FAILED here instead, and in both cases mContents is not
                // cleared.
                throw new JDBException(JDBErrorCode.TRANSACTION_COMMIT_FAILED, 
                                       dumpFilename);
            }
        }

        // Reached only when every commit succeeded; the log is emptied before any stored close
        // failure is thrown.
        mContents.clear();

        if (storedException != null) {
            throw storedException;   
        }
    }


    /**
     * Dumps internal information of the transaction to a file
     * @param pCommitTimestamp        timestamp of commit operation
     * @param pCommitStatus           the status of each participant
     *
     * @return filename of the dump of the transaction
     *
     * @throws JDBException  on failing to write the dump
     */
    private String dumpTransaction(Date pCommitTimestamp, 
                                   JDBCommitStatusMap pCommitStatus)
        throws JDBException {
        // The filename depends on the transaction ID and the commit time, e.g. transaction 42
        // gives JDBj_Commit_Failed_42_<yyyyMMdd_hhmmss_SSS>.html in the working directory.
        String dumpFilename = generateDumpFilename(pCommitTimestamp);
        try {
            // The writer is closed only on success; an IOException from the FileWriter is wrapped
            // with the filename.
            PrintWriter writer = new PrintWriter( new FileWriter(dumpFilename) );
            dumpTransaction(writer, pCommitTimestamp, pCommitStatus);
            writer.close();
        }
        catch (IOException ioEx) {
            throw new JDBException(JDBErrorCode.TRANSACTION_DUMP_FAILED, 
                                   dumpFilename, ioEx);
        }

        return dumpFilename;
    }


    /**
     * Dumps internal information of the transaction to the given writer
     * @param pWriter                 to dump transaction log to
     * @param pCommitTimestamp        timestamp of commit operation
     * @param pCommitStatus           the status of each participant
     */
    private void dumpTransaction(PrintWriter pWriter, 
                                 Date pCommitTimestamp, 
                                 JDBCommitStatusMap pCommitStatus) {
        // This header time is when the dump was written, not the commit time, which comes from
        // pCommitTimestamp below.
        String fileTimestamp = TIMESTAMP_FOR_DUMP.format(new Date());

        pWriter.print("JDBj Transaction Log - transaction ");
        pWriter.print(mTransactionID);
        pWriter.print(" - ");
        pWriter.print(fileTimestamp);
        pWriter.println("");
        

        pWriter.print("JDBj Transaction Log - transaction ");
        pWriter.print(mTransactionID);
        pWriter.print(" - ");
        pWriter.print(fileTimestamp);
        pWriter.println("");

        JDBTransactionOperation[] transactionEndTimeline = 
            new JDBTransactionOperation[] {
                new JDBTransactionOperation("Transaction commit:", 
                                            pCommitTimestamp)
            };
        dumpTimeTable(pWriter, transactionEndTimeline);
        

        // Each participant's row uses "|-|" to separate data source, commit status and its
        // operation timeline.
        pWriter.println("Data source|-|Commit status|-|Operations");
        Iterator participantsIter = mContents.keySet().iterator();
        while (participantsIter.hasNext()) {
            JDBPhysicalAccess currParticipant = 
                (JDBPhysicalAccess)participantsIter.next();

            pWriter.print(currParticipant.getDataSource());
            pWriter.print("|-|");

            JDBCommitStatus status = 
                pCommitStatus.getStatus(currParticipant);
            // No status means the loop threw before this participant was reached.
            if (status == null) {
                pWriter.print("Not attempted");
            }
            else {
                pWriter.print(status);
            }
            pWriter.print("|-|");

            List operations = mContents.get(currParticipant);
            dumpTimeTable(pWriter, 
                          (JDBTransactionOperation[])operations.toArray(
                            new JDBTransactionOperation[operations.size()]));

            pWriter.println("");
        }
        
        pWriter.println("");
    }


    /**
     * Writes the given transaction operations to the given writer as a list 
     * of timestamps.
     */
    private static void dumpTimeTable(PrintWriter pWriter, 
                                      JDBTransactionOperation[] pOperations) {
        // Entries are printed back to back with no separator between them; each is the operation,
        // "-", then its formatted time.
        for (int index = 0; index < pOperations.length; index++) {      
            pWriter.print(pOperations[index].getOperation());   
            pWriter.print("-");
            // The pattern uses "hh", a 12-hour clock with no AM/PM marker, so morning and evening
            // times look the same. The shared SimpleDateFormat is not thread-safe.
            pWriter.print(TIMESTAMP_FOR_DUMP.format(
                    pOperations[index].getTimestamp()));
        }
    }


    /**
     * Generates a transaction dump filename for this log
     */
    private String generateDumpFilename(Date pTimestamp) {
        StringBuffer filename = new StringBuffer(100);
        filename.append(DUMP_BASE_FILENAME);
        filename.append(mTransactionID);
        filename.append('_');
        filename.append(TIMESTAMP_FOR_FILENAME.format(pTimestamp));
        filename.append(DUMP_EXTENSION);
        
        return filename.toString();
    }


    /* (non-Javadoc)
     * @see com.brivoza.database.impl.condensed.JDBOperationLog#log(com.brivoza.services.objectlookup.DatabaseDataSource, java.lang.String)
     */
    @Override
    public void log(DatabaseDataSource pDataSource,
                    String pOperation) {
        Date timestamp = new Date();
        JDBTransactionOperation transactionOperation =
            new JDBTransactionOperation(pOperation, timestamp);
        // Operations are grouped under the participant for their data source; the multimap keeps
        // every operation logged for that participant.
        mContents.put(mLogicalTransaction.getParticipant(pDataSource),
                      transactionOperation);
        
        if (sE1Logger.isDebug()) {
            StringBuffer msg = new StringBuffer(286);
            msg.append("Transaction "); 
            msg.append(mTransactionID); 
            msg.append(" logged transaction operation: ");
            msg.append(transactionOperation); 
            msg.append(".");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), 
                            null, null, null);
        }
    }


    /**
     * Logs the entire transaction details to JDBj log
     * @param pCommitTimestamp        timestamp of commit operation
     * @param pCommitStatus           the status of each participant
     */
    private void logTransaction(Date pCommitTimestamp, 
                                JDBCommitStatusMap pCommitStatus)
        throws JDBException {
        // This repeats the caller's isDebug check, so the method is safe to call directly; the
        // dump is built in memory instead of in a file.
        if (sE1Logger.isDebug()) {
            StringWriter logStringWriter = new StringWriter();
            PrintWriter logWriter = new PrintWriter(logStringWriter);
            dumpTransaction(logWriter, pCommitTimestamp, pCommitStatus);
            
            sE1Logger.debug(LogUtils.SYS_JDBJ, logStringWriter.toString(), 
                            null, null, null);
        }
    }


    /**
     * Rollsback all participants of this log's transaction
     */
    void rollbackParticipants()
        throws JDBException {
        if (sE1Logger.isDebug()) {
            StringBuffer msg = new StringBuffer(50); 
            msg.append("Rollback transaction "); 
            msg.append(mTransactionID); 
            msg.append(".");
            sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), 
                            null, null, null);
        }
        
        // Unlike commit, rollback never stops early: every participant is rolled back and closed,
        // and only the first failure is rethrown after the log is cleared.
        JDBException storedException = null;
        Iterator participantsIter = mContents.keySet().iterator();
        while (participantsIter.hasNext()) {
            JDBPhysicalAccess currParticipant = 
                (JDBPhysicalAccess)participantsIter.next();
                
            try {
                if (sE1Logger.isDebug()) {
                    StringBuffer msg = new StringBuffer(100); 
                    msg.append("Rollback participant of transaction "); 
                    msg.append(mTransactionID); 
                    msg.append(": ");
                    msg.append(currParticipant); 
                    msg.append(".");
                    sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), 
                                    null, null, null);
                }
                
                // Rollback
                currParticipant.getTransaction().rollback();
            }
            catch (JDBException jdbEx) {
                if (storedException == null) {
                    storedException = jdbEx;
                }
            }
            
            try {
                currParticipant.close();
            }
            catch (JDBException jdbEx) {
                if (storedException == null) {
                    storedException = jdbEx;
                }
            }
        }

        // The log is cleared even if some rollbacks or closes failed, so a later call does
        // nothing.
        mContents.clear();

        if (storedException != null) {
            throw storedException;   
        }
    }    


    /** Prefix for transaction dump */
    private static final String DUMP_BASE_FILENAME = "JDBj_Commit_Failed_";
    /** Extension for transaction dumps */
    private static final String DUMP_EXTENSION = ".html";
    /** Timestamp of commit time used for dump */
    private static final DateFormat TIMESTAMP_FOR_DUMP = 
        new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");
    /** Timestamp of commit time used for filename of dump */
    private static final DateFormat TIMESTAMP_FOR_FILENAME = 
        new SimpleDateFormat("yyyyMMdd_hhmmss_SSS");

    /** Logging instance */
    private static E1Logger sE1Logger = 
        JdeLog.getE1Logger(JDBTransactionLog.class);
        
    /** Log contents */
    private MultiMap mContents = new HashMultiMap(); 
    /** Transaction ID associated with this log */
    private long mTransactionID;
    /** Object that holds info about the logical transaction */
    private JDBLogicalTransaction mLogicalTransaction;

}
