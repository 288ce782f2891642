// Stand-in for the Flutter engine's method-call handler.
package channel;

import reply.MethodResult;

public interface ReplyListener {
    void handleCall(MethodCall call, MethodResult result);
}
