package com.galtavo.application.license.service.consumer;

import com.galtavo.application.license.key.KeyResponseObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests the license key with {@link HttpURLConnection} and reads the JSON
 * response with a Jackson {@code ObjectMapper}.
 */
public class CatLicenseKeyClient {
    private static final Logger LOGGER = Logger.getLogger(CatLicenseKeyClient.class.getName());

    private static final String DEFAULT_BASE_URI =
        "http://license.vendor.example/LicenseKeyRestService-2.0/api/";

    /** Full resolved URL for the GET request including the app-code path segment. */
    private final String requestUrl;

    public CatLicenseKeyClient(String application) {
        this.requestUrl = DEFAULT_BASE_URI + "licenseKey/" + application;
    }

    /**
     * Same base rule as the bundle client: a non-blank baseUri is concatenated verbatim, so it
     * must end with a slash.
     */
    public CatLicenseKeyClient(String baseUri, String application) {
        String base = (baseUri == null || baseUri.isBlank()) ? DEFAULT_BASE_URI : baseUri;
        this.requestUrl = base + "licenseKey/" + application;
    }

    /**
     * Never throws. Connection, timeout and parse failures are logged and return null, which the
     * license processor treats as no response.
     */
    public KeyResponseObject getLicense(String appKey) {
        KeyResponseObject key = null;
        try {
            LOGGER.info("License request: GET " + requestUrl);

            HttpURLConnection conn = (HttpURLConnection) URI.create(requestUrl).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("app-key", appKey);
            // Redirects are not followed; a 3xx without a JSON body is skipped below.
            conn.setInstanceFollowRedirects(false);
            // 10-second limits on connecting and on each read. This keeps a dead server from
            // hanging the caller, which is the FX thread when called from the validator dialog.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            int status = conn.getResponseCode();
            LOGGER.info("License server response: HTTP " + status);

            // Read the body on a 200, or on any other status when the Content-Type is application/json.
            String contentType = conn.getContentType();
            // Uses contains rather than equals, so a type carrying a charset parameter still
            // counts as JSON.
            boolean hasJson = contentType != null && contentType.contains("application/json");

            // A non-200 status without a JSON content type leaves key null.
            if (status != HttpURLConnection.HTTP_OK && !hasJson) {
                LOGGER.log(Level.WARNING, "License server returned non-OK status {0} for {1}",
                        new Object[]{status, requestUrl});
                // Log response headers at WARNING so the root cause is visible in the log
                LOGGER.warning("Response headers: " + conn.getHeaderFields());
            } else {
                if (status != HttpURLConnection.HTTP_OK) {
                    LOGGER.info("License server returned HTTP " + status + " with JSON body - reading response");
                }
                // getInputStream() throws for 4xx/5xx, so those bodies are read from getErrorStream()
                InputStream raw = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : null;
                if (raw == null) {
                    raw = conn.getErrorStream();
                }
                if (raw != null) {
                    try (InputStream is = raw) {
                        ObjectMapper mapper = new ObjectMapper();
                        key = mapper.readValue(is, KeyResponseObject.class);
                    }
                }
            }

            conn.disconnect();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "License HTTP request failed for " + requestUrl, e);
        }
        return key;
    }
}
