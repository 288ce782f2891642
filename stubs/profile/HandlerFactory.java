// Stand-in for a library's handler helper, named by the compile-only PrintTask default kind.
package profile;

import android.os.Handler;
import android.os.Looper;

public final class HandlerFactory {
    private HandlerFactory() {}

    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
