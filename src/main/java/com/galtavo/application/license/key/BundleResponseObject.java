package com.galtavo.application.license.key;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence service's answer to a bundle request: one {@link License} per application.
 */
public class BundleResponseObject {

    /**
     * Initialized empty, so getLicenses returns an empty list rather than null when nothing fills
     * it.
     */
    private List<License> licenses = new ArrayList<>();

    public List<License> getLicenses() {
        return licenses;
    }
}
