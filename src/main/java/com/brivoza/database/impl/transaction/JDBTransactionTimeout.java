package com.brivoza.database.impl.transaction;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.database.base.JDBException;

import java.util.TimerTask;

/**
 * 
 * 
 ******************************************************************************
 * Executed periodically by a Timer. It checks whether the observed
 * transaction exceeded its timeout value.
 * 
 */
class JDBTransactionTimeout extends TimerTask {

	/**
	 * Creates a JDBTransactionTimeout.
	 * 
	 * @param tran
	 *            The logical transaction to observe.
	 * @param timeoutMilli
	 *            The timeout value in milliseconds.
	 */
	JDBTransactionTimeout(JDBLogicalTransaction tran, int timeoutMilli) {
		mLogicalTransaction = tran;
		mTimeoutValue = timeoutMilli;
	}

	/**
	 * Checks whether the transaction of this timeout object timed out.
	 */
	@Override
	public void run() {
		try {
			// The transaction times out only when it has been idle longer than the timeout, i.e.
			// the last access is older than now minus mTimeoutValue. With a 30000 ms timeout, a
			// last access 31 seconds ago triggers it.
			if ((System.currentTimeMillis() - mTimeoutValue) > mLogicalTransaction
					.getLastAccess() ){
				mLogicalTransaction.markTransactionTimeout();
			}
		} catch (JDBException je) {
			// The exception is logged only at debug level and otherwise swallowed, so a failure
			// never ends the Timer thread and the check runs again on the next period.
			if (sE1Logger.isDebug()) {
				StringBuffer msg = new StringBuffer(286);
				msg.append("JDBException occurred in JDBTransactionTimeout.run():"); 
				msg.append(" when trying to timeout the transaction: ");
				msg.append(je.getMessage());
				sE1Logger.debug(LogUtils.SYS_JDBJ, msg.toString(), null,
						null, je);
			}

		}
	}

	private int mTimeoutValue;

	private JDBLogicalTransaction mLogicalTransaction;

	/** Logging instance */
    private static E1Logger sE1Logger =
        JdeLog.getE1Logger(JDBTransactionTimeout.class);
}
