/*
 * Fetches one connection's UDC values and type definitions and copies them into two Derby tables
 * whose names come from the cache id. The setters must all be called before the task starts,
 * because call() reads connection, system codes, Derby connection and cache id without null
 * checks. The work runs in order: fetch, dedupe by key, create tables, insert rows one at a time,
 * then stamp the connection and the cache history row. Row insert failures are recorded and
 * skipped, while any other exception marks the cache as errored and fails the task.
 */
package com.galtavo.application.udccompare.task;

import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCacheErrorHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseUdcDataHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.UdcDataItem;
import com.galtavo.application.udccompare.objects.UdcTypeItem;
import com.galtavo.application.udccompare.process.UdcDataProcessorJdbc;
import com.galtavo.application.udccompare.process.UdcDataProcessorXml;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * Background task that fetches a connection's UDC values and types into local Derby cache tables.
 */
public class TaskRefreshUdcConnection extends Task<Void>
{
	private static final Logger LOGGER = Logger.getLogger(TaskRefreshUdcConnection.class.getName());

	private UdcConnectionSettings connection;
	private List<String> systemCodes;

	private Connection derby;
	private UdcTaskListener listener;

	/**
	 * Stays -1 unless setCacheId is called; it names the cache tables and the history and error
	 * rows.
	 */
	private long cacheId = -1;

	/**
	 * Set in call() before the exception is rethrown, so failed() can show the cause instead of
	 * the generic text.
	 */
	private String failedMessage;

	/**
	 * Sets the connection to refresh before the task is started.
	 *
	 * @param connection connection to cache
	 */
	public void setConnection(UdcConnectionSettings connection)
	{
		this.connection = connection;
	}

	/**
	 * Sets the system-code scope.
	 *
	 * @param systemCodes system codes to fetch
	 */
	public void setSystemCodes(List<String> systemCodes)
	{
		this.systemCodes = systemCodes;
	}

	/**
	 * Sets the cache history row id to update while running.
	 *
	 * @param cacheId Derby cache id
	 */
	public void setCacheId(long cacheId)
	{
		this.cacheId = cacheId;
	}

	/**
	 * Sets the Derby connection used to persist cached rows.
	 *
	 * @param derby Derby connection
	 */
	public void setDerby(Connection derby)
	{
		this.derby = derby;
	}

	/**
	 * Registers the task progress listener.
	 *
	 * @param listener listener for lifecycle callbacks
	 */
	public void setListener(UdcTaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Void call() throws Exception
	{
		// The duration is measured from here and truncated to whole seconds, so a 90.9 second run
		// is stored as 90.
		LocalDateTime start = LocalDateTime.now();
		LOGGER.info("Refresh starting for " + connection.getName() + " (cacheId=" + cacheId + ")");
		if (listener != null)
		{
			// Runs on the worker thread, unlike the succeeded, cancelled and failed callbacks,
			// which JavaFX runs on the application thread.
			listener.onStart(cacheId);
		}
		try
		{
			updateMessage("Fetching UDC values for " + connection.getName() + "...");
			List<UdcDataItem> values;
			List<UdcTypeItem> types;
			// connection type 0 = XML, otherwise JDBC
			if (connection.getConnectionType() == 0)
			{
				UdcDataProcessorXml processor = new UdcDataProcessorXml();
				values = processor.fetchUdcValues(connection, systemCodes);
				reportProgress(values.size(), "Fetched UDC values");
				// Cancelling between the two fetches skips the type fetch and ends without writing
				// any tables.
				if (isCancelled()) return null;
				updateMessage("Fetching UDC type definitions for " + connection.getName() + "...");
				types = processor.fetchUdcTypes(connection, systemCodes);
			}
			else
			{
				UdcDataProcessorJdbc processor = new UdcDataProcessorJdbc();
				values = processor.fetchUdcValues(connection, systemCodes);
				reportProgress(values.size(), "Fetched UDC values");
				if (isCancelled()) return null;
				updateMessage("Fetching UDC type definitions for " + connection.getName() + "...");
				types = processor.fetchUdcTypes(connection, systemCodes);
			}
			reportProgress(types.size(), "Fetched UDC type definitions");
			LOGGER.fine(() -> "Fetched " + values.size() + " UDC value row(s) and "
				+ types.size() + " UDC type row(s) for " + connection.getName());
			if (isCancelled()) return null;

			// The key keeps the first occurrence's position but the last occurrence's item, so two
			// rows keyed "A|B|C" leave one entry holding the later row.
			Map<String, UdcDataItem> dedupedValues = new LinkedHashMap<>();
			for (UdcDataItem item : values)
			{
				dedupedValues.put(valueKey(item), item);
			}
			Map<String, UdcTypeItem> dedupedTypes = new LinkedHashMap<>();
			for (UdcTypeItem item : types)
			{
				dedupedTypes.put(typeKey(item), item);
			}
			// The warning gives both counts, even if only one list had duplicates.
			if (dedupedValues.size() != values.size() || dedupedTypes.size() != types.size())
			{
				LOGGER.warning("Deduped " + (values.size() - dedupedValues.size())
					+ " UDC value row(s) and " + (types.size() - dedupedTypes.size())
					+ " UDC type row(s) with duplicate keys for " + connection.getName());
			}

			updateMessage("Building local cache for " + connection.getName() + "...");
			// Both names depend on cacheId, so the id must be set before the task runs.
			String udcTable = CachedDataSet.udcTableName(cacheId);
			String udcTypesTable = CachedDataSet.udcTypesTableName(cacheId);
			try (Statement s = derby.createStatement())
			{
				DerbyDatabaseUdcDataHelper.createUdcTable(s, udcTable);
				DerbyDatabaseUdcDataHelper.createUdcTypesTable(s, udcTypesTable);
			}

			int count = 0;
			for (UdcDataItem item : dedupedValues.values())
			{
				// A cancel stops the inserts part way, and the check after the type loop then
				// returns before the connection or the status is updated.
				if (isCancelled()) break;
				try
				{
					DerbyDatabaseUdcDataHelper.insertUdcRow(derby, udcTable, item);
				}
				catch (SQLException rowEx)
				{
					LOGGER.log(Level.WARNING, "Skipping UDC value " + valueKey(item)
						+ " for " + connection.getName() + ": " + rowEx.getMessage(), rowEx);
					// The row is skipped and recorded under its system code, product code and key,
					// and the loop goes on with the next row.
					logRowError(item.getSystemCode(), item.getProductCode(), item.getKey(), "Cache Value", rowEx);
				}
				// Counts attempted rows, including skipped ones, so the message at every 250th row
				// shows how far the loop got, not how many rows were saved.
				count++;
				if (count % 250 == 0)
				{
					updateMessage("Caching UDC value " + count + " of " + dedupedValues.size() + "...");
				}
			}

			count = 0;
			for (UdcTypeItem item : dedupedTypes.values())
			{
				if (isCancelled()) break;
				try
				{
					DerbyDatabaseUdcDataHelper.insertUdcTypeRow(derby, udcTypesTable, item);
				}
				catch (SQLException rowEx)
				{
					LOGGER.log(Level.WARNING, "Skipping UDC type " + typeKey(item)
						+ " for " + connection.getName() + ": " + rowEx.getMessage(), rowEx);
					logRowError(item.getSystemCode(), item.getProductCode(), null, "Cache Type", rowEx);
				}
				count++;
			}
			if (isCancelled()) return null;

			// This is reached only when both loops finished without a cancel.
			connection.setLastCacheBuild(LocalDateTime.now());
			DerbyDatabaseHelper.updateConnection(connection);

			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			// status 1 = success
			DerbyDatabaseCachedDataHelper.updateStatusAndDuration(derby, cacheId,
				CachedDataSet.COMPLETE, durationSeconds);
			LOGGER.info("Refresh complete for " + connection.getName() + " (cacheId=" + cacheId
				+ "), " + dedupedValues.size() + " value row(s), " + dedupedTypes.size()
				+ " type row(s), " + durationSeconds + "s");
		}
		catch (Exception ex)
		{
			failedMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			LOGGER.log(Level.SEVERE, "Refresh failed for " + connection.getName()
				+ " (cacheId=" + cacheId + "): " + failedMessage, ex);
			try
			{
				// Null system code, product code and key mark a failure of the whole refresh
				// rather than of one row. If this insert throws, the status update below is
				// skipped, and that SQLException is ignored.
				DerbyDatabaseCacheErrorHelper.insertError(derby, cacheId, null, null, null, "Refresh", failedMessage);
				// status 2 = error
				DerbyDatabaseCachedDataHelper.updateStatusAndDuration(derby, cacheId,
					CachedDataSet.ERROR, durationSeconds);
			}
			catch (SQLException ignored) { }
			// Rethrowing moves the Task to the failed state, which calls failed().
			throw ex;
		}
		updateProgress(1L, 1L);
		return null;
	}

	private String valueKey(UdcDataItem item)
	{
		// Values are unique per system code, product code and key, so "01|X|A" and "01|X|B" are
		// both kept.
		return item.getSystemCode() + "|" + item.getProductCode() + "|" + item.getKey();
	}

	private String typeKey(UdcTypeItem item)
	{
		// Types are unique per system code and product code alone, so one row is kept for each
		// pair.
		return item.getSystemCode() + "|" + item.getProductCode();
	}

	private void logRowError(String systemCode, String productCode, String key, String stage, SQLException ex)
	{
		try
		{
			DerbyDatabaseCacheErrorHelper.insertError(derby, cacheId, systemCode, productCode,
				key, stage, ex.getMessage());
		}
		catch (SQLException logEx)
		{
			// A failure to record the error is only logged, so one bad row never stops the
			// refresh.
			LOGGER.log(Level.WARNING, "Failed to record cache error", logEx);
		}
	}

	private void reportProgress(int count, String message)
	{
		if (listener != null)
		{
			// The total is always -1 because the size is known only after each fetch.
			listener.onProgress(connection.getName(), count, -1, message);
		}
	}

	@Override
	protected void succeeded()
	{
		super.succeeded();
		if (listener != null)
		{
			listener.onComplete(cacheId);
		}
	}

	@Override
	protected void cancelled()
	{
		super.cancelled();
		updateMessage("Cancelled!");
		// The null check covers a task cancelled before setConnection was called.
		LOGGER.info("Refresh cancelled for " + (connection != null ? connection.getName() : "?")
			+ " (cacheId=" + cacheId + ")");
		if (listener != null)
		{
			listener.onCancel(cacheId);
		}
	}

	@Override
	protected void failed()
	{
		super.failed();
		// The generic text is used when call() did not set failedMessage.
		String msg = failedMessage != null ? failedMessage : "Failed!";
		updateMessage(msg);
		if (listener != null)
		{
			listener.onError(cacheId, msg);
		}
	}
}
