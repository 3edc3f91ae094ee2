// Stand-in for DCloud's HTML5+ engine (not DCloud's code): the engine's resource ids.
package io.dcloud;

public class RInformation {
    public static int DRAWABLE_SPLASH = R.drawable.dcloud_splash;
}
