/*
 * One class with two roles, and each role expects a different owner. As a reply listener, its
 * owner is another KeyEventHandler whose own owner is a KeyEventCallback. As a method-call
 * listener, its owner is the MainActivity. Each method casts owner to fit its role, so an owner of
 * the wrong kind throws ClassCastException.
 */
package app.printing;

import channel.KeyEventListener;
import channel.MethodCall;
import channel.ReplyListener;
import reply.MethodResult;
import ui.KeyEventCallback;

import android.util.Log;

import com.taltavik.park_access_tickets.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Forwards key event replies to a callback and method calls to the activity. */
public final class KeyEventHandler implements KeyEventListener, ReplyListener {
    public final Object owner;

    public KeyEventHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void handleResult(Object reply) {
        // A null reply, or JSON without a readable boolean "handled", counts as not handled, and
        // the callback is still called.
        boolean isHandled = false;
        if (reply != null) {
            try {
                isHandled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) ((KeyEventHandler) owner).owner).onKeyEventHandled(isHandled);
    }

    @Override
    public void handleCall(MethodCall call, MethodResult result) {
        ((MainActivity) owner).handleCall(call, result);
    }
}
