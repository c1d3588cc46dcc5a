package stubs.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the vendor's licence web service (LicenseKeyRestService), which cannot be had here.
 * A small HTTP server on this machine (loopback only) that answers the licence client's requests
 * and ALWAYS REFUSES: it never returns a key date, so no licence passes the check through it.
 *
 * <ul>
 * <li>GET {base}licenseKey/{app} (header app-key): HTTP 403, {"message":"..."} without keyDate.</li>
 * <li>GET {base}validateBundle/{app} (header app-key): HTTP 403,
 * {"licenses":[{"application":"{app}","message":"..."}]} without expire.</li>
 * <li>anything else: HTTP 404, {"message":"..."}.</li>
 * </ul>
 *
 * Start: {@code java -cp <classes>:<libraries> stubs.license.LicenseServerStandIn [port] [basePath]}
 * (defaults 8765 and /LicenseKeyRestService-2.0/api/), then point the program at it with
 * {@code -u http://localhost:8765/LicenseKeyRestService-2.0/api/}.
 */
public final class LicenseServerStandIn {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_BASE_PATH = "/LicenseKeyRestService-2.0/api/";

    private final HttpServer server;
    private final String basePath;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Starts the stand-in on the loopback address; port 0 takes a free port.
     */
    public LicenseServerStandIn(int port, String basePath) throws IOException {
        this.basePath = basePath.endsWith("/") ? basePath : basePath + "/";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The URL to hand to the program with -u; it ends with "/" as the licence client expects.
     */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + basePath;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String appKey = exchange.getRequestHeaders().getFirst("app-key");
        String rest = path.startsWith(basePath) ? path.substring(basePath.length()) : null;
        System.out.println("licence stand-in: " + exchange.getRequestMethod() + " " + path
                + " app-key=" + (appKey == null || appKey.isBlank() ? "(none)" : "(given)"));

        int status;
        Object body;
        if (rest != null && "GET".equals(exchange.getRequestMethod()) && rest.startsWith("licenseKey/")) {
            status = 403;
            body = Map.of("message", refusal(rest.substring("licenseKey/".length()), appKey));
        } else if (rest != null && "GET".equals(exchange.getRequestMethod()) && rest.startsWith("validateBundle/")) {
            String app = rest.substring("validateBundle/".length());
            Map<String, Object> license = new LinkedHashMap<>();
            license.put("application", app);
            license.put("message", refusal(app, appKey));
            status = 403;
            body = Map.of("licenses", List.of(license));
        } else {
            status = 404;
            body = Map.of("message", "Unknown licence service request: " + path);
        }

        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String refusal(String app, String appKey) {
        if (appKey == null || appKey.isBlank()) {
            return "No license key was sent for " + app + ". The license was not granted.";
        }
        return "The license key for " + app + " was refused by the license server.";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String basePath = args.length > 1 ? args[1] : DEFAULT_BASE_PATH;
        LicenseServerStandIn standIn = new LicenseServerStandIn(port, basePath);
        System.out.println("Licence stand-in (always refuses) listening on " + standIn.getBaseUrl());
    }
}
