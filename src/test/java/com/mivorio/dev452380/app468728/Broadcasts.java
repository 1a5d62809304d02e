/*
 * A receiver that collects matching local broadcasts in a list that is safe to share between
 * threads, and lets tests wait for them. With a Host it registers at once, and await pumps the
 * host. Without one, the context constructor resets Host statics before registering, and await
 * idles the main looper instead. await polls every 10 ms for up to 15 s, and on timeout it fails,
 * listing everything that did arrive.
 */
package com.mivorio.dev452380.app468728;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list, so await and the tests can iterate over it while the receiver appends.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final Host host;
    private final IntentFilter filter = new IntentFilter();

    /** For a test without a Host; it is made before the services that broadcast. */
    Broadcasts(Context context, String... actions) {
        // The null cast selects the Host constructor, which fills the filter but skips
        // registering; registration then follows once the statics have been reset.
        this((Host) null, actions);
        Host.resetStatics();
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    Broadcasts(Host host, String... actions) {
        this.host = host;
        for (String action : actions) filter.addAction(action);
        // Matches the CATEGORY_DEFAULT that the senders add to their intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (host != null) LocalBroadcastManager.getInstance(host.context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent find(String action) {
        for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /** Waits up to 15 s for the action, running the main looper (and the host) meanwhile. */
    Intent await(String action) {
        return await(action, 1);
    }

    /** Waits for count broadcasts of the action and gives the last. */
    Intent await(String action, int count) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (host != null) host.pump();
            else shadowOf(Looper.getMainLooper()).idle();
            Intent last = null;
            int seen = 0;
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    last = intent;
                    seen++;
                }
            }
            // count includes every matching broadcast since registration, including those an
            // earlier await already returned.
            if (seen >= count) return last;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + count + " " + action + " among " + received);
    }
}
