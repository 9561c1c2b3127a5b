/*
 * Stand-in for the SDK's shaded HTTP client: a response, handed on to an OkHttp 3.14.9 response.
 * n() is success, o() the status message, i() the body (null when there is none).
 */
package a.a.a.a;

import okhttp3.Response;

public class j0 {
    private final Response response;

    j0(Response response) {
        this.response = response;
    }

    public boolean n() {
        return response.isSuccessful();
    }

    public String o() {
        return response.message();
    }

    public k0 i() {
        return response.body() != null ? new k0(response.body()) : null;
    }

    public void close() {
        response.close();
    }
}
