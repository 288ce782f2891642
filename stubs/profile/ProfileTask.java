// Stand-in for a library's profile task, named by the compile-only PrintTask default kind; it does nothing.
package profile;

import android.content.Context;

public class ProfileTask implements Runnable {
    public ProfileTask(Context context, int kind) {}

    @Override
    public void run() {}
}
