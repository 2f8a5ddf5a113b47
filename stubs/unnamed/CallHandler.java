// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package unnamed;

import org.json.JSONException;

public interface CallHandler {
    /**
     * Declares JSONException, unlike Flutter's onMethodCall, which declares no checked exception.
     */
    void onMethodCall(ChannelCall call, ChannelResult result) throws JSONException;
}
