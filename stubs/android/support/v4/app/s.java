// Stand-in for the shrunk name "s" of com.google.android:support-v4's LoaderManager: wraps the real
// android.support.v4.app.LoaderManager (r7), with "s.a" for its LoaderCallbacks.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

public class s {
    /** LoaderCallbacks */
    public interface a<D> {
        /** onCreateLoader */
        android.support.v4.a.e<D> a(int id, Bundle args);

        /** onLoadFinished */
        void a(android.support.v4.a.e<D> loader, D data);

        /** onLoaderReset */
        void a(android.support.v4.a.e<D> loader);
    }

    private final LoaderManager manager;

    public s(LoaderManager manager) {
        this.manager = manager;
    }

    /** initLoader */
    public <D> android.support.v4.a.e<D> a(int id, Bundle args, final a<D> callbacks) {
        return (android.support.v4.a.e<D>) manager.initLoader(id, args, new LoaderManager.LoaderCallbacks<D>() {
            @Override
            public Loader<D> onCreateLoader(int id, Bundle args) {
                return callbacks.a(id, args);
            }

            @Override
            public void onLoadFinished(Loader<D> loader, D data) {
                callbacks.a((android.support.v4.a.e<D>) loader, data);
            }

            @Override
            public void onLoaderReset(Loader<D> loader) {
                callbacks.a((android.support.v4.a.e<D>) loader);
            }
        });
    }
}
