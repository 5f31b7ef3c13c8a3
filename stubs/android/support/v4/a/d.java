// Stand-in for the shrunk name "d" of com.google.android:support-v4's CursorLoader: a Loader ("e")
// that hands its work to a real android.support.v4.content.CursorLoader (r7) and passes on its
// cursors.
package android.support.v4.a;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public class d extends e<Cursor> {
    private final CursorLoader loader;

    public d(Context context, Uri uri, String[] projection, String selection,
             String[] selectionArgs, String sortOrder) {
        super(context);
        loader = new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> from, Cursor data) {
                deliverResult(data);
            }
        });
    }

    @Override
    protected void onStartLoading() {
        loader.startLoading();
    }

    @Override
    protected void onForceLoad() {
        loader.forceLoad();
    }

    @Override
    protected void onStopLoading() {
        loader.stopLoading();
    }

    @Override
    protected void onAbandon() {
        loader.abandon();
    }

    @Override
    protected void onReset() {
        loader.reset();
    }
}
