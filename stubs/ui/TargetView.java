// Stand-in for the Flutter engine's view, named by CompatHelper only.
package ui;

import android.content.Context;
import android.view.View;

public class TargetView extends View {
    public TargetView(Context context) {
        super(context);
    }
}
