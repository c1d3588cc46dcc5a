/*
 * Queries a bundle key service through CatBundleKeyClient for the licenses under a license's send
 * code, then walks each returned entry. Entries without an expiry date add their server message to
 * a newline-joined text that getMessage exposes. A missing response is raised as an exception
 * rather than reported through that text.
 */
package com.galtavo.application.license;

import com.galtavo.application.license.key.BundleResponseObject;
import com.galtavo.application.license.key.License;
import com.galtavo.application.license.service.consumer.CatBundleKeyClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class CatApplicationBundleProcessor {
    private CatApplicationLicense license;



    /**
     * Grows across validate calls on the same instance, because it is only appended to and never
     * reset; e.g. two dateless entries with messages A and B give "A\nB".
     */
    private String message = "";

    public CatApplicationBundleProcessor(CatApplicationLicense license) {
       this.license = license;
    }

    public  List<CatApplicationLicense>  validate(String url) throws Exception {
        ArrayList<CatApplicationLicense> licenses = new ArrayList<CatApplicationLicense>();
        CatBundleKeyClient client = new CatBundleKeyClient(url, license.getApplicationCode());

        String sendCode = license.getSendCode();

        BundleResponseObject response = client.getLicense(sendCode);
        if(response != null) {
            for(License application : response.getLicenses()) {
                CatApplicationLicense app = new CatApplicationLicense();
                if(application.getApplication() != null) app.setApplicationCode(application.getApplication());
                if(application.getExpire() != null) {
                    LocalDate expireDate = LocalDate.of(application.getExpire().getYear(),
                            application.getExpire().getMonth(), application.getExpire().getDay());
                    app.setExpire(expireDate);
                } else {
                    // The separator goes in only before the second and later messages, so the text
                    // never starts with a newline.
                    if(!message.isEmpty()) message += "\n";
                    message += application.getMessage();
                }
            }

            return licenses;
        }
        else {
            throw(new Exception("A fatal error occurred getting the license key from " + url));
        }

    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
