/*
 * Makes a random ten-character ID and creates an XMPP account named by it on a background thread.
 * If that works, the ID is stored in Prefs on the UI thread and the screen closes. The background
 * work opens its own connection from XMPPService's server configuration and disconnects whether or
 * not registration succeeded. On failure the screen stays open and shows the error text.
 */
package com.renvinia.clzbarry.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.service.XMPPService;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

import java.security.SecureRandom;

/**
 * Registers a new Barry ID on the XMPP server (in-band registration) and stores it. The ID is also
 * the account's password, so the desktop program can sign in with the ID alone.
 */
public class GetIDActivity extends AppCompatActivity {

    /**
     * 24 lower-case letters (without l and o) plus the digits 2 to 9 make 32 characters, so ten
     * draws give 32^10, which is 2^50, possible IDs.
     */
    private static final String ID_CHARACTERS = "abcdefghijkmnpqrstuvwxyz23456789";
    private static final int ID_LENGTH = 10;

    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mStatusText = new TextView(this);
        mStatusText.setGravity(Gravity.CENTER);
        mStatusText.setText("Requesting a Barry ID...");
        setContentView(mStatusText);

        // SecureRandom is used because the ID also serves as the account password.
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < ID_LENGTH; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        final String barryID = id.toString();
        // Registration needs the network, so it runs on its own thread and reports back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                XMPPTCPConnection connection = null;
                try {
                    connection = new XMPPTCPConnection(XMPPService.serverConfiguration(GetIDActivity.this).build());
                    connection.connect();
                    AccountManager accountManager = AccountManager.getInstance(connection);
                    accountManager.sensitiveOperationOverInsecureConnection(true);
                    accountManager.createAccount(Localpart.from(barryID), barryID);
                } catch (Exception e) {
                    // Any exception ends up as text for the status line; its message is used when
                    // there is one, and toString otherwise.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    // Skipped when the constructor threw, since connection is then still null.
                    if (connection != null)
                        connection.disconnect();
                }
                final String failure = error;
                // mStatusText, Prefs and finish are used from the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            mStatusText.setText("Could not get a Barry ID: " + failure);
                            return;
                        }
                        // XMPPService hears the stored ID and signs in with it.
                        BarryApplication.getPrefs().setBarryID(barryID);
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes at once; a registration already running keeps going and may still store the ID
        // afterwards.
        finish();
        return true;
    }
}
