/*
 * Models one barcode record and moves it between a SQLite table, a Parcel and the lookup server.
 * insertBarcodeWithBarcodeResults gives a barcode its row id. save, remove and the cover file name
 * all depend on that id. performLookup and getCoverImage each run their network call on a new
 * thread and post the result to the main looper, so the fields they change and the listeners they
 * call are handled on the main thread. The private Parcel constructor and writeToParcel must
 * handle the fields in the same order, and duplicate reuses both to copy a barcode.
 */
package com.renvinia.clzbarry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.SentFilter;
import com.renvinia.utils.CLZStringMangler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

/**
 * A scanned or typed barcode, kept in SQLite. Cells observe it; the lookup fills in its details
 * and cover picture from the lookup server named by R.string.lookup_server.
 */
public class Barcode extends Observable implements Parcelable {

    private static final String TAG = "Barcode";

    /**
     * Called on the main thread once a started lookup ends, whether or not the reply had details.
     */
    public interface BarcodeLookupListener {
        void barcodeDidCompleteLookUp(Barcode barcode);
    }

    /**
     * Called on the main thread, and only after the cover file was written in full.
     */
    public interface BarcodeImageDownloadListener {
        void barcodeDidDownloadImage(Barcode barcode);
    }

    public String data;
    public BarcodeFormat barcodeType;
    public String extensionData;
    public BarcodeFormat extensionType;
    /**
     * query and the Parcel constructor parse this with ItemType.valueOf, and writeToParcel calls
     * name() on it, so it must stay non-null.
     */
    public ItemType itemType = ItemType.OTHER;
    public boolean selected;
    public boolean sent;

    /**
     * Starts at 1 for a new scan; exported text includes it when inventory send mode is on.
     */
    private int quantity = 1;
    /**
     * -1 means the barcode has no row. insertBarcodeWithBarcodeResults sets the real id, duplicate
     * puts -1 back, and save skips any barcode whose id is -1.
     */
    private long id = -1;
    /**
     * Empty rather than null for a new barcode; a lookup replaces both details only when the reply
     * has a title.
     */
    private String primaryDetails = "";
    private String secondaryDetails = "";
    /**
     * Resolved against the lookup server when the cover is downloaded; null until a lookup reply
     * names an image.
     */
    private String coverURL;
    /**
     * Set when a cover download starts, so later getCoverImage calls on the same object start no
     * second thread; it is neither stored nor parcelled.
     */
    private boolean coverRequested;

    private final Context context;
    private BarcodeLookupListener lookupListener;
    private BarcodeImageDownloadListener imageDownloadListener;

    public Barcode(Context context) {
        // Keeps the application context, which outlives any activity that created the barcode.
        this.context = context.getApplicationContext();
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** The code followed by its UPC/EAN extension, if it has one. */
    public String getFullBarcode() {
        // Example: data 9780306406157 with extension 51 gives 978030640615751.
        return extensionData == null ? data : data + extensionData;
    }

    public String primaryDetails() {
        return primaryDetails;
    }

    public String secondaryDetails() {
        return secondaryDetails;
    }

    public String recentScannedDetails() {
        return primaryDetails;
    }

    /**
     * Made public because Observable's own setChanged is protected; outside code calls this before
     * notifyObservers, or observers hear nothing.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    public void setBarcodeLookupListener(BarcodeLookupListener listener) {
        lookupListener = listener;
    }

    public void setBarcodeImageDownloadListener(BarcodeImageDownloadListener listener) {
        imageDownloadListener = listener;
    }

    /** A copy that is not stored itself, so saving it leaves the stored barcode alone. */
    public Barcode duplicate() {
        Parcel parcel = Parcel.obtain();
        // Going through a Parcel copies every parcelled field with the same code the recents list
        // uses.
        writeToParcel(parcel, 0);
        // Rewinds the parcel so the constructor starts reading at the first field written.
        parcel.setDataPosition(0);
        Barcode copy = new Barcode(context, parcel);
        parcel.recycle();
        // Cleared because the parcel carried the original's id; with -1, save leaves the copy
        // unstored until it is inserted.
        copy.id = -1;
        return copy;
    }

    /*
     * Storage
     */

    private static class Database extends SQLiteOpenHelper {
        /**
         * The application context the helper was built with; database() compares it to decide
         * whether the cached helper can be reused.
         */
        final Context context;

        Database(Context context) {
            // Schema version 1, with an empty onUpgrade.
            super(context, "barcodes.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns match values() and query(): enums are stored by name and booleans as 0 or 1.
            db.execSQL("CREATE TABLE barcodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT,"
                    + " barcode_type TEXT, extension_data TEXT, extension_type TEXT, item_type TEXT,"
                    + " quantity INTEGER, selected INTEGER, sent INTEGER, primary_details TEXT,"
                    + " secondary_details TEXT, cover_url TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One helper shared by every barcode; CREATOR also takes its context.
     */
    private static Database sDatabase;

    /**
     * Synchronized so that threads calling at the same moment share one helper. A new helper is
     * built only when none exists or the application context differs.
     */
    private static synchronized SQLiteDatabase database(Context context) {
        Context application = context.getApplicationContext();
        if (sDatabase == null || sDatabase.context != application)
            sDatabase = new Database(application);
        return sDatabase.getWritableDatabase();
    }

    /**
     * Returns null for null, so a barcode without an extension gets SQL NULL in the extension
     * columns.
     */
    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /**
     * The reverse of name for formats; a stored name that matches no BarcodeFormat makes valueOf
     * throw IllegalArgumentException.
     */
    private static BarcodeFormat format(String name) {
        return name == null ? null : BarcodeFormat.valueOf(name);
    }

    /**
     * _id is left out, so SQLite assigns it on insert and update keeps it.
     */
    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("data", data);
        values.put("barcode_type", name(barcodeType));
        values.put("extension_data", extensionData);
        values.put("extension_type", name(extensionType));
        values.put("item_type", name(itemType));
        values.put("quantity", quantity);
        // Booleans reach SQLite as 1 or 0, which query reads back with getInt != 0.
        values.put("selected", selected);
        values.put("sent", sent);
        values.put("primary_details", primaryDetails);
        values.put("secondary_details", secondaryDetails);
        values.put("cover_url", coverURL);
        return values;
    }

    public static void insertBarcodeWithBarcodeResults(Barcode barcode) {
        // insert returns the new row id, or -1 when it fails, so after a failed insert save treats
        // the barcode as unstored.
        barcode.id = database(barcode.context).insert("barcodes", null, barcode.values());
    }

    /** Stores the barcode's fields; a barcode that was never inserted is left unstored. */
    public void save() {
        if (id >= 0)
            database(context).update("barcodes", values(), "_id = ?", new String[]{Long.toString(id)});
    }

    public void remove() {
        database(context).delete("barcodes", "_id = ?", new String[]{Long.toString(id)});
        // File.delete returns false and changes nothing when no cover was downloaded.
        coverFile().delete();
    }

    public static Barcode[] getBarcodesForType(Context context, ItemType itemType, SentFilter filter) {
        // Example: MOVIE with SENT gives "item_type = ? AND sent = 1" with argument MOVIE; the ALL
        // filter adds nothing.
        String selection = "item_type = ?";
        if (filter == SentFilter.SENT)
            selection += " AND sent = 1";
        else if (filter == SentFilter.UNSENT)
            selection += " AND sent = 0";
        List<Barcode> barcodes = query(context, selection, new String[]{itemType.name()});
        return barcodes.toArray(new Barcode[barcodes.size()]);
    }

    public static List<Barcode> getAllBarcodes(Context context) {
        return query(context, null, null);
    }

    private static List<Barcode> query(Context context, String selection, String[] arguments) {
        List<Barcode> barcodes = new ArrayList<Barcode>();
        // Ordered by _id, so rows come back in insertion order; a null selection returns every
        // row.
        Cursor cursor = database(context).query("barcodes", null, selection, arguments, null, null, "_id");
        while (cursor.moveToNext()) {
            Barcode barcode = new Barcode(context);
            barcode.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            barcode.data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
            barcode.barcodeType = format(cursor.getString(cursor.getColumnIndexOrThrow("barcode_type")));
            barcode.extensionData = cursor.getString(cursor.getColumnIndexOrThrow("extension_data"));
            barcode.extensionType = format(cursor.getString(cursor.getColumnIndexOrThrow("extension_type")));
            // valueOf throws if a stored item type name no longer matches an ItemType constant.
            barcode.itemType = ItemType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("item_type")));
            barcode.quantity = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"));
            barcode.selected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;
            barcode.sent = cursor.getInt(cursor.getColumnIndexOrThrow("sent")) != 0;
            barcode.primaryDetails = cursor.getString(cursor.getColumnIndexOrThrow("primary_details"));
            barcode.secondaryDetails = cursor.getString(cursor.getColumnIndexOrThrow("secondary_details"));
            barcode.coverURL = cursor.getString(cursor.getColumnIndexOrThrow("cover_url"));
            barcodes.add(barcode);
        }
        cursor.close();
        return barcodes;
    }

    /*
     * Online lookup
     */

    private static byte[] fetch(URL url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (body != null) {
                // setDoOutput switches HttpURLConnection from GET to POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            in.close();
            return bytes.toByteArray();
        } finally {
            // Runs even when writing or reading throws, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * Sends the mangled request (the full code and item type) to the lookup server off the main
     * thread. Found details are stored; the lookup listener hears on the main thread either way.
     */
    public void performLookup() {
        // Returns without calling the listener, so a caller waiting for completion hears nothing
        // when lookups are off or the item type skips them.
        if (!BarryApplication.getPrefs().lookupsEnabled() || !itemType.shouldLookup())
            return;
        final String server = context.getString(R.string.lookup_server);
        // Bound to the main looper, so the result lands on the UI thread whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Properties details = null;
                try {
                    // The full code is URL-encoded so that & or = in QR or Code 128 data cannot
                    // break the key=value pairs.
                    String request = CLZStringMangler.mangledString("barcode="
                            + URLEncoder.encode(getFullBarcode(), "UTF-8") + "&type=" + itemType.name());
                    // Resolves "lookup" against the server: a base ending in a slash keeps its
                    // last path segment and adds lookup after it, while without the slash lookup
                    // replaces that segment.
                    byte[] reply = fetch(new URL(new URL(server), "lookup"), request.getBytes("UTF-8"));
                    // When this unmangles to null, details stays null, and the main-thread step
                    // then treats the lookup as finding nothing.
                    String text = CLZStringMangler.unmangledString(new String(reply, "UTF-8").trim());
                    if (text != null) {
                        details = new Properties();
                        // Properties.load parses the reply's key=value lines; the title, details
                        // and image keys are read below.
                        details.load(new StringReader(text));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Lookup of " + getFullBarcode() + " failed: " + e);
                }
                // Copied into a final local because the posted Runnable can only capture final
                // variables.
                final Properties found = details;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without a title changes nothing, so a failed or empty lookup
                        // keeps the earlier details.
                        if (found != null && found.getProperty("title") != null) {
                            primaryDetails = found.getProperty("title");
                            // Defaults to empty, which keeps secondaryDetails non-null.
                            secondaryDetails = found.getProperty("details", "");
                            // A reply without image clears coverURL.
                            coverURL = found.getProperty("image");
                            // Only stored barcodes are written, since save skips id -1.
                            save();
                        }
                        if (lookupListener != null)
                            lookupListener.barcodeDidCompleteLookUp(Barcode.this);
                    }
                });
            }
        }).start();
    }

    private File coverFile() {
        // Example: id 42 gives cover_42.img in the app's private files folder.
        return new File(context.getFilesDir(), "cover_" + id + ".img");
    }

    /**
     * The downloaded cover picture, or the default one; the first call for a looked-up barcode
     * starts the download, and the image download listener hears when it is stored.
     */
    public Drawable getCoverImage(Context context) {
        final File file = coverFile();
        if (file.exists()) {
            // createFromPath returns null for a file it cannot decode; the code then falls through
            // to the default picture.
            Drawable cover = Drawable.createFromPath(file.getPath());
            if (cover != null)
                return cover;
        } else if (coverURL != null && id >= 0 && !coverRequested) {
            coverRequested = true;
            final String server = context.getString(R.string.lookup_server);
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // URL(base, spec) keeps a relative cover path under the server, but an
                        // absolute URL replaces the base entirely.
                        byte[] picture = fetch(new URL(new URL(server), coverURL), null);
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(picture);
                        out.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Cover download for " + getFullBarcode() + " failed: " + e);
                        // Returns before posting, so the listener hears only about successful
                        // downloads. coverRequested stays true, so this object does not try again.
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageDownloadListener != null)
                                imageDownloadListener.barcodeDidDownloadImage(Barcode.this);
                        }
                    });
                }
            }).start();
        }
        // Uses the context passed in, not the stored one, to load the default drawable.
        return context.getResources().getDrawable(R.drawable.cover_default);
    }

    /*
     * Parcelable, for the scan screen's recents
     */

    private Barcode(Context context, Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one method without
        // the other scrambles every later field.
        this(context);
        data = in.readString();
        barcodeType = format(in.readString());
        extensionData = in.readString();
        extensionType = format(in.readString());
        itemType = ItemType.valueOf(in.readString());
        selected = in.readInt() != 0;
        sent = in.readInt() != 0;
        quantity = in.readInt();
        // The id is carried along, so an unparcelled barcode can still save and remove its row.
        id = in.readLong();
        primaryDetails = in.readString();
        secondaryDetails = in.readString();
        coverURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(data);
        out.writeString(name(barcodeType));
        out.writeString(extensionData);
        out.writeString(name(extensionType));
        // Written with name() directly, so itemType must not be null here, unlike the two formats.
        out.writeString(itemType.name());
        out.writeInt(selected ? 1 : 0);
        out.writeInt(sent ? 1 : 0);
        out.writeInt(quantity);
        out.writeLong(id);
        out.writeString(primaryDetails);
        out.writeString(secondaryDetails);
        out.writeString(coverURL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds barcodes with the cached helper's context, so database() must have run in this
     * process before any barcode is unparcelled.
     */
    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(sDatabase.context, in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
