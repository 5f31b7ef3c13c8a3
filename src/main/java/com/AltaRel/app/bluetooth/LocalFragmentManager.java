package com.AltaRel.app.bluetooth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.AltaRel.application.R;
import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.model.device.DeviceTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the app's screens by tag through the activity's fragment manager; each fragment is added
 * under its tag. The top-level screens share R.id.fragment_content, the effects live in
 * EffectFragment's R.id.effect_content, the setting list in SettingFragment's
 * R.id.setting_fragment_content and the setting pages in SettingListFragment's R.id.setting_content.
 * A screen that was shown once is kept and hidden while another one is up.
 */
public class LocalFragmentManager {
    public static final String TAG_CONTROL = "tag.control";
    public static final String TAG_EFFECT = "tag.effect";
    public static final String TAG_MUSIC = "tag.music";
    public static final String TAG_SETTING = "tag.setting";
    public static final String TAG_CAMERA = "tag.camera.pick.color";
    public static final String TAG_SETTING_LIST = "tag.setting.list";

    /**
     * Each map goes from tag to class for one group of screens. hideOthers walks a whole group, so
     * a tag added here is hidden along with the others in its group. All tags share one
     * FragmentManager and must differ across groups.
     */
    private static final Map<String, Class<? extends BaseControlFragment>> SCREENS =
            new HashMap<String, Class<? extends BaseControlFragment>>();
    private static final Map<String, Class<? extends BaseControlFragment>> EFFECTS =
            new HashMap<String, Class<? extends BaseControlFragment>>();
    private static final Map<String, Class<? extends BaseControlFragment>> SETTING_PAGES =
            new HashMap<String, Class<? extends BaseControlFragment>>();

    static {
        // This is only the default class; screenClass swaps in LampControlFragment for a desk
        // lamp.
        SCREENS.put(TAG_CONTROL, BulbControlFragment.class);
        SCREENS.put(TAG_EFFECT, EffectFragment.class);
        SCREENS.put(TAG_MUSIC, MusicFragment.class);
        SCREENS.put(TAG_SETTING, SettingFragment.class);
        SCREENS.put(TAG_CAMERA, CameraPickFragment.class);

        EFFECTS.put("tag.effect.flicker", FlickerFragment.class);
        EFFECTS.put("tag.effect.pulsation", PulsationFragment.class);
        EFFECTS.put("tag.effect.rainbow", RainbowFragment.class);
        EFFECTS.put("tag.effect.gradient", GradientFragment.class);
        EFFECTS.put("tag.effect.bougie", ColorBarFragment.class);

        // "tag.wake.up.view" has no page in this app.
        SETTING_PAGES.put("tag.setting.sleepmode", SleepModeFragment.class);
        SETTING_PAGES.put("tag.specification.view", SpecificationFragment.class);
        SETTING_PAGES.put("tag.saving.power.view", SavingPowerFragment.class);
        SETTING_PAGES.put("tag.testing.view", BluetoothDeviceFragment.class);
    }

    private final FragmentActivity activity;
    private final Device device;
    private final FragmentManager manager;
    /** The top-level screen on show. */
    private String currentTag;
    /** The setting page in setting_content, null while the list is shown. */
    private String settingPageTag;
    /**
     * True while this runs the pending transactions; a fragment that shows a child while being
     * added (EffectFragment, SettingFragment) only commits it, and the running loop carries it out.
     */
    private boolean executing = false;

    public LocalFragmentManager(FragmentActivity activity, Device device) {
        this.activity = activity;
        this.device = device;
        this.manager = activity.getSupportFragmentManager();
    }

    /**
     * Shows the top-level screen of the tag in fragment_content and hides the others.
     *
     * @param transit the FragmentTransaction transition of the change
     * @param addToBackStack whether the system back key undoes the change
     */
    public void showFragment(String tag, int transit, boolean addToBackStack) {
        // An unknown tag does nothing and leaves currentTag as it was.
        Class<? extends BaseControlFragment> cls = screenClass(tag);
        if (cls == null) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        Fragment target = findFragment(tag);
        if (target != null && target.getClass() != cls) {
            // The control page was made for another kind of device.
            ft.remove(target);
            target = null;
        }
        if (target == null) {
            target = newFragment(cls);
            ft.add(R.id.fragment_content, target, tag);
        } else {
            ft.show(target);
        }
        hideOthers(ft, SCREENS, tag);
        // This is set for the camera screen too, so rollBack then asks CameraPickFragment.
        currentTag = tag;
        // The host is named before the commit, which may run the transaction at once and attach
        // the screen.
        BaseControlFragment.setHostFragment(target);
        commit(ft, transit, addToBackStack, tag);
    }

    /**
     * Shows the effect of the tag in EffectFragment's effect_content and hides the other effects.
     */
    public void switchChildFragment(String tag, int transit, boolean addToBackStack) {
        Class<? extends BaseControlFragment> cls = EFFECTS.get(tag);
        if (cls == null) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        // A fragment already under the tag is shown even if it sits in another container.
        showOrAdd(ft, tag, cls, R.id.effect_content);
        hideOthers(ft, EFFECTS, tag);
        commit(ft, transit, addToBackStack, tag);
    }

    /**
     * Shows "tag.setting.list" in SettingFragment's setting_fragment_content, or a setting page in
     * SettingListFragment's setting_content with the other pages hidden. A tag without a page
     * does nothing.
     */
    public void showSettingFragment(String tag, int transit, boolean addToBackStack) {
        FragmentTransaction ft = manager.beginTransaction();
        if (TAG_SETTING_LIST.equals(tag)) {
            // The list is only shown; settingPageTag and any open page are left as they are.
            showOrAdd(ft, tag, SettingListFragment.class, R.id.setting_fragment_content);
        } else {
            Class<? extends BaseControlFragment> cls = SETTING_PAGES.get(tag);
            if (cls == null) {
                return;
            }
            showOrAdd(ft, tag, cls, R.id.setting_content);
            hideOthers(ft, SETTING_PAGES, tag);
            // rollBack and removeSettingFragment read this.
            settingPageTag = tag;
        }
        commit(ft, transit, addToBackStack, tag);
    }

    /**
     * Removes the setting page shown in setting_content, if there is one.
     */
    public void removeSettingFragment() {
        if (settingPageTag == null) {
            return;
        }
        Fragment page = findFragment(settingPageTag);
        // This is cleared even when the page is already gone, so rollBack stops handing back to
        // the setting list.
        settingPageTag = null;
        if (page != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(page);
            commit(ft, FragmentTransaction.TRANSIT_NONE, false, null);
        }
    }

    /**
     * Hides every setting page.
     */
    public void hideFloatingFragments() {
        FragmentTransaction ft = manager.beginTransaction();
        // settingPageTag is kept, so rollBack still hands back to the setting list afterwards.
        for (String tag : SETTING_PAGES.keySet()) {
            hide(ft, tag);
        }
        commit(ft, FragmentTransaction.TRANSIT_NONE, false, null);
    }

    public Fragment findFragment(String tag) {
        return manager.findFragmentByTag(tag);
    }

    /**
     * Raises the dim layer over the screens (while the device list is up).
     */
    public void showView() {
        activity.findViewById(R.id.dim_layer).setVisibility(View.VISIBLE);
    }

    public void hideView() {
        activity.findViewById(R.id.dim_layer).setVisibility(View.GONE);
    }

    /**
     * Replaces the control page when the connected device needs the other kind; the new page is
     * shown only if the old one was.
     */
    public void refreshControlPage() {
        Fragment control = findFragment(TAG_CONTROL);
        Class<? extends BaseControlFragment> cls = screenClass(TAG_CONTROL);
        // Without a control page there is nothing to swap; showFragment makes the right class
        // later.
        if (control == null || control.getClass() == cls) {
            return;
        }
        // This is read before the removal, since the fresh page takes over the old one's
        // visibility.
        boolean shown = !control.isHidden();
        Fragment fresh = newFragment(cls);
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(control);
        ft.add(R.id.fragment_content, fresh, TAG_CONTROL);
        if (shown) {
            BaseControlFragment.setHostFragment(fresh);
        } else {
            ft.hide(fresh);
        }
        commit(ft, FragmentTransaction.TRANSIT_NONE, false, null);
    }

    /**
     * Hands the back key to the screen on show: the setting list while a setting page is open,
     * else the top-level screen. Returns whether it was handled.
     */
    public boolean rollBack() {
        String tag = currentTag;
        if (TAG_SETTING.equals(tag) && settingPageTag != null) {
            // While a page is open, the list gets the back key instead of SettingFragment.
            tag = TAG_SETTING_LIST;
        }
        Fragment fragment = tag == null ? null : findFragment(tag);
        // A missing fragment, or one that is not a BaseControlFragment, counts as unhandled.
        return fragment instanceof BaseControlFragment
                && ((BaseControlFragment) fragment).onRollBack();
    }

    /**
     * The control page is LampControlFragment for a connected desk lamp, BulbControlFragment
     * otherwise.
     */
    private Class<? extends BaseControlFragment> screenClass(String tag) {
        if (TAG_CONTROL.equals(tag)) {
            BtDevice d = device.getConnectedDevice();
            // With no connected device (null), the bulb page is always used.
            if (d != null && "device.desk.lamp".equals(DeviceTypes.lookup(d.getName()))) {
                return LampControlFragment.class;
            }
        }
        return SCREENS.get(tag);
    }

    private Fragment newFragment(Class<? extends BaseControlFragment> cls) {
        // Fragment.instantiate needs a public no-argument constructor in each class.
        return Fragment.instantiate(activity, cls.getName());
    }

    private void showOrAdd(FragmentTransaction ft, String tag,
                           Class<? extends BaseControlFragment> cls, int containerId) {
        Fragment fragment = findFragment(tag);
        if (fragment == null) {
            ft.add(containerId, newFragment(cls), tag);
        } else {
            ft.show(fragment);
        }
    }

    /** Hides the screens of the map other than the tag's. */
    private void hideOthers(FragmentTransaction ft, Map<String, ?> screens, String tag) {
        for (String other : screens.keySet()) {
            if (!other.equals(tag)) {
                hide(ft, other);
            }
        }
    }

    private void hide(FragmentTransaction ft, String tag) {
        Fragment fragment = findFragment(tag);
        // Missing or already hidden fragments are left out of the transaction.
        if (fragment != null && !fragment.isHidden()) {
            ft.hide(fragment);
        }
    }

    private void commit(FragmentTransaction ft, int transit, boolean addToBackStack, String tag) {
        // commit() throws once the activity has saved its state, so these calls belong to the time
        // it is running.
        ft.setTransition(transit);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        // The next call may look the fragment up by its tag, so it is added right away.
        if (!executing) {
            // The flag is set around the run. A commit made by a fragment being added returns here
            // without running the queue again, and finally clears the flag even if a transaction
            // throws.
            executing = true;
            try {
                manager.executePendingTransactions();
            } finally {
                executing = false;
            }
        }
    }
}
