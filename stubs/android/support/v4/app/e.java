// Stand-in for the shrunk name "e" of com.google.android:support-v4's Fragment: maps the shrunk
// callback and accessor names the app uses onto the real android.support.v4.app.Fragment (r7).
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class e extends Fragment {

    // Each real callback calls through to Fragment first (the library checks that it did), then
    // to the shrunk name the subclasses override.

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        p();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        a(hidden);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        h(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        a_();
    }

    @Override
    public void onResume() {
        super.onResume();
        q();
    }

    @Override
    public void onPause() {
        super.onPause();
        r();
    }

    @Override
    public void onStop() {
        super.onStop();
        d_();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        c_();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        l();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        s();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        u();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b_();
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onHiddenChanged */
    public void a(boolean hidden) {
    }

    /** onActivityCreated */
    public void h(Bundle savedInstanceState) {
    }

    /** onStart */
    public void a_() {
    }

    /** onResume */
    public void q() {
    }

    /** onPause */
    public void r() {
    }

    /** onStop */
    public void d_() {
    }

    /** onDestroyView */
    public void s() {
    }

    /** onDestroy */
    public void u() {
    }

    /** onDetach */
    public void b_() {
    }

    /** onLowMemory */
    public void c_() {
    }

    /** onDestroyOptionsMenu */
    public void l() {
    }

    /** onAttach */
    public void p() {
    }

    /** getActivity */
    public final FragmentActivity h() {
        return getActivity();
    }

    /** getResources */
    public final Resources i() {
        return getResources();
    }

    /** isHidden */
    public final boolean m() {
        return isHidden();
    }

    /** getLoaderManager */
    public s n() {
        return new s(getLoaderManager());
    }
}
