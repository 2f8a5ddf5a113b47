// Stand-in for Firebase Cloud Messaging's RemoteMessage: the delivered extras and, once read,
// its data.
package unnamed;

import android.os.Bundle;

import java.util.Map;

public final class c31 {
    public final Bundle a;
    public Map<String, String> b;

    public c31(Bundle a) {
        this.a = a;
    }
}
