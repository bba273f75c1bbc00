/*
 * Resolves the launcher activity from the package manager's launch intent rather than naming a
 * class, builds it with that intent, and prints its status text, switch state and profile rows. It
 * makes no assertions, so it fails only if a step throws.
 */
package cn.melvono.shadowsocks;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher does and prints what the main screen
 * shows. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // One looper round lets posted work run before the screen is read.
        Host.waitFor(() -> true);
        RecyclerView list = screen.findViewById(R.id.list);
        System.out.println("screen:   " + launcher.getSimpleName());
        System.out.println("status:   " + ((TextView) screen.findViewById(R.id.connect_status)).getText());
        System.out.println("switch:   " + (((SwitchCompat) screen.findViewById(R.id.connect_switch)).isChecked() ? "on" : "off"));
        System.out.println("profiles: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is laid out through Host.row so that its name view exists.
            System.out.println("  " + ((TextView) Host.row(list, i).findViewById(R.id.name)).getText());
        }
    }
}
