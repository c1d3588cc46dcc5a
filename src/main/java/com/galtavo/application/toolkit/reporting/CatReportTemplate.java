package com.galtavo.application.toolkit.reporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Base class for spreadsheet report generators: template method pattern - the base class owns the
 * workbook lifecycle (creation through a streaming {@link SXSSFWorkbook}, finishing every sheet,
 * writing the file) while the concrete report implements {@link #populate() populate()} to create
 * its tabs and feed rows.
 *
 * <p>Reports extend {@link CatSingleAnalysisReport} (one connection)
 * or {@link CatComparisonReport} (two connections with a difference
 * column); both build on the sheet creation primitives below.
 *
 * <p>Header conventions are enforced here - see {@link ReportSheet}. Column widths are
 * characters (1-255), declared per column on {@link ReportColumn}.
 */
public abstract class CatReportTemplate {

	/** Rows held in the streaming workbook's memory window before being flushed to disk. */
	public static final int ROW_ACCESS_WINDOW = 100;

	/** The extension every report file must carry. */
	public static final String FILE_EXTENSION = ".xlsx";

	private final File outputFile;
	private final String toolName;
	private final String toolVersion;
	private final String reportTitle;
	/**
	 * Truncated to whole seconds to match the yyyy-mm-dd hh:mm:ss formats used in the report.
	 */
	private final LocalDateTime runDate
		= LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
	private final Map<String, String> parameters = new LinkedHashMap<>();

	private final List<ReportSheet> sheets = new ArrayList<>();
	private String description;
	/**
	 * The default never cancels, so checkCancelled is harmless when no poll is registered.
	 */
	private BooleanSupplier cancelCheck = () -> false;

	private SXSSFWorkbook workbook;
	private CatReportStyles styles;
	private boolean generated;

	/** Declares the report; the output file is validated immediately (fail fast). */
	protected CatReportTemplate(File outputFile, String toolName, String toolVersion, String reportTitle)
			throws ReportFileException {
		this.outputFile = Objects.requireNonNull(outputFile, "outputFile");
		this.toolName = Objects.requireNonNull(toolName, "toolName");
		this.toolVersion = toolVersion;
		this.reportTitle = Objects.requireNonNull(reportTitle, "reportTitle");
		// Runs in the constructor so a bad path or a locked file fails before any slow population
		// work starts.
		prepareOutputFile(outputFile);
	}

	/**
	 * Creates the sheets and feeds their rows; called once by {@link #generate()}. A failure
	 * aborts the report - only a complete workbook is written.
	 */
	protected abstract void populate() throws Exception;

	/** Final assembly: populates, finishes the sheets and writes the workbook to disk. */
	public final File generate() throws Exception {
		// generate runs only once per instance: the flag is set before population, so even a
		// failed run cannot be repeated.
		if (generated) {
			throw new IllegalStateException("The report has already been generated");
		}
		generated = true;
		workbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW);
		try {
			styles = new CatReportStyles(workbook);
			populate();
			// An empty workbook is treated as an error, and because the throw happens before
			// writing, no file is produced.
			if (sheets.isEmpty()) {
				throw new IllegalStateException(getClass().getSimpleName()
					+ ".populate() created no sheets");
			}
			// Every sheet is finished before the write because streamed rows cannot be edited
			// after they are flushed.
			for (ReportSheet sheet : sheets) {
				sheet.finish();
			}
			writeWorkbook(workbook, outputFile);
			return outputFile;
		} finally {
			// Disposing and closing in finally frees the streaming workbook's temporary files on
			// both success and failure; clearing the field then makes getWorkbook and getStyles fail again.
			workbook.dispose();
			workbook.close();
			workbook = null;
		}
	}

	/**
	 * Validates a report output file before its content is built: the name must end in
	 * {@code .xlsx}, the parent folder must exist (it is never created here), the name must not
	 * be a folder, and an existing file of the same name is deleted so a file held open by Excel
	 * is reported now.
	 * @throws ReportFileException on any of the above
	 */
	public static void prepareOutputFile(File file) throws ReportFileException {
		Objects.requireNonNull(file, "file");
		// The extension check ignores case, so "REPORT.XLSX" is accepted.
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith(FILE_EXTENSION)) {
			throw new IllegalArgumentException("Report file name must end in "
				+ FILE_EXTENSION + ": " + file);
		}
		Path path = file.toPath().toAbsolutePath();
		Path folder = path.getParent();
		// A relative name with no folder is resolved against the working directory first, so the
		// parent is null only for a root path.
		if (folder == null || !Files.isDirectory(folder)) {
			throw new ReportFileException("Report folder does not exist: " + folder);
		}
		if (Files.isDirectory(path)) {
			throw new ReportFileException("Report file name is a folder: " + path);
		}
		if (Files.exists(path)) {
			try {
				Files.delete(path);
			} catch (IOException e) {
				throw new ReportFileException("Output file " + path
					+ " already exists and could not be deleted. Close it in Excel and try again.", e);
			}
		}
	}

	private static void writeWorkbook(SXSSFWorkbook workbook, File file)
			throws ReportFileException {
		// Validated again because the file may have been recreated or opened during the population
		// step.
		prepareOutputFile(file);
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		} catch (IOException e) {
			// remove the partial file
			try {
				Files.deleteIfExists(file.toPath());
			} catch (IOException ignored) {
				// best-effort cleanup
			}
			throw new ReportFileException("Could not write report file "
				+ file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	// ---- report declaration ---------------------------------------------------------------

	/** Sets the report description written to the information panel. */
	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Adds a report parameter ({@code Schema = PUBLIC}) to the information panel; a {@code null}
	 * value is written as an empty string.
	 */
	protected void addParameter(String label, Object value) {
		Objects.requireNonNull(label, "label");
		// A later call with the same label replaces the value but keeps the label's original
		// position.
		parameters.put(label, value == null ? "" : value.toString());
	}

	/**
	 * Registers the cooperative-cancellation poll for {@link #checkCancelled()} - normally the
	 * owning worker's {@code isCancelled}.
	 */
	public void setCancelCheck(BooleanSupplier cancelCheck) {
		this.cancelCheck = Objects.requireNonNull(cancelCheck, "cancelCheck");
	}

	/**
	 * Throws {@link CancellationException} once cancellation has been
	 * requested (see {@link #setCancelCheck}) - call it between the steps of a slow
	 * {@link #populate()}.
	 */
	protected void checkCancelled() {
		if (cancelCheck.getAsBoolean()) {
			throw new CancellationException("Report cancelled");
		}
	}

	// ---- access for the report implementation ---------------------------------------------

	/** The (current) workbook - only available while {@link #populate()} runs. */
	protected SXSSFWorkbook getWorkbook() {
		requireGenerating();
		return workbook;
	}

	/** The workbook style catalogue - only available while {@link #populate()} runs. */
	protected CatReportStyles getStyles() {
		requireGenerating();
		return styles;
	}

	/** The sheets created so far. */
	protected List<ReportSheet> getSheets() {
		return Collections.unmodifiableList(sheets);
	}

	// ---- metadata -------------------------------------------------------------------------

	public File getOutputFile() {
		return outputFile;
	}

	public String getToolName() {
		return toolName;
	}

	public String getToolVersion() {
		return toolVersion;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public LocalDateTime getRunDate() {
		return runDate;
	}

	// ---- sheet creation (exposed by CatSingleAnalysisReport / CatComparisonReport) ---------

	/** Creates a free-format section sheet for one connection with the given column widths. */
	ReportSheet newSectionSheet(String name, ReportConnection connection, int[] widths) {
		requireGenerating();
		Objects.requireNonNull(connection, "connection");
		// The parameters are copied into the header, so parameters added after this call do not
		// appear on this sheet.
		ReportSheet.ReportHeader header = new ReportSheet.ReportHeader(
			reportTitle, runDate, toolName, toolVersion, description,
			Collections.unmodifiableMap(new LinkedHashMap<>(parameters)));
		ReportSheet sheet = new ReportSheet(workbook, styles, name, header, connection, widths);
		sheets.add(sheet);
		return sheet;
	}

	ReportSheet newSheet(String name, ReportConnection left, ReportConnection right,
			List<ReportColumn> columns, List<ReportSummaryTable> summaries) {
		return newSheet(name, left, right, columns, summaries, List.of());
	}

	ReportSheet newSheet(String name, ReportConnection left, ReportConnection right,
			List<ReportColumn> columns, List<ReportSummaryTable> summaries,
			List<ReportHeaderTable> tables) {
		requireGenerating();
		// The message says "connection" because single-connection reports pass their only
		// connection as left.
		Objects.requireNonNull(left, "connection");
		ReportSheet.ReportHeader header = new ReportSheet.ReportHeader(
			reportTitle, runDate, toolName, toolVersion, description,
			Collections.unmodifiableMap(new LinkedHashMap<>(parameters)));
		ReportSheet sheet = new ReportSheet(workbook, styles, name,
			header, left, right, columns, summaries, tables);
		sheets.add(sheet);
		return sheet;
	}

	private void requireGenerating() {
		if (workbook == null) {
			throw new IllegalStateException("Only available while populate() runs");
		}
	}
}
