/*
 * Checks one license key against a license key server through CatLicenseKeyClient and turns the
 * server's answer into an expiry date. validate returns the date and keeps either the server's
 * text or a fixed failure text for getMessage, so callers read the message after validate. A null
 * date means the key was not confirmed: there was no response, or the date was blank or could not
 * be parsed.
 */
package com.galtavo.application.license;

import com.galtavo.application.license.key.KeyResponseObject;
import com.galtavo.application.license.service.consumer.CatLicenseKeyClient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatApplicationLicenseProcessor {

    private static final Logger LOGGER = Logger.getLogger(CatApplicationLicenseProcessor.class.getName());

    private CatApplicationLicense license;



    private String message = "";

    public CatApplicationLicenseProcessor(CatApplicationLicense license) {
       this.license = license;
    }

    public LocalDate validate(String url) {
        LocalDate expireDate = null;
        String appCode = license.getApplicationCode();
        LOGGER.info("Validating license for app [" + appCode + "] url=[" + url + "]");
        CatLicenseKeyClient client = new CatLicenseKeyClient(url, appCode);

        String sendCode = license.getSendCode();
        KeyResponseObject response = client.getLicense(sendCode);
        if(response != null) {
            String keyDate = response.getKeyDate();
            LOGGER.info("License server message: [" + response.getMessage() + "] keyDate=[" + keyDate + "]");
            // A blank or absent keyDate skips parsing, so the method returns null yet still keeps
            // the server's message.
            if(keyDate != null && !keyDate.isBlank()) {
                try {
                    // Only the yyyy-MM-dd form parses, e.g. "2030-06-15" gives 15 June 2030; any
                    // other form is logged and leaves expireDate null.
                    expireDate = LocalDate.parse(keyDate, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Could not parse license key date [" + keyDate + "]", ex);
                }
            }
            message = response.getMessage();
        } else {
            LOGGER.log(Level.SEVERE, "License server returned null \u2014 no response received (url={0}, appCode={1})",
                new Object[]{url, appCode});
            message = "A fatal error occurred.";
        }
        LOGGER.info("validate() returning expireDate=" + expireDate);
        return expireDate;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
