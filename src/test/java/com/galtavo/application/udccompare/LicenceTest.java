/*
 * Uses a fresh Derby store and a local licence server whose URL goes in once, through
 * processArguments, for the whole class. One test stores a key with an expiry, runs UdcStart,
 * hands the stored licence to the main window's controller and reads the four labels of the About
 * dialog. The other test stores the same key with three different expiries and checks that
 * UdcStart accepts none of them. Both tests write through ToolKitLicenseDatabase, so the second
 * test's stored key persists across its loop passes.
 */
package com.galtavo.application.udccompare;

import static com.galtavo.application.udccompare.UdcFx.await;
import static com.galtavo.application.udccompare.UdcFx.call;
import static com.galtavo.application.udccompare.UdcFx.click;
import static com.galtavo.application.udccompare.UdcFx.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.toolkit.ToolKitMain;
import com.galtavo.application.toolkit.database.license.ToolKitLicenseDatabase;
import com.galtavo.application.udccompare.UdcFx.MainWindow;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.license.LicenseServerStandIn;

/** Behind the start (see FirstStartTest): Help > About, and the rule the start applies to a stored key. */
class LicenceTest {

    /**
     * Shared by both tests and stopped once in stopHosts.
     */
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

    @Test
    void aboutShowsTheStoredLicence() throws Exception {
        // getKey returns the stored licence, which is edited and written back with setKey.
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
            // Expected labels: title, version, key, and the expiry written as month/day/year.
            assertEquals(List.of("CAT UDC Compare", "2.0", "ABCD-1234", "03/31/2020"), call(() -> List.of(
                    ((Label) node(dialog, "aboutLabel")).getText(), ((Label) node(dialog, "versionLabel")).getText(),
                    ((Label) node(dialog, "keyLabel")).getText(), ((Label) node(dialog, "expireLabel")).getText())));
            // The dialog holds the About action open, so Close is clicked before that action's
            // future is awaited.
            await(click(dialog, "Close"));
            await(about);
        } finally {
            main.close();
        }
    }

    @Test
    void aStoredKeyWithoutAnExpiryAfterTodayIsRefused() throws Exception {
        CatApplicationLicense stored = ToolKitLicenseDatabase.getKey();
        stored.setKey("ABCD-1234");
        // There are three cases: no expiry, yesterday, and today. Today itself does not count as
        // after today.
        for (LocalDate expire : new LocalDate[] {null, LocalDate.now().minusDays(1), LocalDate.now()}) {
            stored.setExpire(expire);
            ToolKitLicenseDatabase.setKey(stored);
            UdcStart start = UdcStart.run();
            // A key is stored, so this is not a first run.
            assertFalse(start.firstRun());
            assertFalse(start.valid(), "cached expiry " + expire);
            // the refusal (no date) is what the start keeps
            assertNull(start.license().getExpire());
        }
    }
}
