package com.AltaRel.config;

/**
 * App-wide switches read by the control and setting screens.
 */
public class AppConfig {
    /**
     * True while the device test screen keeps the screen on; the music screen then keeps playing
     * when it stops.
     */
    public static boolean ScreenState = false;

    /**
     * The control page shows the cool/warm bar instead of the color controls.
     */
    public static boolean coolWarmMode = false;

    /**
     * The flicker effect is shown as the fantasy effect of the smart box devices.
     */
    public static boolean smartBoxEnabled = false;

    /**
     * The setting list offers saving power; this app has no wake up screen, so this is the entry
     * shown.
     */
    public static boolean savingPowerSupported = true;
}
