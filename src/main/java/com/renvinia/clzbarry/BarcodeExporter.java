/*
 * Turns a list of barcodes into one text string and hands it to the platform: an ACTION_SEND
 * chooser, an SMS compose screen, or a timestamped file in a CLZBarry folder on external storage.
 * barcodeText reads the delimiter settings from Prefs on every call, so a settings change applies
 * to the next export.
 */
package com.renvinia.clzbarry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hands selected barcodes to an e-mail app, a text message or a text file on the main storage.
 */
public class BarcodeExporter {

    private static final String TAG = "BarcodeExporter";

    private final Activity activity;

    public BarcodeExporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The full codes joined by the chosen delimiter, each followed by the quantity delimiter and
     * its quantity when quantities are sent. Sending over XMPP uses the same text.
     */
    public static String barcodeText(List<Barcode> barcodes) {
        Prefs prefs = BarryApplication.getPrefs();
        String delimiter = prefs.delimiter().character();
        // null means quantities are left out; one check per barcode in the loop then decides
        // whether to append them.
        String quantityDelimiter = prefs.inventorySendModeEnabled() ? prefs.quantityDelimiter().character() : null;
        StringBuilder text = new StringBuilder();
        for (Barcode barcode : barcodes) {
            // The delimiter goes only between codes, so there is none at the end and an empty list
            // gives empty text. Example: codes 123 (quantity 2) and 456 (quantity 1) with send
            // mode on give 123, the quantity delimiter, 2, the delimiter, 456, the quantity
            // delimiter, 1.
            if (text.length() > 0)
                text.append(delimiter);
            text.append(barcode.getFullBarcode());
            if (quantityDelimiter != null)
                text.append(quantityDelimiter).append(barcode.getQuantity());
        }
        return text.toString();
    }

    public void exportToEMail(List<Barcode> barcodes) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Barcodes from Barry");
        intent.putExtra(Intent.EXTRA_TEXT, barcodeText(barcodes));
        activity.startActivity(Intent.createChooser(intent, "Send E-Mail..."));
    }

    public void exportToTextMessage(List<Barcode> barcodes) {
        // smsto: with no number opens a message screen with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", barcodeText(barcodes));
        activity.startActivity(intent);
    }

    public void exportToSDCard(List<Barcode> barcodes) {
        File folder = new File(Environment.getExternalStorageDirectory(), "CLZBarry");
        // The result of mkdirs is ignored; if the folder cannot be made, the write below fails and
        // is only logged.
        folder.mkdirs();
        // The name includes the time to the second; Locale.US keeps the digits ASCII whatever the
        // device language.
        String name = "barcodes_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            out.write(barcodeText(barcodes).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            // The failure is only logged; the caller is not told.
            Log.w(TAG, "Could not write " + name, e);
        }
    }
}
