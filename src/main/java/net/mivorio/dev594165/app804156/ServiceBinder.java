/*
 * Lets a client in the same process reach its bound service object through the binder, without
 * IPC.
 */
package net.mivorio.dev594165.app804156;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by a local service's onBind; clients take the service from serviceRef. */
public class ServiceBinder<T> extends Binder {

    // Weak, so a client holding the binder does not keep a destroyed service alive
    final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        // serviceRef.get() returns null once the service has been collected, so each use needs a
        // null check.
        serviceRef = new WeakReference<T>(service);
    }
}
