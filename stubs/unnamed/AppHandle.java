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
        AppHandle app = APPS.get(name);
        if (app == null) {
            app = new AppHandle(name);
            APPS.put(name, app);
        }
        return app;
    }
}
