// Stand-in for a Flutter method channel. The Dart side calls handler; invokeMethod is a call
// toward Dart, which the engine records and logs (no Dart answers it).
package unnamed;

import android.util.Log;

public final class MethodChannel {
    public final FlutterEngine engine;
    public final String name;
    public CallHandler handler;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(CallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments, ChannelResult result) {
        String call = name + " " + method + " " + arguments;
        // result is never called here; Flutter calls it once Dart replies.
        engine.callsToDart.add(call);
        Log.i("FlutterEngine", "toward Dart: " + call);
    }
}
