/*
 * Shared Robolectric test helpers. waitFor drives the main looper while polling a condition; the
 * others insert a profile row, lay out one list row and read the snackbar text.
 */
package cn.melvono.shadowsocks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper, its clock going with real time, until a condition holds. */
final class Host {
    /**
     * Gives up after 600 rounds, each of 50 ms looper time plus 50 ms real sleep, so about 30 s of
     * each. waitFor(() -> true) runs exactly one round, which lets posted work run.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Port 8388 and password "secret" are fixed. The returned int is the new row id, parsed from
     * the inserted URI.
     */
    static int insertProfile(String name, String host, int provider, int nodeId) {
        ServerProfile profile = new ServerProfile();
        profile.name = name;
        profile.host = host;
        profile.remotePort = 8388;
        profile.password = "secret";
        profile.provider = provider;
        profile.nodeId = nodeId;
        return (int) ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ServerProfile.CONTENT_URI, profile.toContentValues()));
    }

    /** The row view at position, laid out as the screen shows it. */
    static View row(RecyclerView list, int position) {
        // Fixed 480 by 800 bounds make the list bind its visible rows. A position outside them has
        // no holder, so reading itemView fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar text view is on screen.
        return text == null ? null : text.getText().toString();
    }
}
