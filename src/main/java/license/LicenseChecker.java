/*
 * Talks to the licence server over HTTP. Its address is the system property
 * floatingclock.licenseServer, by default this machine. Every call fails with an IOException when
 * the server refuses.
 */
package license;

import app.pelletor.RemoteLicenseState;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class LicenseChecker {
    public static final String SERVER_PROPERTY = "floatingclock.licenseServer";
    public static final String DEFAULT_SERVER = "http://localhost:8765";

    private LicenseChecker() {
    }

    /** Registers this install with the server. */
    public static void storeLicense(String key, long installTime) throws IOException {
        // The server's reply body is ignored, and registration always sends test=false.
        request("/register", key, installTime, false);
    }

    /** Returns the server's trial and unlock state for this install. */
    public static RemoteLicenseState fetchRemoteState(String key, long installTime, boolean isTest) throws IOException {
        try {
            // The reply must be a JSON object with trialStart, unlocked and trialDays. Bad JSON or
            // a missing field becomes an IOException, so callers handle only one exception type.
            JSONObject json = new JSONObject(request("/state", key, installTime, isTest));
            return new RemoteLicenseState(json.getLong("trialStart"), json.getBoolean("unlocked"), json.getInt("trialDays"));
        } catch (org.json.JSONException e) {
            throw new IOException("Bad licence state", e);
        }
    }

    private static String request(String path, String key, long installTime, boolean isTest) throws IOException {
        // String.valueOf turns a null key into the text "null" instead of throwing. For example,
        // key abc and install time 123 give ?key=abc&installTime=123&test=false.
        String query = "?key=" + URLEncoder.encode(String.valueOf(key), "UTF-8")
                + "&installTime=" + installTime + "&test=" + isTest;
        URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each timeout is ten seconds, so a server that never answers ends in an IOException
        // rather than blocking the calling thread.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, is a refusal.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Licence server refused: " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1, collecting the whole body before decoding it as
                // UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // In finally, so the connection is released on a refusal or a read failure too.
            connection.disconnect();
        }
    }
}
