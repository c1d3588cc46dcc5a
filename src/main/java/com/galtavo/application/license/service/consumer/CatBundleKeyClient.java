/*
 * Wraps a JAX-RS client aimed at one validateBundle resource, which is fixed when the object is
 * built. It fetches a bundle response by sending the key in an app-key header and parsing the JSON
 * body with Gson. Each constructor sets BASE_URI before building the target, because getTarget
 * reads it.
 */
package com.galtavo.application.license.service.consumer;

import com.galtavo.application.license.key.BundleResponseObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.MessageFormat;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class CatBundleKeyClient {

    private WebTarget webTarget;
    private final String BASE_URI;

    public CatBundleKeyClient(String application) {
        BASE_URI = "http://license.vendor.example/LicenseKeyRestService-2.0/api/";
        webTarget = getTarget(application, ClientBuilder.newClient());
    }

    public CatBundleKeyClient(String baseUri, String application) {
        // Fall back to the default if no valid base URI was supplied
        if (baseUri == null || baseUri.trim().isEmpty()) {
            BASE_URI = "http://license.vendor.example/LicenseKeyRestService-2.0/api/";
        } else {
            BASE_URI = baseUri;
        }
        webTarget = getTarget(application, ClientBuilder.newClient());
    }

    private WebTarget getTarget(String application, Client client) {
        String resourcePath = MessageFormat.format("validateBundle/{0}", application);
        return client.target(BASE_URI + resourcePath);
    }

    public BundleResponseObject getLicense(String appKey) throws Exception {
        BundleResponseObject key = null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();

        Response response =  webTarget.request().header("app-key", appKey).get();
        // The body is read whatever the HTTP status, so an error body is handed to Gson as well.
        String data =  response.readEntity(String.class);
        key = gson.fromJson(data, BundleResponseObject.class);
        return key;
    }
}
