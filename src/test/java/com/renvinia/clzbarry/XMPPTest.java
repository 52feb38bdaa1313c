/*
 * Runs the XMPP features end to end. The app's service signs in with the ID and reports its
 * status, the connection button drops and restores the link, chosen or scanned codes reach a
 * second client on the same account, nothing is sent or marked while disconnected, and the
 * settings screen obtains and clears an ID. Each test registers a fresh random account and signs a
 * "desktop" connection into it, which records every message body in received. connectApp captures
 * the service through the application's availability listener, records status changes in heard and
 * then sets the ID, which starts the connection. signOut disconnects both sides after each test.
 */
package com.renvinia.clzbarry;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.renvinia.clzbarry.activity.GetIDActivity;
import com.renvinia.clzbarry.activity.SettingsActivity;
import com.renvinia.clzbarry.enums.Delimiter;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.XMPPStatus;
import com.renvinia.clzbarry.service.XMPPService;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.After;
import org.junit.Test;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs against the stand-in XMPP server of stubs/xmpp (stubs/servers.sh start). */
public class XMPPTest extends AppHarness {

    /**
     * Filled on the connection's listener thread and read by the test thread, so every access
     * synchronizes on the list itself.
     */
    private final List<String> received = new ArrayList<String>();
    private XMPPTCPConnection desktop;
    private XMPPService service;
    /**
     * Statuses the service reports, in the order they arrive.
     */
    private final List<XMPPStatus> heard = new ArrayList<XMPPStatus>();

    private static XMPPTCPConnection connection(String id, String resource) throws Exception {
        // Uses the app's own server settings; with a null id the connection has no credentials and
        // is used only to register an account.
        XMPPTCPConnectionConfiguration.Builder config = XMPPService.serverConfiguration(RuntimeEnvironment.getApplication());
        if (id != null)
            config.setUsernameAndPassword(id, id).setResource(resource);
        return new XMPPTCPConnection(config.build());
    }

    /** A Barry ID registered as the app registers one, and the desktop program signed in with it. */
    private String signInDesktop() throws Exception {
        // A "t" followed by 12 hex digits of a random UUID gives each test its own account.
        String id = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        XMPPTCPConnection registration = connection(null, null);
        registration.connect();
        AccountManager accounts = AccountManager.getInstance(registration);
        // Smack refuses account creation over an unencrypted connection unless this is allowed.
        accounts.sensitiveOperationOverInsecureConnection(true);
        accounts.createAccount(Localpart.from(id), id);
        registration.disconnect();
        return signInDesktop(id);
    }

    private String signInDesktop(String id) throws Exception {
        desktop = connection(id, "desktop");
        // The listener is added before login, so no message sent right after sign-in is missed;
        // the filter passes only messages that have a body.
        desktop.addSyncStanzaListener(stanza -> {
            synchronized (received) {
                received.add(((Message) stanza).getBody());
            }
        }, stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        desktop.connect().login();
        return id;
    }

    /** The list screen, and the service as the application hands it to the screens. */
    private void launchListWithService() {
        launchList();
        BarryApplication.registerXMPPAvailabilityListener(new BarryApplication.XMPPAvailabilityListener() {
            public void onXMPPAvailable(XMPPService xmppService) {
                service = xmppService;
            }

            public void onXMPPUnavailable() {
            }
        });
    }

    private void connectApp(String id) throws Exception {
        launchListWithService();
        // Registered before the ID is set, so the CONNECTING status is heard as well; every status
        // must arrive on the main thread.
        service.registerXMPPServiceListener((xmppService, status) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            heard.add(status);
        });
        // Setting the ID is what makes the service connect.
        prefs.setBarryID(id);
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_CONNECTED);
    }

    private List<String> waitForMessages(int count) throws Exception {
        waitFor(() -> {
            synchronized (received) {
                return received.size() >= count;
            }
        });
        // Returns the shared list itself, and callers read it only after the wait has seen enough
        // entries.
        return received;
    }

    @After
    public void signOut() {
        if (desktop != null)
            desktop.disconnect();
        if (service != null) {
            // Forcing a disconnect and calling connect makes the service drop its connection, so
            // the next test starts disconnected.
            prefs.setForceDisconnect(true);
            service.connect();
        }
    }

    @Test
    public void theServiceSignsInWithTheBarryID() throws Exception {
        connectApp(signInDesktop());
        // A fresh connection reports exactly CONNECTING and then CONNECTED, and the connection
        // button takes the connected tint.
        assertEquals(Arrays.asList(XMPPStatus.XMPP_CONNECTING, XMPPStatus.XMPP_CONNECTED), heard);
        assertEquals(0xFF2E7D32, color(((android.widget.ImageButton) list.findViewById(R.id.barcodeList_connectionButton)).getDrawable()));
    }

    @Test
    public void theConnectionButtonDisconnectsAndReconnects() throws Exception {
        connectApp(signInDesktop());
        click(R.id.barcodeList_connectionButton);
        // The first tap sets forceDisconnect and the service disconnects, leaving the edit button
        // with the disconnected tint; a second tap reconnects.
        assertTrue(prefs.forceDisconnect());
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_DISCONNECTED);
        assertEquals(0xFFC62828, color(((android.widget.ImageButton) list.findViewById(R.id.barcodeList_connectionButtonEdit)).getDrawable()));
        click(R.id.barcodeList_connectionButton);
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_CONNECTED);
    }

    @Test
    public void sendDeliversSelectedBarcodesToTheDesktop() throws Exception {
        String id = signInDesktop();
        store("712345678904", ItemType.MOVIE);
        store("9780000000002", ItemType.BOOK);
        store("5901234123457", ItemType.GAME);
        connectApp(id);
        click(R.id.barcodelist_actionButton);
        clickRow(1);
        clickRow(3);
        // The two chosen codes go out as one message joined by a newline, and only those two are
        // marked sent in storage.
        click(R.id.barcodelist_sendButton);
        assertEquals(Arrays.asList("712345678904\n9780000000002"), waitForMessages(1));
        List<Barcode> stored = Barcode.getAllBarcodes(list);
        assertTrue(stored.get(0).sent && stored.get(1).sent);
        assertFalse(stored.get(2).sent);
    }

    @Test
    public void scansAreSentWithOnlyTheAddedQuantity() throws Exception {
        String id = signInDesktop();
        Barcode barcode = store("712345678904", ItemType.MOVIE);
        barcode.setQuantity(4);
        barcode.save();
        // Inventory send mode sends the quantity with each code, separated by the quantity
        // delimiter, which is a tab here.
        prefs.setInventoryModeEnabled(true);
        prefs.setInventorySendModeEnabled(true);
        prefs.setQuantityDelimiter(Delimiter.TAB);
        connectApp(id);
        shadowOf(list).grantPermissions(android.Manifest.permission.CAMERA);
        click(R.id.barcodelist_scanButton);
        com.renvinia.CLZXingAndroid.CaptureFragment scan = (com.renvinia.CLZXingAndroid.CaptureFragment)
                list.getSupportFragmentManager().findFragmentByTag("derp");
        scan.scanPicture(picture("5901234123457", com.google.zxing.BarcodeFormat.EAN_13));
        idle();
        // A new code entered with quantity 1 is sent as the code, a tab and 1.
        typeInDialog("1");
        assertEquals("5901234123457\t1", waitForMessages(1).get(0));
        // The sleep clears the 1.5 s re-read window before the next scan.
        Thread.sleep(1600);
        idle();
        scan.scanPicture(picture("0712345678904", com.google.zxing.BarcodeFormat.EAN_13));
        idle();
        typeInDialog("2");
        // For the code stored with quantity 4, only the added 2 is sent, while storage ends up
        // holding 4 + 2 = 6.
        assertEquals("712345678904\t2", waitForMessages(2).get(1));
        assertEquals(6, Barcode.getAllBarcodes(list).get(0).getQuantity());
    }

    @Test
    public void nothingIsSentOrMarkedWhileDisconnected() throws Exception {
        connectApp(signInDesktop());
        prefs.setForceDisconnect(true);
        service.connect();
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_DISCONNECTED);
        Barcode barcode = store("712345678904", ItemType.MOVIE);
        // While disconnected, broadcasting neither marks the barcode sent, in memory or in
        // storage, nor delivers anything within the next 300 ms.
        service.broadcastBarcodes(Arrays.asList(barcode));
        assertFalse(barcode.sent);
        assertFalse(Barcode.getAllBarcodes(list).get(0).sent);
        Thread.sleep(300);
        assertTrue(received.isEmpty());
    }

    @Test
    public void settingsRequestsStoresAndClearsABarryID() throws Exception {
        store("712345678904", ItemType.MOVIE);
        launchListWithService();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The settings button starts the ID activity, which obtains an ID, stores it and finishes;
        // the service then connects with that ID.
        settings.get().findViewById(R.id.settingsbutton).performClick();
        Intent request = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(GetIDActivity.class.getName(), request.getComponent().getClassName());

        GetIDActivity getID = Robolectric.buildActivity(GetIDActivity.class, request).setup().get();
        waitFor(() -> getID.isFinishing());
        assertTrue(prefs.hasID());
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_CONNECTED);
        // Signing the desktop in with the new ID shows the account was registered with the ID as
        // its password.
        signInDesktop(prefs.barryID());

        // After a pause and resume, the first row of the first category shows the stored ID, and
        // the button reads Clear ID.
        settings.pause().resume();
        PreferenceCategory idCategory = (PreferenceCategory) settings.get().getPreferenceScreen().getPreference(0);
        Preference idRow = idCategory.getPreference(0);
        assertEquals(prefs.barryID(), idRow.getTitle().toString());
        idle();
        android.widget.Button clear = settings.get().findViewById(R.id.settingsbutton);
        assertEquals("Clear ID", clear.getText().toString());
        clear.performClick();
        idle();
        // Confirming the dialog clears the ID, and the service then disconnects.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.hasID());
        waitFor(() -> service.getCurrentConnectionStatus() == XMPPStatus.XMPP_DISCONNECTED);
        // A send tried without an ID delivers nothing and marks nothing sent.
        click(R.id.barcodelist_actionButton);
        clickRow(1);
        click(R.id.barcodelist_sendButton);
        Thread.sleep(300);
        assertTrue(received.isEmpty());
        assertFalse(Barcode.getAllBarcodes(list).get(0).sent);
        // A settings screen built from the next started intent shows the "No Barry ID" row.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        assertEquals("No Barry ID", ((PreferenceCategory) again.getPreferenceScreen().getPreference(0))
                .getPreference(0).getTitle().toString());
    }
}
