package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the service object itself to a client in the same process. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
