package com.galtavo.application.udccompare.task;

import com.galtavo.application.toolkit.reporting.ReportFileException;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseReportHistoryHelper;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.report.UdcCompareReport;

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
 * JavaFX background task that generates a compare report for two cached runs
 * using {@link UdcCompareReport}.
 */
public class TaskExportUdcCompareToXls extends Task<Void>
{
	private static final Logger LOGGER = Logger.getLogger(TaskExportUdcCompareToXls.class.getName());

	private final String leftName;
	private final String rightName;
	private final Connection derby;
	private final File output;
	private final UdcCompareReport report;

	private UdcTaskListener listener;
	private long reportId = -1;
	private LocalDateTime startedAt;
	private String failedMessage;

	/**
	 * Creates a compare-report generation task for two cached runs.
	 *
	 * @param left   left connection
	 * @param leftRun  left cache run
	 * @param right  right connection
	 * @param rightRun right cache run
	 * @param derby  Derby connection for report history
	 * @param output report file
	 * @param systemCodeScope system-code scope passed to the report
	 * @param diffOnly whether to include only differing records
	 * @throws ReportFileException if the report cannot be created
	 */
	public TaskExportUdcCompareToXls(UdcConnectionSettings left, CachedDataSet leftRun, UdcConnectionSettings right,
		CachedDataSet rightRun, Connection derby, File output, List<String> systemCodeScope,
		boolean diffOnly)
		throws ReportFileException
	{
		this.leftName = left.getName();
		this.rightName = right.getName();
		this.derby = derby;
		this.output = output;
		// The report calls back through progress, which reads listener at call time, so a listener
		// set after construction still receives report messages.
		this.report = new UdcCompareReport(output, left, leftRun, right, rightRun, derby,
			systemCodeScope, diffOnly, "CAT UDC Compare", "2.0", this::progress);
		// Lets the report poll for cancellation; a cancelled run is expected to end either by
		// returning early or by throwing CancellationException, and both paths skip the history
		// update.
		this.report.setCancelCheck(this::isCancelled);
	}

	private void progress(String message)
	{
		updateMessage(message);
		if (listener != null)
		{
			// Report tasks have no item count, so the message fills the name slot, count is 0 and
			// total is -1 for unknown.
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
		// A start time set by the caller, such as when the history row was queued, makes the
		// recorded duration include time spent waiting to run.
		LocalDateTime start = startedAt != null ? startedAt : LocalDateTime.now();
		LOGGER.info("Compare starting: " + leftName + " vs " + rightName
			+ ", output=" + output.getAbsolutePath());
		if (listener != null)
		{
			listener.onStart(reportId);
		}
		try
		{
			report.generate();
			// The report may return normally after seeing the cancel check; the history row is
			// then left unchanged and no completion is logged.
			if (isCancelled())
			{
				return null;
			}
			// Whole seconds, truncated; a run of 1.9 s is stored as 1.
			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			// status 1 = success
			DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, reportId,
				1, durationSeconds);
			LOGGER.info("Compare complete: " + leftName + " vs " + rightName
				+ " in " + durationSeconds + "s, " + report.getDifferenceCount()
				+ " differences in " + report.getRecordCount() + " records");
		}
		catch (CancellationException ex)
		{
			LOGGER.info("Compare cancelled: " + leftName + " vs " + rightName);
			return null;
		}
		catch (Exception ex)
		{
			// Some exceptions have a null message, so the class name from toString is kept for the
			// failed-state text shown to the listener.
			failedMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			long durationSeconds = Duration.between(start, LocalDateTime.now()).getSeconds();
			LOGGER.log(Level.SEVERE, "Compare failed: " + leftName + " vs " + rightName
				+ ": " + failedMessage, ex);
			// A failure to write the error status is swallowed so the original exception, not the
			// history error, is what the task fails with.
			try
			{
				// status 2 = error
				DerbyDatabaseReportHistoryHelper.updateStatusAndDuration(derby, reportId,
					2, durationSeconds);
			}
			catch (Exception ignored) { }
			throw ex;
		}
		// Reached only on success, marking the task fully done for bound progress bars.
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
		// failedMessage is set in call before the rethrow, so failures from call carry the real
		// message; "Failed!" covers failures that never set it.
		String msg = failedMessage != null ? failedMessage : "Failed!";
		updateMessage(msg);
		if (listener != null)
		{
			listener.onError(reportId, msg);
		}
	}
}
