/*
 * A Binder that reaches its service only through a WeakReference, so holding the binder does not
 * keep the service alive, and get() may return null.
 */
package com.torletor.bestgymmusic;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder handed to the clients of a service, which reach the
 * service itself through a weak reference.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
