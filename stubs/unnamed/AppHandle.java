// Stand-in for a Firebase app: one per name, made on first use.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class AppHandle {
    private static final Map<String, AppHandle> APPS = new HashMap<>();

    public final String name;

    private AppHandle(String name) {
        this.name = name;
    }

    public static AppHandle getDefault() {
        return byName("[DEFAULT]");
    }

    public static synchronized AppHandle byName(String name) {
        // An unknown name makes a new app here; FirebaseApp.getInstance throws
        // IllegalStateException instead.
        return APPS.computeIfAbsent(name, AppHandle::new);
    }
}
