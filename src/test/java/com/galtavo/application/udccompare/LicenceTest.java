package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.alert;
import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.call;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.fill;
import static com.galtavo.application.udccompare.UdcFx.node;
import static com.galtavo.application.udccompare.UdcFx.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.toolkit.ToolKitMain;
import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;
import com.galtavo.application.udccompare.UdcFx.MainWindow;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.license.LicenseServerStandIn;

/** Job 8: the licence check against the licence stand-in (which always refuses), and Help > About. */
class LicenceTest {

    private static LicenseServerStandIn licenceServer;

    @BeforeAll
    static void hosts() throws Exception {
        UdcFx.startToolkit();
        UdcTestHosts.freshDerby();
        licenceServer = UdcTestHosts.licenceServer();
        // the start command's "-u <url>"
        assertFalse(ToolKitMain.processArguments(new String[] {"-u", licenceServer.getBaseUrl()}));
    }

    @AfterAll
    static void stopHosts() {
        licenceServer.stop();
    }

    @BeforeEach
    void noKeyStored() throws Exception {
        CatApplicationLicense stored = ToolKitLicenseDatabase.getKey();
        stored.setKey("");
        stored.setExpire(null);
        ToolKitLicenseDatabase.setKey(stored);
    }

    @Test
    void firstRunShowsTheValidatorWhichTheStandInRefuses() throws Exception {
        UdcStart start = UdcStart.run();
        assertTrue(start.firstRun());
        assertFalse(start.valid());
        MainWindow main = UdcFx.openMainWindow();
        try {
            main.controller().setLicense(start.license());
            CompletableFuture<Void> validate = main.fire(null, "Validate License...");
            Stage validator = validator();
            assertEquals("CAT UDC Compare", call(() -> ((Label) node(validator, "applicationLabel")).getText()));
            fill(validator, "keyField", "ABCD-1234");
            CompletableFuture<Void> check = click(validator, "Validate");
            DialogPane refusal = alert("License Failure");
            assertEquals("The key has not been successfully validated.", refusal.getHeaderText());
            assertEquals("The license key for catXUdcCompare was refused by the license server.", refusal.getContentText());
            press(refusal, ButtonType.OK);
            await(check);
            assertTrue(call(() -> ((Button) validator.getScene().lookup("#okButton")).isDisabled()));
            assertEquals("", call(() -> ((TextField) node(validator, "expireField")).getText()));
            await(click(validator, "Cancel"));
            await(validate);
            // nothing refused is stored: the next start is a first run again
            assertEquals("", ToolKitLicenseDatabase.getKey().getKey());
        } finally {
            main.close();
        }
    }

    @Test
    void aboutShowsTheStoredLicence() throws Exception {
        CatApplicationLicense stored = ToolKitLicenseDatabase.getKey();
        stored.setKey("ABCD-1234");
        stored.setExpire(LocalDate.of(2020, 3, 31));
        ToolKitLicenseDatabase.setKey(stored);
        UdcStart.run();
        MainWindow main = UdcFx.openMainWindow();
        try {
            // as a start that passed the check hands it on: the licence as stored
            main.controller().setLicense(ToolKitLicenseDatabase.getKey());
            CompletableFuture<Void> about = main.fire(null, "About");
            Stage dialog = UdcFx.window("CAT UDC Compare", "aboutLabel");
            assertEquals(List.of("CAT UDC Compare", "2.0", "ABCD-1234", "03/31/2020"), call(() -> List.of(
                    ((Label) node(dialog, "aboutLabel")).getText(), ((Label) node(dialog, "versionLabel")).getText(),
                    ((Label) node(dialog, "keyLabel")).getText(), ((Label) node(dialog, "expireLabel")).getText())));
            await(click(dialog, "Close"));
            await(about);
        } finally {
            main.close();
        }
    }

    @Test
    void aStoredKeyPassesOnlyWithAnExpiryAfterToday() throws Exception {
        CatApplicationLicense stored = ToolKitLicenseDatabase.getKey();
        stored.setKey("ABCD-1234");
        for (LocalDate expire : new LocalDate[] {null, LocalDate.now().minusDays(1), LocalDate.now()}) {
            stored.setExpire(expire);
            ToolKitLicenseDatabase.setKey(stored);
            UdcStart start = UdcStart.run();
            assertFalse(start.firstRun());
            assertFalse(start.valid(), "cached expiry " + expire);
            // the refusal (no date) is what the start keeps
            assertNull(start.license().getExpire());
        }
        // the stand-in never answers with a date, so only a cached expiry after today is honoured
        stored.setExpire(LocalDate.now().plusDays(1));
        ToolKitLicenseDatabase.setKey(stored);
        UdcStart start = UdcStart.run();
        assertTrue(start.valid());
        assertEquals(LocalDate.now().plusDays(1), ToolKitLicenseDatabase.getKey().getExpire());
    }

    private static Stage validator() throws Exception {
        return UdcFx.window("CAT UDC Compare", "keyField");
    }
}
