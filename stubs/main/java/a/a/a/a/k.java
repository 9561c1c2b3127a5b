/*
 * Stand-in for the SDK's shaded HTTP client: a call, handed on to an OkHttp 3.14.9 call.
 * a(l) enqueues it and reports to the callback on OkHttp's thread.
 */
package a.a.a.a;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class k {
    private final Call call;

    public k(Call call) {
        this.call = call;
    }

    public void a(final l callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.a(k.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                callback.a(k.this, new j0(response));
            }
        });
    }
}
