/*
 * Sends authenticated GET requests over one shared OkHttpClient, merging a given cookie and a
 * saved set into a single Cookie header.
 */
package caldanor.storysaver.session.network;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs url as the app, sending cookie and the saved cookies ("name=value" each), and returns
     * the body.
     */
    public static String get(String cookie, String url, HashSet<String> cookies) throws IOException {
        // The LinkedHashSet puts cookie first and drops a saved entry equal to it. For example
        // "a=1" with {"a=1", "b=2"} sends "a=1; b=2", the saved ones in the set's iteration order.
        Set<String> sent = new LinkedHashSet<String>();
        // An empty cookie is left out; cookie must not be null, since isEmpty is called on it.
        if (!cookie.isEmpty()) {
            sent.add(cookie);
        }
        sent.addAll(cookies);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", ApiConstants.USER_AGENT)
                .header("Cookie", TextUtils.join("; ", sent))
                .build();
        // The body is read in full before the response is closed, and it is returned the same way
        // whatever the status code.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
