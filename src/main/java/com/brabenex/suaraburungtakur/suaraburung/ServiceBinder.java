package com.brabenex.suaraburungtakur.suaraburung;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder both services hand out in onBind; a weak reference, so a binder still held does not pin a dead service. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
