/*
 * Posts JSON requests to a server API and unpacks the JSON replies. Each public call builds a
 * parameter map and passes it to request, which adds the device id, POSTs the body to the base URL
 * plus the method name and parses the reply as a JSON object. The caller then reads its fields
 * from that object. The only instance state is the base URL and device id, both final, and each
 * request opens its own connection.
 */
package media.topaz.core.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import media.topaz.core.data.GetMediaFileUrlsResponse;

public class ServerApiThreadSafe {

    private final String baseUrl;
    private final String deviceId;
    private final String TAG = "ServerApiThreadSafe";

    public ServerApiThreadSafe(String baseUrl, String deviceId) {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
    }

    /**
     * Uses API "get media file urls". Throws exception on a non-200 HTTP response
     */
    public GetMediaFileUrlsResponse getMediaFileUrls(String fileId) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("fileId", fileId);
        JsonObject root = request("get-media-file-urls", params);
        Log.d(TAG, "getMediaFileUrls, root = " + root.toString());
        GetMediaFileUrlsResponse response = new GetMediaFileUrlsResponse();
        // url is required: if the reply lacks it, root.get returns null and the call fails.
        // audioUrl is optional and is left null when absent.
        response.url = root.get("url").getAsString();
        response.audioUrl = root.has("audioUrl") ? root.get("audioUrl").getAsString() : null;
        return response;
    }

    /**
     * Uses API's "get-player". Returns null on an IOException
     */
    public String getPlayerHtml() {
        JsonObject root;
        try {
            // Unlike getMediaFileUrls, an IOException here is swallowed and turned into null,
            // which StartupCodeLoader treats as no fresh player code.
            root = request("get-player");
        } catch (IOException e) {
            return null;
        }
        return root.get("html").getAsString();
    }

    private JsonObject request(String method) throws IOException {
        return request(method, null);
    }

    private JsonObject request(String method, Map<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(this.baseUrl + "/" + method).openConnection();

        JsonObject toSend;
        Gson gson = new Gson();
        if (params != null) {
            // The params map becomes the JSON body and deviceId is then added on top, so a param
            // named deviceId would be replaced. For example, fileId abc gives
            // {"fileId":"abc","deviceId":...} posted to baseUrl/get-media-file-urls.
            toSend = gson.toJsonTree(params).getAsJsonObject();
        } else
            toSend = new JsonObject();
        toSend.addProperty("deviceId", this.deviceId);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, "UTF-8"));
        writer.write(gson.toJson(toSend));
        writer.flush();
        writer.close();
        os.close();

        connection.connect();
        try {
            // Any status other than 200 stops before the body is read, and the finally block
            // disconnects in both cases.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ServerErrorException();

            InputStream in = (InputStream) connection.getContent();
            JsonParser parser = new JsonParser();

            return parser.parse(new InputStreamReader(in)).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }


}
