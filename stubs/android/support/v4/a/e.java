// Stand-in for the shrunk name "e" of com.google.android:support-v4's Loader: the real
// android.support.v4.content.Loader (r7) under that name.
package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.Loader;

public class e<D> extends Loader<D> {
    public e(Context context) {
        super(context);
    }
}
