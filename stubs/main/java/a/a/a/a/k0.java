/*
 * Stand-in for the SDK's shaded HTTP client: a response body, handed on to an OkHttp 3.14.9 body.
 * l() reads it as text; a failed read throws an unchecked exception.
 */
package a.a.a.a;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.ResponseBody;

public class k0 {
    private final ResponseBody body;

    k0(ResponseBody body) {
        this.body = body;
    }

    public String l() {
        try {
            return body.string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
