/*
 * Drives a modal dialog that picks one source for a UDC export, either a live connection or a
 * completed cached run, plus a system code scope and an .xlsx output path. After setDialogStage
 * and setDerby, setConnection fills both combos, and preselectCacheRun can switch the dialog to
 * cached mode. OK checks the source and the output file before closing with click set to 1, and
 * Cancel closes with 0. getSide, getSystemCodeScope and getOutputFile then read the result.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ExportPromptFXMLController extends ToolKitController
{
	@FXML
	private Label						titleLabel;
	@FXML
	private RadioButton					liveMode;
	@FXML
	private RadioButton					cacheMode;
	@FXML
	private ComboBox<UdcConnectionSettings> connectionCombo;
	@FXML
	private ComboBox<CachedDataSet>		cacheRunCombo;
	@FXML
	private TextField					systemCodes;
	@FXML
	private TextField					outputFile;

	/**
	 * Passed to the completed-run query in setConnection, so it must be set before that call.
	 */
	private Connection					derby;
	private Stage						dialogStage;
	/**
	 * Null until a save path is chosen, and OK is refused while it is null.
	 */
	private File						selectedOutputFile;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// The button cell and the list cells both show label() and clear their text for an empty
		// or null item, so reused cells do not keep an old label.
		cacheRunCombo.setButtonCell(new ListCell<CachedDataSet>()
		{
			@Override
			protected void updateItem(CachedDataSet item, boolean empty)
			{
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : item.label());
			}
		});
		cacheRunCombo.setCellFactory(lv -> new ListCell<CachedDataSet>()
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
	 * Populate the connection and cache-run lists. If preselect is non-null, select the
	 * connection with the same name; if preselect is null, select the first entry.
	 */
	public void setConnection(UdcConnectionSettings preselect)
	{
		try
		{
			List<UdcConnectionSettings> all = DerbyDatabaseHelper.selectAllConnections();
			connectionCombo.getItems().setAll(all);
			// Matches by name rather than by identity because the list holds freshly loaded
			// objects. If no name matches, nothing is selected, since the first-entry fallback is
			// only in the else branch; OK in live mode then asks for a selection.
			if (preselect != null)
			{
				for (UdcConnectionSettings c : all)
					if (c.getName().equals(preselect.getName()))
					{
						connectionCombo.getSelectionModel().select(c);
						break;
					}
			}
			else if (!all.isEmpty())
			{
				connectionCombo.getSelectionModel().selectFirst();
			}

			List<CachedDataSet> runs = DerbyDatabaseCachedDataHelper.selectAllCompleted(derby);
			cacheRunCombo.getItems().setAll(runs);
			// The first run is selected whenever any runs exist, whichever mode is showing.
			if (!runs.isEmpty())
				cacheRunCombo.getSelectionModel().selectFirst();
		}
		catch (Exception e)
		{
			// Connections may already be loaded when the run query fails, and the run list then
			// stays as it was.
			getErrorAlert("Export", "Failed to load connections.", e.getMessage()).showAndWait();
		}
	}

	/** Preselect a cached run and switch to cache mode. */
	public void preselectCacheRun(CachedDataSet run)
	{
		// setSelected fires no action event, so modeChanged is called to swap the visible combo
		// before the run is selected.
		cacheMode.setSelected(true);
		modeChanged();
		cacheRunCombo.getSelectionModel().select(run);
	}

	@FXML
	private void modeChanged()
	{
		// setManaged(false) removes the hidden combo from layout so it takes no space.
		connectionCombo.setVisible(liveMode.isSelected());
		connectionCombo.setManaged(liveMode.isSelected());
		cacheRunCombo.setVisible(cacheMode.isSelected());
		cacheRunCombo.setManaged(cacheMode.isSelected());
	}

	@FXML
	private void browseOutputFile()
	{
		// The suggested file name uses the live connection's name or, in cache mode, the run's
		// connection name, and falls back to Export. Connection A gives UDC_Export_A.xlsx, while
		// no selection gives UDC_Export_Export.xlsx.
		String label = liveMode.isSelected()
				? (connectionCombo.getSelectionModel().getSelectedItem() != null
						? connectionCombo.getSelectionModel().getSelectedItem().getName() : "Export")
				: (cacheRunCombo.getSelectionModel().getSelectedItem() != null
						? cacheRunCombo.getSelectionModel().getSelectedItem().getConnectionName() : "Export");

		FileChooser chooser = new FileChooser();
		chooser.setTitle("Save UDC Export");
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel Workbook", "*.xlsx"));
		chooser.setInitialFileName("UDC_Export_" + label + ".xlsx");

		File initialFolder = ReportFolderSettings.resolveInitialFolder("UDC Export");
		if (initialFolder != null)
			chooser.setInitialDirectory(initialFolder);

		File f = chooser.showSaveDialog(dialogStage);
		// Appends .xlsx when the name lacks it, compared case-insensitively.
		if (f != null && !f.getName().toLowerCase().endsWith(".xlsx"))
			f = new File(f.getParentFile(), f.getName() + ".xlsx");

		if (f != null)
		{
			// The folder is remembered under the export key; cancelling the chooser changes
			// nothing.
			ReportFolderSettings.saveFolder("UDC Export", f);
			selectedOutputFile = f;
			outputFile.setText(f.getAbsolutePath());
		}
	}

	@FXML
	private void okButton()
	{
		// && binds before ||, so only the combo of the selected mode needs a selection.
		if (liveMode.isSelected() && connectionCombo.getSelectionModel().getSelectedItem() == null
				|| cacheMode.isSelected() && cacheRunCombo.getSelectionModel().getSelectedItem() == null)
		{
			getErrorAlert("Export", "No source selected.",
					"Please select a connection (Live) or a cache run (Cache).").showAndWait();
			return;
		}
		if (selectedOutputFile == null)
		{
			getErrorAlert("Export", "An output file is required.", "Please choose where to save the export.").showAndWait();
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

	public CompareSide getSide()
	{
		if (liveMode.isSelected())
			return new CompareSide(CompareSide.Mode.LIVE_REFRESH, connectionCombo.getSelectionModel().getSelectedItem());
		// Relies on OK having required a run. The connection is found by the run's connection name
		// among the loaded connections and is null when none matches.
		CachedDataSet run = cacheRunCombo.getSelectionModel().getSelectedItem();
		return new CompareSide(CompareSide.Mode.USE_CACHE, connectionNamed(run.getConnectionName()), run);
	}

	private UdcConnectionSettings connectionNamed(String name)
	{
		for (UdcConnectionSettings c : connectionCombo.getItems())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	public List<String> getSystemCodeScope()
	{
		// Splits the text on commas, trims each part and drops blanks: "A, ,B" gives [A, B], and
		// empty or null text gives an empty list.
		String text = systemCodes.getText();
		if (text == null || text.trim().isEmpty())
			return new ArrayList<>();
		List<String> codes = new ArrayList<>();
		for (String s : text.split(","))
			if (!s.trim().isEmpty())
				codes.add(s.trim());
		return codes;
	}

	public File getOutputFile()                     { return selectedOutputFile; }
}
