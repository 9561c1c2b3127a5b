package a.a.a.b;

import android.content.Context;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Builds the SDK's requests on one shared client: a GET without params, a form POST with them.
 */
public class HttpRequests {
    private static final OkHttpClient client = new OkHttpClient();

    public static Call newCall(Context context, String url, Map<String, String> params) {
        Request.Builder request = new Request.Builder().url(url);
        if (params != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            request.post(form.build());
        }
        return client.newCall(request.build());
    }
}
