/*
 * Drives a modal dialog that edits one UdcConnectionSettings, either an E1 XML connection (type 0)
 * or a direct database connection (type 1) with an AS400, MSSQL or ORACLE vendor. setData copies
 * the settings into the form, and connectionTypeSelected shows or collapses the database-only
 * fields. The form writes back into the same object only when OK passes validation. Test opens a
 * separate JDBC connection built from the current fields without touching the settings. OK and
 * Cancel set click to 1 or 0 before closing.
 */
package com.galtavo.application.udccompare;

import com.galtavo.application.toolkit.ui.ToolKitController;
import com.galtavo.application.udccompare.embeddeddb.UdcConnectionSettings;
import com.alvibex.utility.database.jdbc.JdbcConnectionManager;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Intended to edit the JDE connection settings
 */
public class JdeConnectionEditFXMLController extends ToolKitController
{
	// row indexes of the grid rows that hold only direct database fields; they are
	// collapsed when E1 XML is selected, see connectionTypeSelected
	private static final int[]			DB_ONLY_ROWS	= { 3, 6, 7, 8 };

	@FXML
	private GridPane					mainGrid;
	@FXML
	private ScrollPane					scrollPane;
	@FXML
	private RadioButton					e1Xml;
	@FXML
	private RadioButton					directDb;
	@FXML
	private TextField					name;
	@FXML
	private TextField					environment;
	@FXML
	private Label						dbTypeLabel;
	@FXML
	private HBox						dbVendorBox;
	@FXML
	private RadioButton					as400;
	@FXML
	private RadioButton					msSql;
	@FXML
	private RadioButton					oracle;
	@FXML
	private TextField					server;
	@FXML
	private TextField					port;
	@FXML
	private Label						catalogLabel;
	@FXML
	private TextField					catalog;
	@FXML
	private Label						schemaLabel;
	@FXML
	private TextField					schema;
	@FXML
	private Label						propertiesLabel;
	@FXML
	private TextField					properties;
	@FXML
	private TextField					userid;
	@FXML
	private PasswordField				password;

	/**
	 * Starts as a new object so getConnection is non-null even without setData. setData replaces
	 * it with the caller's object, which applyFieldsToConnection then changes in place.
	 */
	private UdcConnectionSettings		connection		= new UdcConnectionSettings();
	/**
	 * Still null while initialize runs, which is why connectionTypeSelected checks it before
	 * resizing.
	 */
	private Stage						dialogStage;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// Applies the layout for the initial radio state before any data is set.
		connectionTypeSelected();
	}

	public void setDialogStage(Stage dialogStage)
	{
		this.dialogStage = dialogStage;
	}

	/**
	 * Sets the connection to edit in the dialog
	 *
	 * @param connection the connection to edit
	 */
	public void setData(UdcConnectionSettings connection)
	{
		this.connection = connection;

		name.setText(connection.getName());
		// A non-blank name locks the field, so an existing connection cannot be renamed, while a
		// new one with a null or blank name stays editable.
		name.setDisable(connection.getName() != null && !connection.getName().isBlank());
		environment.setText(connection.getEnvironment());
		server.setText(connection.getServer());
		// A port of 0 is shown as an empty field.
		port.setText((connection.getPort() != 0) ? Integer.toString(connection.getPort()) : "");
		userid.setText(connection.getJdeUser());
		password.setText(connection.getJdePassword());
		catalog.setText(connection.getCatalog());
		schema.setText(connection.getSchema());
		properties.setText(connection.getProperties());

		// connection type 1 = direct database; db type 2 = MS SQL, 3 = Oracle, otherwise AS/400
		if (connection.getConnectionType() == 1)
		{
			directDb.setSelected(true);
			switch (connection.getDbType())
			{
				case JdbcConnectionManager.MSSQL:
					msSql.setSelected(true);
					break;
				case JdbcConnectionManager.ORACLE:
					oracle.setSelected(true);
					break;
				default:
					as400.setSelected(true);
					break;
			}
		}
		else
		{
			e1Xml.setSelected(true);
		}

		// Needed because setSelected fires no action event, so the field layout would not
		// otherwise follow the loaded type.
		connectionTypeSelected();
	}

	/**
	 * @return the connection edited in the dialog
	 */
	public UdcConnectionSettings getConnection()
	{
		return connection;
	}

	@FXML
	private void connectionTypeSelected()
	{
		boolean db = directDb.isSelected();

		// collapse the DB-only rows as well, hiding the nodes alone would leave their rows
		// behind as empty space
		ObservableList<RowConstraints> rows = mainGrid.getRowConstraints();
		for (int i : DB_ONLY_ROWS)
		{
			// Requires the grid to define at least nine row constraints, since the highest index
			// used is 8.
			RowConstraints rc = rows.get(i);
			// Shown rows get a preferred height of 30, a minimum of 10 and no maximum; hidden rows
			// are pinned to 0 for all three.
			rc.setPrefHeight(db ? 30 : 0);
			rc.setMinHeight(db ? 10 : 0);
			rc.setMaxHeight(db ? Double.MAX_VALUE : 0);
		}

		List<Node> dbOnlyNodes = Arrays.asList(dbTypeLabel, dbVendorBox, catalogLabel, catalog,
				schemaLabel, schema, propertiesLabel, properties);
		for (Node n : dbOnlyNodes)
		{
			n.setVisible(db);
			n.setManaged(db);
		}

		// Switching to E1 XML blanks the database fields and resets the vendor to AS400, so going
		// back to direct database starts from defaults.
		if (!db)
		{
			catalog.setText("");
			schema.setText("");
			properties.setText("");
			as400.setSelected(true);
		}

		// cap the scroller so taller forms scroll instead of running off the screen
		Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
		// For example, a visual height of 1040 gives 1040 * 0.9 - 80 = 856, and on very short
		// screens the result is held at a floor of 150.
		double maxScrollHeight = screenBounds.getHeight() * 0.9 - 80;
		scrollPane.setMaxHeight(Math.max(maxScrollHeight, 150));

		// shrink/grow the dialog to match the new form height
		if (dialogStage != null)
			Platform.runLater(() -> dialogStage.sizeToScene());
	}

	private void applyFieldsToConnection()
	{
		connection.setName(name.getText());
		connection.setEnvironment(environment.getText());
		connection.setServer(server.getText());
		connection.setJdeUser(userid.getText());
		connection.setJdePassword(password.getText());
		// An empty port leaves the stored port unchanged. Non-numeric text such as 80a stores 0,
		// and surrounding spaces are trimmed before parsing, so " 8080 " stores 8080.
		if (port.getText() != null && !port.getText().trim().isEmpty())
		{
			try
			{
				connection.setPort(Integer.parseInt(port.getText().trim()));
			}
			catch (NumberFormatException e)
			{
				connection.setPort(0);
			}
		}
		// Catalog, schema, properties and vendor are written only for direct database; for E1 XML
		// the object keeps the values those fields held before.
		if (directDb.isSelected())
		{
			connection.setConnectionType(1);
			connection.setCatalog(catalog.getText());
			connection.setSchema(schema.getText());
			connection.setProperties(properties.getText());
			if (msSql.isSelected())
				connection.setDbType(JdbcConnectionManager.MSSQL);
			else if (oracle.isSelected())
				connection.setDbType(JdbcConnectionManager.ORACLE);
			else
				connection.setDbType(JdbcConnectionManager.AS400);
		}
		else
		{
			connection.setConnectionType(0);
		}
	}

	/**
	 * OK button clicked so close the dialog so the caller knows we are done
	 */
	@FXML
	private void okButton()
	{
		// Only the name is required, and whitespace-only text counts as empty; the name is stored
		// untrimmed.
		if (name.getText() == null || name.getText().trim().isEmpty())
		{
			getErrorAlert("Name required", "A connection name is required.",
					"Please enter a name for the connection.").showAndWait();
			return;
		}
		// The settings are changed only here, so Cancel leaves the caller's object as it was.
		applyFieldsToConnection();
		click = 1;
		dialogStage.close();
	}

	@FXML
	private void cancelButton()
	{
		click = 0;
		dialogStage.close();
	}

	@FXML
	private void testButton()
	{
		if (directDb.isSelected())
		{
			// Built from the current form fields rather than the settings object, so running a
			// test never changes the stored values.
			JdbcConnectionManager jdbc = new JdbcConnectionManager();
			try
			{
				jdbc.setServer(server.getText());
				jdbc.setSchema(schema.getText());
				jdbc.setCatalog(catalog.getText());
				jdbc.setProperties(properties.getText());
				jdbc.setUserid(userid.getText());
				jdbc.setPassword(password.getText());
				// A non-numeric port throws NumberFormatException here, and the catch shows it as
				// a failed test.
				if (port.getText() != null && !port.getText().trim().isEmpty())
					jdbc.setPort(Integer.parseInt(port.getText().trim()));
				if (msSql.isSelected())
					jdbc.setType(JdbcConnectionManager.MSSQL);
				else if (oracle.isSelected())
					jdbc.setType(JdbcConnectionManager.ORACLE);
				else
					jdbc.setType(JdbcConnectionManager.AS400);
				jdbc.openConnection();
				getInfoAlert("Connection Test", "Success",
						"The database connection was opened successfully.").showAndWait();
			}
			catch (Exception e)
			{
				getErrorAlert("Connection Test", "Failed to open the database connection.",
						e.getMessage()).showAndWait();
			}
			finally
			{
				// closeConnection is called after both success and failure.
				jdbc.closeConnection();
			}
		}
		else
		{
			// No connection attempt is made for E1 XML.
			getInfoAlert("Connection Test", "E1 XML Connection",
					"E1 XML connections are validated by running a Refresh Cache from the main window.")
					.showAndWait();
		}
	}
}
