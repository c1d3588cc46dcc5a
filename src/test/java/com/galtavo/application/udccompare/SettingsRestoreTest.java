package com.galtavo.application.udccompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtavo.application.toolkit.ui.WindowDimension;
import com.galtavo.application.udccompare.UdcFx.MainWindow;
import com.galtavo.application.udccompare.embeddeddb.ReportFolderSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Window geometry and the last compare/export folders come back on the next start. */
class SettingsRestoreTest {

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
    }

    @Test
    void geometryAndReportFoldersAreRestoredOnTheNextStart() throws Exception {
        // A fresh Derby has neither stored geometry nor a stored folder.
        assertNull(UdcStart.run().dimension());
        assertNull(ReportFolderSettings.resolveInitialFolder("UDC Compare"));

        MainWindow main = UdcFx.openMainWindow();
        UdcFx.run(() -> {
            // Stage geometry is set on the FX thread.
            main.stage().setX(120);
            main.stage().setY(80);
            main.stage().setWidth(900);
            main.stage().setHeight(640);
        });
        // the scene takes the size once the window system has: a late event of the first show can't undo it then
        UdcFx.waitFor("the window's new size", () -> main.stage().getWidth() == 900 && main.stage().getHeight() == 640
                && main.stage().getScene().getWidth() == 900 && main.stage().getScene().getHeight() == 640);
        File compareFolder = Files.createTempDirectory("udccompare").toFile();
        File exportFolder = Files.createTempDirectory("udcexport").toFile();
        // what the Compare dialog's Browse... keeps of the file picked
        ReportFolderSettings.saveFolder("UDC Compare", new File(compareFolder, "UDC_Compare.xlsx"));
        // close() saves the geometry the window has at this moment, before the stage closes.
        main.close();

        // A second start reads back what close() stored.
        WindowDimension restored = UdcStart.run().dimension();
        assertEquals(List.of(120.0, 80.0, 900.0, 640.0),
                List.of(restored.getX(), restored.getY(), restored.getWidth(), restored.getHeight()));
        // the export dialog starts in the compare folder until it has one of its own
        assertEquals(compareFolder, ReportFolderSettings.resolveInitialFolder("UDC Compare"));
        assertEquals(compareFolder, ReportFolderSettings.resolveInitialFolder("UDC Export"));
        ReportFolderSettings.saveFolder("UDC Export", new File(exportFolder, "UDC_Export_DEV.xlsx"));
        assertEquals(exportFolder, ReportFolderSettings.resolveInitialFolder("UDC Export"));
        assertEquals(compareFolder, ReportFolderSettings.resolveInitialFolder("UDC Compare"));
        // a folder removed since falls back to the other one
        Files.delete(compareFolder.toPath());
        // The delete works because the picked file was never created, so the folder is still
        // empty.
        assertEquals(exportFolder, ReportFolderSettings.resolveInitialFolder("UDC Compare"));
    }
}
