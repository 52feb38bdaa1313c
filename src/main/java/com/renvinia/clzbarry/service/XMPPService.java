/*
 * Keeps one Smack XMPP connection in step with the stored Barry ID and reports its state to bound
 * clients. Creation and each change of the Barry ID preference call connect, which reads the
 * preferences on the caller's thread and queues the signing in or out on a single worker thread,
 * so these jobs run one at a time in call order. Smack connection events become status changes
 * posted to the main thread, where mStatus is written and listeners are called. broadcastBarcodes
 * runs on its caller's thread and uses whatever connection the worker last published.
 */
package com.renvinia.clzbarry.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renvinia.clzbarry.Barcode;
import com.renvinia.clzbarry.BarcodeExporter;
import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.Prefs;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.enums.XMPPStatus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.stringprep.XmppStringprepException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the XMPP connection signed in with the Barry ID on the server named by the xmpp_*
 * resources, and sends barcodes to the desktop program signed in with the same ID.
 */
public class XMPPService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "XMPPService";

    public interface XMPPServiceListener {
        void XMPPStatusDidChange(XMPPService xmppService, XMPPStatus status);
    }

    public class LocalBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * setStatus walks a copy of this list, so a listener may unregister itself inside its
     * callback.
     */
    private final List<XMPPServiceListener> mListeners = new ArrayList<XMPPServiceListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the disconnect queued by onDestroy runs after any connect job still pending.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private XMPPStatus mStatus = XMPPStatus.XMPP_DISCONNECTED;
    /**
     * Written by the worker thread and read by broadcastBarcodes on its caller's thread, hence
     * volatile.
     */
    private volatile XMPPTCPConnection mConnection;

    /**
     * The status turns XMPP_CONNECTED only once login succeeds, not when the socket opens.
     */
    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void connecting(XMPPConnection connection) {
            setStatus(XMPPStatus.XMPP_CONNECTING);
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            setStatus(XMPPStatus.XMPP_CONNECTED);
        }

        @Override
        public void connectionClosed() {
            setStatus(XMPPStatus.XMPP_DISCONNECTED);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            setStatus(XMPPStatus.XMPP_DISCONNECTED);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        connect();
    }

    /** Storing or clearing the Barry ID signs in with the new ID or signs out. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key leave the connection as it is.
        if (Prefs.KEY_BARRY_ID.equals(key))
            connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering before the worker shuts down keeps a late preference change from handing
        // connect a job the shut-down executor would reject; the queued disconnect still runs.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null)
                    mConnection.disconnect();
            }
        });
        mWorker.shutdown();
    }

    public void registerXMPPServiceListener(XMPPServiceListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregisterXMPPServiceListener(XMPPServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A change already posted but not yet run on the main thread is not reflected here.
     */
    public XMPPStatus getCurrentConnectionStatus() {
        return mStatus;
    }

    /** Listeners hear each change on the main thread. */
    private void setStatus(final XMPPStatus status) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mStatus = status;
                for (XMPPServiceListener listener : new ArrayList<XMPPServiceListener>(mListeners)) {
                    listener.XMPPStatusDidChange(XMPPService.this, status);
                }
            }
        });
    }

    /** The XMPP server named by the xmpp_* resources. */
    public static XMPPTCPConnectionConfiguration.Builder serverConfiguration(Context context)
            throws XmppStringprepException {
        // Returns a builder so connect can add credentials; ifpossible uses TLS when the server
        // offers it and goes on unencrypted when it does not.
        return XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(context.getString(R.string.xmpp_domain))
                .setHostAddressByNameOrIp(context.getString(R.string.xmpp_host))
                .setPort(context.getResources().getInteger(R.integer.xmpp_port))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
    }

    /**
     * Signs in with the stored Barry ID, or disconnects while "force disconnect" is set or no ID
     * is stored. The work runs off the main thread.
     */
    public void connect() {
        final Prefs prefs = BarryApplication.getPrefs();
        // Read now, on the caller's thread, so the queued job acts on the settings as they were at
        // this call.
        final boolean disconnect = prefs.forceDisconnect() || !prefs.hasID();
        final String barryID = prefs.barryID();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                XMPPTCPConnection connection = mConnection;
                // Short-circuiting means barryID is compared only when an ID is stored; for
                // example, a connection signed in as A is dropped when the stored ID becomes B,
                // and a new one for B is built below. The listener is removed after disconnect, so
                // the closing can still report itself.
                if (connection != null && (disconnect
                        || !barryID.equals(connection.getConfiguration().getUsername().toString()))) {
                    connection.disconnect();
                    connection.removeConnectionListener(mConnectionListener);
                    mConnection = connection = null;
                }
                if (disconnect)
                    return;
                try {
                    // A connection for the same ID is reused rather than rebuilt; the Barry ID
                    // serves as both username and password.
                    if (connection == null) {
                        connection = new XMPPTCPConnection(serverConfiguration(XMPPService.this)
                                .setUsernameAndPassword(barryID, barryID)
                                .setResource("phone")
                                // Without presence, messages to the own bare JID reach the desktop only.
                                .setSendPresence(false)
                                .build());
                        connection.addConnectionListener(mConnectionListener);
                        mConnection = connection;
                    }
                    // Each step runs only when needed, so a repeat call on a signed-in connection
                    // does nothing and a dropped one is connected and logged in again.
                    if (!connection.isConnected())
                        connection.connect();
                    if (!connection.isAuthenticated())
                        connection.login();
                } catch (Exception e) {
                    Log.w(TAG, "Could not sign in as " + barryID + ": " + e);
                    // mConnection keeps the failed connection, so the next connect call with the
                    // same ID retries on it.
                    if (connection != null)
                        connection.disconnect();
                    setStatus(XMPPStatus.XMPP_DISCONNECTED);
                }
            }
        });
    }

    /**
     * Sends the barcodes in one message to the account's own bare JID and marks them sent. Without
     * a signed-in connection nothing is sent or marked.
     */
    public void broadcastBarcodes(List<Barcode> barcodes) {
        // Read once, so the checks and the send use the same connection even if the worker swaps
        // mConnection meanwhile.
        XMPPTCPConnection connection = mConnection;
        if (barcodes.isEmpty() || connection == null || !connection.isAuthenticated())
            return;
        try {
            Message message = connection.getStanzaFactory().buildMessageStanza()
                    .to(connection.getUser().asBareJid())
                    .ofType(Message.Type.chat)
                    .setBody(BarcodeExporter.barcodeText(barcodes))
                    .build();
            connection.sendStanza(message);
        } catch (Exception e) {
            Log.w(TAG, "Could not send barcodes: " + e);
            // Returning here skips the loop below, so a failed send leaves the barcodes unsent.
            return;
        }
        // Each barcode is saved before its observers are notified, so anything they read back
        // already shows it sent.
        for (Barcode barcode : barcodes) {
            barcode.sent = true;
            barcode.save();
            barcode.setChanged();
            barcode.notifyObservers();
        }
    }
}
