package app;

import android.app.Activity;

/**
 * Stand-in for the GDT ad SDK's app-install activity (the SDK is not served): an empty activity,
 * so the lifecycle handler can tell it apart from the app's own screens.
 */
public class GdtInstallActivity extends Activity {
}
