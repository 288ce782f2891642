// Stand-in for the Flutter engine's host activity, which can't be had here. It keeps what the app
// registers by channel name, so that the Dart side's part (the start example, the tests) reaches it.
package app.activity;

import channel.ReplyListener;
import channel.StreamHandler;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    public final Map<String, ReplyListener> methodHandlers = new HashMap<>();
    public final Map<String, StreamHandler> streamHandlers = new HashMap<>();
}
