/*
 * Stand-in for the SDK's shaded HTTP client: the callback of a call. A thin replacement that
 * OkHttp 3.14.9 drives through k.
 */
package a.a.a.a;

import java.io.IOException;

public interface l {
    void a(k call, IOException e);

    void a(k call, j0 response);
}
