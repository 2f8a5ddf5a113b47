// Stand-in for the Flutter engine (no Dart runs here): it keeps the channels opened on it by
// name and records each call made toward Dart.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlutterEngine {
    public final Map<String, MethodChannel> channels = new HashMap<>();
    /** "channel method arguments" of each call toward Dart, in order. */
    public final List<String> callsToDart = new ArrayList<>();
}
