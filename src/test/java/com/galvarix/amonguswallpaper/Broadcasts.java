package com.galvarix.amonguswallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, and waits for them while the services'
 * worker threads run.
 */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry a category other than this one do not match the filter and are
        // never recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Idles the main looper until a broadcast of the action has come, and takes it.
     */
    Intent await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Local broadcasts are delivered on the main looper, so idling it lets broadcasts sent
            // from worker threads reach onReceive.
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (action.equals(intent.getAction())) {
                    // Taking the broadcast means a second await for the same action needs a later
                    // broadcast, not this one again.
                    it.remove();
                    return intent;
                }
            }
            Thread.sleep(5);
        }
        fail("No broadcast " + action);
        // Never reached, since fail throws; the return is there only to satisfy the compiler.
        return null;
    }
}
