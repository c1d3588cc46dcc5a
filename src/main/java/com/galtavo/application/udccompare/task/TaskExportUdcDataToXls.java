package com.galtavo.application.udccompare.task;

import com.galtavo.application.toolkit.reporting.ReportFileException;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseReportHistoryHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.report.UdcDataExportReport;

import java.io.File;
import java.sql.Connection;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

/**
 * JavaFX background task that generates a single-connection export report for cached UDC data.
 */
public class TaskExportUdcDataToXls extends Task<Void>
{
	private static final Logger LOGGER = Logger.getLogger(TaskExportUdcDataToXls.class.getName());

	private final String connectionName;
	private final Connection derby;
	private final File output;
	private final UdcDataExportReport report;

	private UdcTaskListener listener;
	private long reportId = -1;
	private LocalDateTime startedAt;
	private String failedMessage;

	/**
	 * Creates a cached-data export task.
	 *
	 * @param connection connection whose cached data is exported
	 * @param run      cached run to export
	 * @param derby    Derby connection for report history
	 * @param output   report file
	 * @param systemCodeScope system-code scope passed to the report
	 * @throws ReportFileException if the report cannot be created
	 */
	public TaskExportUdcDataToXls(UdcConnectionSettings connection, CachedDataSet run, Connection derby, File output,
		List<String> systemCodeScope) throws ReportFileException
	{
		this.connectionName = connection.getName();
		this.derby = derby;
		this.output = output;
		// The report calls back through progress, which reads listener at call time, so a listener
		// set after construction still receives report messages.
		this.report = new UdcDataExportReport(output, connection, run, derby,
			systemCodeScope, "CAT UDC Compare", "2.0", this::progress);
		// A cancelled run ends either by the report returning early or by it throwing
		// CancellationException; neither path updates the history row.
		this.report.setCancelCheck(this::isCancelled);
	}

	private void progress(String message)
	{
		updateMessage(message);
		if (listener != null)
		{
			// No item count is available here, so the message is passed as the name with count 0
			// and total -1 for unknown.
			listener.onProgress(message, 0, -1, message);
		}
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

	/**
	 * Sets the start time used for the duration; if unset, the time the task starts running is used.
	 *
	 * @param startedAt start timestamp
	 */
	public void setStartedAt(LocalDateTime startedAt)
	{
		this.startedAt = startedAt;
	}

	/**
	 * Sets the Derby history record to update when the task finishes.
	 *
	 * @param reportId Derby report id
	 */
	public void setReportId(long reportId)
	{
		this.reportId = reportId;
	}

	@Override
	protected Void call() throws Exception
	{
		// A start time set by the caller makes the stored duration include any wait before the
		// task ran.
		LocalDateTime start = startedAt != null ? startedAt : LocalDateTime.now();
		LOGGER.info("Export starting: " + connectionName + ", output=" + output.getAbsolutePath());
		if (listener != null)
		{
			listener.onStart(reportId);
		}
		try
		{
			report.generate();
			// If the report returns after a cancel, the history row and completion log are
			// skipped.
			if (isCancelled())
			{
				return null;
			}
			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			// status 1 = success
			DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, reportId,
				1, durationSeconds);
			LOGGER.info("Export complete: " + connectionName + " in " + durationSeconds
				+ "s, " + report.getRecordCount() + " records");
		}
		catch (CancellationException ex)
		{
			LOGGER.info("Export cancelled: " + connectionName);
			return null;
		}
		catch (Exception ex)
		{
			// A null exception message falls back to toString so the listener always gets non-null
			// text.
			failedMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			LOGGER.log(Level.SEVERE, "Export failed: " + connectionName + ": "
				+ failedMessage, ex);
			// Errors while writing the error status are ignored so the original exception is
			// rethrown unchanged.
			try
			{
				// status 2 = error
				DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, reportId,
					2, durationSeconds);
			}
			catch (Exception ignored) { }
			throw ex;
		}
		// Reached only on success.
		updateProgress(1L, 1L);
		return null;
	}

	@Override
	protected void succeeded()
	{
		super.succeeded();
		if (listener != null)
		{
			listener.onComplete(reportId);
		}
	}

	@Override
	protected void cancelled()
	{
		super.cancelled();
		updateMessage("Cancelled!");
		if (listener != null)
		{
			listener.onCancel(reportId);
		}
	}

	@Override
	protected void failed()
	{
		super.failed();
		// "Failed!" is used only when call did not record a message before failing.
		String msg = failedMessage != null ? failedMessage : "Failed!";
		updateMessage(msg);
		if (listener != null)
		{
			listener.onError(reportId, msg);
		}
	}
}
