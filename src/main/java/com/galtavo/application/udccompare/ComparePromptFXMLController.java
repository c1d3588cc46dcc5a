/*
 * Drives a modal dialog that collects the two sources of a UDC compare. Each side is either a live
 * connection or a completed cached run, and the dialog also takes a system code scope, a
 * differences-only flag and an .xlsx output path. The caller sets the stage and the Derby
 * connection, then calls loadConnections to fill all four combos; preselectLeftRun can then switch
 * the left side to cached mode. OK validates and closes with click set to 1, and Cancel closes
 * with 0. Afterwards the getters read the choices, with getLeftSide and getRightSide turning each
 * side into a CompareSide.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitController;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseCachedDataHelper;
import com.galtavo.application.udccompare.embeddeddb.DerbyDatabaseHelper;
import com.galtavo.application.udccompare.embeddeddb.ReportFolderSettings;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.galtavo.application.udccompare.objects.CachedDataSet;
import com.galtavo.application.udccompare.objects.CompareSide;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ComparePromptFXMLController extends ToolKitController
{
	// left side controls
	@FXML
	private RadioButton					leftLive;
	@FXML
	private RadioButton					leftCache;
	@FXML
	private ComboBox<UdcConnectionSettings> leftConnection;
	@FXML
	private ComboBox<CachedDataSet>		leftCacheRun;

	// right side controls
	@FXML
	private RadioButton					rightLive;
	@FXML
	private RadioButton					rightCache;
	@FXML
	private ComboBox<UdcConnectionSettings> rightConnection;
	@FXML
	private ComboBox<CachedDataSet>		rightCacheRun;

	// scope and output
	@FXML
	private TextField					systemCodes;
	@FXML
	private CheckBox					diffOnly;
	@FXML
	private TextField					outputFile;

	/**
	 * Embedded database connection passed to the completed-run query in loadConnections, so it has
	 * to be set before that call.
	 */
	private Connection					derby;
	/**
	 * Owner of the save chooser and the window that OK and Cancel close.
	 */
	private Stage						dialogStage;
	/**
	 * Stays null until a save location is chosen, and okButton will not close the dialog while it
	 * is null.
	 */
	private File						selectedOutputFile;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// Both cached-run combos get the same label rendering.
		cacheRunCellFactory(leftCacheRun);
		cacheRunCellFactory(rightCacheRun);
	}

	private void cacheRunCellFactory(ComboBox<CachedDataSet> combo)
	{
		// The button cell and the list cells are set separately because the closed combo draws its
		// button cell. Both show label() and blank text for an empty or null item, so a reused
		// cell never keeps an old label.
		combo.setButtonCell(new ListCell<CachedDataSet>()
		{
			@Override
			protected void updateItem(CachedDataSet item, boolean empty)
			{
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item.label());
			}
		});
		combo.setCellFactory(lv -> new ListCell<CachedDataSet>()
		{
			@Override
			protected void updateItem(CachedDataSet item, boolean empty)
			{
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item.label());
			}
		});
	}

	public void setDialogStage(Stage dialogStage)
	{
		this.dialogStage = dialogStage;
	}

	public void setDerby(Connection derby)
	{
		this.derby = derby;
	}

	/**
	 * Populate both sides' connection lists and completed-run lists from Derby.
	 */
	public void loadConnections()
	{
		loadConnections(null);
	}

	/**
	 * Populate both sides' connection and run lists, optionally pre-selecting the LIVE
	 * connection on the left by name.
	 */
	public void loadConnections(String preselectLeftName)
	{
		try
		{
			List<UdcConnectionSettings> all = DerbyDatabaseHelper.selectAllConnections();
			leftConnection.getItems().setAll(all);
			rightConnection.getItems().setAll(all);
			if (!all.isEmpty())
			{
				leftConnection.getSelectionModel().selectFirst();
				rightConnection.getSelectionModel().selectFirst();
			}

			// Runs after selectFirst, so a name with no match leaves the left side on the first
			// connection. For example, with A and B saved and "B" passed, the left side shows B
			// and the right side shows A.
			if (preselectLeftName != null)
			{
				for (UdcConnectionSettings c : all)
				{
					if (c.getName().equals(preselectLeftName))
					{
						leftConnection.getSelectionModel().select(c);
						break;
					}
				}
			}

			// Only completed runs are offered as cached sources.
			List<CachedDataSet> runs = DerbyDatabaseCachedDataHelper.selectAllCompleted(derby);
			leftCacheRun.getItems().setAll(runs);
			rightCacheRun.getItems().setAll(runs);
			if (!runs.isEmpty())
			{
				leftCacheRun.getSelectionModel().selectFirst();
				rightCacheRun.getSelectionModel().selectFirst();
			}
		}
		catch (Exception e)
		{
			// A failure part way through keeps the earlier steps. For example, if the run query
			// throws, the connection lists are already filled but the run lists stay as they were.
			getErrorAlert("Load Connections", "Failed to load connections.", e.getMessage()).showAndWait();
		}
	}

	/**
	 * Preselect a previous run as the left side (Use Cached Data mode).
	 */
	public void preselectLeftRun(CachedDataSet run)
	{
		// setSelected fires no action event, so the visibility swap is called directly before the
		// run is selected.
		leftCache.setSelected(true);
		leftModeChanged();
		leftCacheRun.getSelectionModel().select(run);
	}

	@FXML
	private void leftModeChanged()
	{
		// setManaged(false) takes the hidden combo out of layout so it leaves no gap.
		leftConnection.setVisible(leftLive.isSelected());
		leftConnection.setManaged(leftLive.isSelected());
		leftCacheRun.setVisible(leftCache.isSelected());
		leftCacheRun.setManaged(leftCache.isSelected());
	}

	@FXML
	private void rightModeChanged()
	{
		rightConnection.setVisible(rightLive.isSelected());
		rightConnection.setManaged(rightLive.isSelected());
		rightCacheRun.setVisible(rightCache.isSelected());
		rightCacheRun.setManaged(rightCache.isSelected());
	}

	@FXML
	private void browseOutputFile()
	{
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Save Compare Report");
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Workbook", "*.xlsx"));
		chooser.setInitialFileName("UDC_Compare.xlsx");

		File initialFolder = ReportFolderSettings.resolveInitialFolder("UDC Compare");
		if (initialFolder != null)
			chooser.setInitialDirectory(initialFolder);

		File f = chooser.showSaveDialog(dialogStage);
		// Adds the extension when the chosen name lacks it, compared case-insensitively: report
		// becomes report.xlsx, while Report.XLSX is kept as is.
		if (f != null && !f.getName().toLowerCase().endsWith(".xlsx"))
			f = new File(f.getParentFile(), f.getName() + ".xlsx");

		// Cancelling the chooser returns null, which leaves any earlier choice and the remembered
		// folder untouched.
		if (f != null)
		{
			// The folder is remembered under the compare key, which is separate from the export
			// dialog's "UDC Export" key.
			ReportFolderSettings.saveFolder("UDC Compare", f);
			selectedOutputFile = f;
			outputFile.setText(f.getAbsolutePath());
		}
	}

	@FXML
	private void okButton()
	{
		// && binds tighter than ||, so each clause pairs one side's mode with that side's combo.
		// Any side whose chosen mode has no selection blocks closing, and this check runs before
		// the output-file check.
		if (leftLive.isSelected() && leftConnection.getSelectionModel().getSelectedItem() == null
				|| leftCache.isSelected() && leftCacheRun.getSelectionModel().getSelectedItem() == null
				|| rightLive.isSelected() && rightConnection.getSelectionModel().getSelectedItem() == null
				|| rightCache.isSelected() && rightCacheRun.getSelectionModel().getSelectedItem() == null)
		{
			getErrorAlert("Compare", "Both sides require a selection.",
					"Please select a connection (Live) or a cache run (Cache) for each side.").showAndWait();
			return;
		}
		if (selectedOutputFile == null)
		{
			getErrorAlert("Compare", "An output file is required.", "Please choose where to save the report.").showAndWait();
			return;
		}

		// click, inherited from ToolKitController, is 1 for OK and 0 for Cancel.
		click = 1;
		dialogStage.close();
	}

	@FXML
	private void cancelButton()
	{
		click = 0;
		dialogStage.close();
	}

	public CompareSide getLeftSide()
	{
		if (leftLive.isSelected())
			return new CompareSide(CompareSide.Mode.LIVE_REFRESH, leftConnection.getSelectionModel().getSelectedItem());
		// Relies on okButton having required a selected run. The run's connection is looked up by
		// name, so a run whose connection is no longer saved gives a CompareSide with a null
		// connection.
		CachedDataSet run = leftCacheRun.getSelectionModel().getSelectedItem();
		return new CompareSide(CompareSide.Mode.USE_CACHE, connectionNamed(run.getConnectionName()), run);
	}

	public CompareSide getRightSide()
	{
		if (rightLive.isSelected())
			return new CompareSide(CompareSide.Mode.LIVE_REFRESH, rightConnection.getSelectionModel().getSelectedItem());
		CachedDataSet run = rightCacheRun.getSelectionModel().getSelectedItem();
		return new CompareSide(CompareSide.Mode.USE_CACHE, connectionNamed(run.getConnectionName()), run);
	}

	private UdcConnectionSettings connectionNamed(String name)
	{
		// Searching only the left list serves both sides because loadConnections gives both combos
		// the same connections.
		for (UdcConnectionSettings c : leftConnection.getItems())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	public List<String> getSystemCodeScope()
	{
		// Splits on commas and trims each part: " 00, ,AB ," gives [00, AB]. Null or blank text
		// gives an empty list, never null, and duplicates are kept in order.
		String text = systemCodes.getText();
		if (text == null || text.trim().isEmpty())
			return new ArrayList<>();
		List<String> codes = new ArrayList<>();
		for (String s : text.split(","))
			if (!s.trim().isEmpty())
				codes.add(s.trim());
		return codes;
	}

	public boolean isDiffOnly()                     { return diffOnly.isSelected(); }
	/**
	 * Null until browseOutputFile gets a file from the chooser.
	 */
	public File getOutputFile()                     { return selectedOutputFile; }
}
