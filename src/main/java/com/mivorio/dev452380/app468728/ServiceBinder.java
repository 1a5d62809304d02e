/*
 * Holds the service only weakly, so the binder alone does not keep it alive, and serviceRef.get()
 * may return null once the service has been collected.
 */
package com.mivorio.dev452380.app468728;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: bound clients reach the service through serviceRef. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
