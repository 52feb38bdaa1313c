/*
 * Keeps a process-wide instance so that static methods can reach the settings and the bound
 * XMPPService. onCreate binds the service, and the ServiceConnection stores or clears the
 * reference and tells every registered listener. Each notification loop iterates over a copy, so a
 * listener may register or unregister during its callback. Android delivers connection callbacks
 * on the main thread.
 */
package com.renvinia.clzbarry;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.renvinia.clzbarry.service.XMPPService;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the settings and binds XMPPService at start, telling the screens that
 * listen when the service becomes available or goes away.
 */
public class BarryApplication extends Application {

    public interface XMPPAvailabilityListener {
        void onXMPPAvailable(XMPPService xmppService);

        void onXMPPUnavailable();
    }

    /**
     * Set in onCreate; the static methods throw NullPointerException if used before the
     * application is created.
     */
    private static BarryApplication sInstance;

    private Prefs mPrefs;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private XMPPService mXMPPService;
    private final List<XMPPAvailabilityListener> mListeners = new ArrayList<XMPPAvailabilityListener>();

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mXMPPService = ((XMPPService.LocalBinder) binder).getService();
            // Iterates over a copy because a listener that changes mListeners during the callback
            // would otherwise break the loop.
            for (XMPPAvailabilityListener listener : new ArrayList<XMPPAvailabilityListener>(mListeners)) {
                listener.onXMPPAvailable(mXMPPService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXMPPService = null;
            for (XMPPAvailabilityListener listener : new ArrayList<XMPPAvailabilityListener>(mListeners)) {
                listener.onXMPPUnavailable();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPrefs = new Prefs(this);
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, XMPPService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static Prefs getPrefs() {
        return sInstance.mPrefs;
    }

    /** A listener that registers while the service is available hears at once. */
    public static void registerXMPPAvailabilityListener(XMPPAvailabilityListener listener) {
        // The listener is added first, so it also gets later connect and disconnect calls; adding
        // the same one twice gets it notified twice.
        sInstance.mListeners.add(listener);
        if (sInstance.mXMPPService != null)
            listener.onXMPPAvailable(sInstance.mXMPPService);
    }

    public static void unregisterXMPPAvailabilityListener(XMPPAvailabilityListener listener) {
        // Removes one occurrence; a listener that was never added is ignored.
        sInstance.mListeners.remove(listener);
    }
}
