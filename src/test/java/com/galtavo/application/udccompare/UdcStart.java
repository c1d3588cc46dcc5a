package com.galtavo.application.udccompare;

import com.galtavo.application.license.CatApplicationLicense;
import com.galtavo.application.toolkit.ui.WindowDimension;

/**
 * A start of UDC Compare up to the stage: the steps of its init() (without the logging set-up, which
 * writes logging.properties into the working directory) and what they hand to start().
 */
final class UdcStart extends UdcCompareApplication {

    static UdcStart run() throws Exception {
        UdcStart start = new UdcStart();
        // The definition comes before the databases, in init's order.
        start.applicationDefinition();
        start.initializeApplicationDatabases();
        // The licence is validated only when properInitilization is set by the earlier steps.
        if (start.properInitilization) {
            start.validateLicense();
        }
        return start;
    }

    CatApplicationLicense license() {
        return license;
    }

    boolean firstRun() {
        return licenseFirstRun;
    }

    boolean valid() {
        return validLicense;
    }

    /**
     * This is null when the settings database holds no stored geometry.
     */
    WindowDimension dimension() {
        return dimension;
    }
}
