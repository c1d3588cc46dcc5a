package com.brivoza.base.logging;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * This class contains the resources for JDbg.
 *
 */
public class LogResource extends ListResourceBundle implements Serializable {

    /**
     * Key/value pairs for the bundle; LogMessage looks up error ids here, and the "MAJ_" prefixed
     * keys hold corrective actions.
     */
    private static Object[][] sContents = {
        // LOCALIZE THIS
        {"JH_LOGINTITLE", "PeopleSoft"},
        {"JDEJAS0001", "OWVirtual Run Method()"},
        {"JH_INFO", "Information"},
    };

    /**
     * This method returns the contents of the resource bundle.
     * @return object for the given key
     */
    public Object[][] getContents() {
        return sContents;
    }
}
