/*
 * Runs a camera barcode scanner on top of CaptureFragment and routes each camera read or manual
 * entry through addBarcodeResult. That method normalises the code and checks it against the recent
 * and stored codes, then stores it, looks it up and broadcasts it, asks for a quantity in
 * inventory mode, or briefly shows an "already scanned" notice. mRecentBarcodes holds the last few
 * codes shown by mRecentAdapter, and mPreviousCodes holds the stored codes used for duplicate
 * checks. mXMPPService is set and cleared by the application's availability callbacks, which are
 * registered between onStart and onStop. Scanning is stopped while any dialog is open and
 * restarted by that dialog's listeners, and setSymbology must run before each startScanning so the
 * decoder uses the current scan type.
 */
package com.renvinia.clzbarry.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvinia.CLZXingAndroid.CaptureFragment;
import com.renvinia.clzbarry.Barcode;
import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.Prefs;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.enums.ScanType;
import com.renvinia.clzbarry.enums.XMPPStatus;
import com.renvinia.clzbarry.service.XMPPService;
import com.renvinia.clzbarry.ui.EditTextDelayedFocus;
import com.renvinia.clzbarry.ui.ScanForCell;
import com.renvinia.utils.BarcodeFormatUtil;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own capture listener from onCreate, as the lookup listener of each barcode it
 * stores, as a status listener of the XMPP service once one is known, and as an availability
 * listener between onStart and onStop.
 */
public class BarryScanFragment extends CaptureFragment implements CaptureFragment.BarcodeCaptureListener,
                                         Barcode.BarcodeLookupListener,
                                         XMPPService.XMPPServiceListener,
                                         BarryApplication.XMPPAvailabilityListener
{
  /**
   * Bundle key under which the recents list is saved in onSaveInstanceState and read back in
   * onActivityCreated.
   */
  private static final String INSTANCE_STATE_RECENT_BARCODES         = "INSTANCE_STATE_RECENT_BARCODES";
  /**
   * Milliseconds after a camera read during which onBarcodeRead ignores further reads.
   */
  private static final long   BARCODE_SCAN_TIMEOUT                   = 1500;
  /**
   * Left and right channel volume passed to MediaPlayer.setVolume, on its 0 to 1 scale.
   */
  private static final float  BEEP_VOLUME                            = 0.10F;
  private static final String LOG                                    = "BarryScanFragment";

  private ImageButton mConnectionButton;
  private FrameLayout mScanContainer;
  private Toolbar mTopToolbar;
  private Toolbar mBottomToolbar;
  private TextView mStatusView;
  private ImageButton mBackButton;
  private ImageButton mScanTypeButon;
  private ListView mListView;
  private ImageButton mEnterManuallyButton;
  private MediaPlayer mMediaPlayer;
  /**
   * Oldest first, capped at MAX_RECENT by addBarcodeToRecents; mRecentAdapter reads it directly,
   * and onSaveInstanceState casts it to ArrayList, so it must stay an ArrayList.
   */
  private List<Barcode> mRecentBarcodes = new ArrayList<Barcode>();
  /**
   * With 3, adding a fourth code drops the one at index 0.
   */
  private static int MAX_RECENT = 3;
  private ImageButton mQuantityButton;
  private XMPPService mXMPPService;
  private BarryScanFragmentListener mScanListener;
  /**
   * Non-null while the "already scanned" status is showing; a newer duplicate cancels and replaces
   * it.
   */
  private Timer mAlreadyScannedTimer;
  /**
   * Non-null marks the debounce window after a camera read; the timer task sets it back to null on
   * the UI thread.
   */
  private Timer mBarcodeAcceptTimer;
  /**
   * Replaced in onCreate by the stored codes and extended with every code this fragment inserts,
   * so a code saved here counts as a duplicate on its next scan.
   */
  private List<Barcode> mPreviousCodes = new ArrayList<Barcode>();

  public void setScanListener(BarryScanFragmentListener listener)
  {
    mScanListener = listener;
  }

  /**
   * Called only after a code has been committed, either inserted or had its quantity raised;
   * ignored, dropped or cancelled reads do not call it.
   */
  public interface BarryScanFragmentListener {
    public void onBarryScanBarcodeRead();
  }

  /**
   * Inflates the scan layout into a new FrameLayout root; the child views are looked up in
   * onActivityCreated, once getView returns this root.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    FrameLayout view = new FrameLayout(getActivity());
    inflater.inflate(R.layout.fragment_barcodescan, view, true);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The back, list and connection views are searched inside the top toolbar and the quantity,
    // scan type and manual entry buttons inside the bottom one, so each must sit in that toolbar
    // in the layout.
    mTopToolbar = getView().findViewById(R.id.barcodescan_topToolbar);
    mBottomToolbar = getView().findViewById(R.id.barcodescan_bottomToolbar);
    mScanContainer = getView().findViewById(R.id.barcodeScan_scanContainer);
    mBackButton = mTopToolbar.findViewById(R.id.barcodeScan_backButton);
    mListView = mTopToolbar.findViewById(R.id.barcodeScan_listView);
    mConnectionButton = mTopToolbar.findViewById(R.id.barcodeScan_connectionButton);
    mQuantityButton = mBottomToolbar.findViewById(R.id.barcodeScan_quantityButton);
    mScanTypeButon = mBottomToolbar.findViewById(R.id.barcodeScan_scanTypeButton);
    mEnterManuallyButton = mBottomToolbar.findViewById(R.id.barcodeScan_enterManuallyButton);
    mStatusView = getView().findViewById(R.id.barcodeScan_statusView);

    // Restoring replaces the empty list before the adapter is attached below, so the list opens
    // with the saved codes.
    if (savedInstanceState != null) {
      mRecentBarcodes = savedInstanceState.getParcelableArrayList(INSTANCE_STATE_RECENT_BARCODES);
    }

    // Consumes every touch on the scan area by returning true, and calls requestFocus only on the
    // initial finger down.
    mScanContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          requestFocus();
        }
        return true;
      }
    });

    mBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        close();
      }
    });

    mConnectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        toggleConnection();
      }
    });

    mQuantityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        toggleQuantity();
      }
    });

    mScanTypeButon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        showScanTypeDialog();
      }
    });

    mEnterManuallyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        showAddManuallyDialog();
      }
    });

    mListView.setAdapter(mRecentAdapter);

    // The connection icon only changes once a service is known; the other two icons come straight
    // from prefs.
    refreshConnectionButton();
    refreshQuantityButton();
    refreshScanTypeButton();
  }

  /**
   * Runs before onActivityCreated and onResume, so the capture listener, the duplicate list and
   * the superclass focus and rotation fields are all set before the first startScanning.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setBarcodeCaptureListener(this);

    // These are the stored barcodes used for duplicate detection. Codes stored by this fragment
    // are added as they are inserted.
    mPreviousCodes = Barcode.getAllBarcodes(getActivity());

    // mManualFocusEnabled and mRotationModifier are superclass fields, filled from prefs here so
    // the camera starts with them.
    mManualFocusEnabled = BarryApplication.getPrefs().manualFocus();

    mRotationModifier = BarryApplication.getPrefs().getRotationModifier().getRotationDegrees();
  }

  /**
   * Re-registers the status listener that onPause removed, then rebuilds the format list from
   * prefs before scanning starts, since the scan type may have changed while the fragment was
   * paused.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    if (mXMPPService != null) {
      mXMPPService.registerXMPPServiceListener(this);
    }

    refreshConnectionButton();

    setSymbology();
    startScanning();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    if (mXMPPService != null) {
      mXMPPService.unregisterXMPPServiceListener(this);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putParcelableArrayList(INSTANCE_STATE_RECENT_BARCODES, (ArrayList<Barcode>) mRecentBarcodes);
  }

  /**
   * Debounces camera reads. A read at t=0 schedules the timer, and every read until about t=1500
   * ms returns at the null check. The window starts before addBarcodeResult runs, so a read that
   * method later discards still blocks the next 1500 ms.
   */
  @Override
  public void onBarcodeRead(CaptureFragment captureFragment, String data, BarcodeFormat barcodeType, String extensionData, BarcodeFormat extensionType)
  {
    if (mBarcodeAcceptTimer != null) {
      return;
    }

    mBarcodeAcceptTimer = new Timer();
    mBarcodeAcceptTimer.schedule(new TimerTask() {
      @Override
      public void run()
      {
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
              mBarcodeAcceptTimer = null;
            }
          });
        }
      }
    }, BARCODE_SCAN_TIMEOUT);

    // Example: "0012345678905" (13 digits, leading 0) becomes "012345678905" as UPC_A;
    // addBarcodeResult repeats this check, which is what converts manual entries.
    if (barcodeType == BarcodeFormat.EAN_13 && data.length() == 13 && data.charAt(0) == '0') {
      // if we scan a UPC-A on an EAN-13 reader ZXing still reports it as EAN-13 so adjust it
      data = data.substring(1);
      barcodeType = BarcodeFormat.UPC_A;
    }

    addBarcodeResult(data, barcodeType, extensionData, extensionType, false);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // The player is created lazily by beep and is released only here.
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  private void close()
  {
    getActivity().onBackPressed();
  }

  /**
   * Flips the force-disconnect pref and calls connect on the service if one is known; the icon is
   * not refreshed here but when the service reports a status change.
   */
  private void toggleConnection()
  {
    BarryApplication.getPrefs().setForceDisconnect(!BarryApplication.getPrefs().forceDisconnect());
    if (mXMPPService != null) {
      mXMPPService.connect();
    }
  }

  /**
   * Inventory mode decides whether addBarcodeResult asks for a quantity before storing a code.
   */
  private void toggleQuantity()
  {
    BarryApplication.getPrefs().setInventoryModeEnabled(!BarryApplication.getPrefs().inventoryModeEnabled());

    refreshQuantityButton();
  }

  /**
   * Row i of the dialog maps to ScanType.values()[i], which works because ScanForAdapter lists the
   * values in that same order. Picking a row and cancelling both rebuild the format list and
   * restart the scanner that was stopped here.
   */
  private void showScanTypeDialog()
  {
    stopScanning();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Barcode type to scan for:");
    builder.setAdapter(new ScanForAdapter(getActivity()), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i)
      {
        BarryApplication.getPrefs().setScanFor(ScanType.values()[i]);

        setSymbology();
        startScanning();
        refreshScanTypeButton();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        setSymbology();
        startScanning();
      }
    });
    builder.create().show();
  }

  /**
   * Starts with a numeric keyboard, and the side button switches between numeric and text input,
   * swapping its icon each time. The dialog sits at the top of the window so it stays above the
   * soft keyboard.
   */
  private void showAddManuallyDialog()
  {
    stopScanning();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Enter barcode manually:");

    View layout = getActivity().getLayoutInflater().inflate(R.layout.manual_entry_input_box, null);

    final EditTextDelayedFocus textField = layout.findViewById(R.id.manual_input_box);
    textField.setDelay(200);
    textField.setInputType(InputType.TYPE_CLASS_NUMBER);

    final ImageButton switchButton = layout.findViewById(R.id.manual_input_button);

    switchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view)
      {
        if (textField.getInputType() == InputType.TYPE_CLASS_NUMBER) {
          textField.setInputType(InputType.TYPE_CLASS_TEXT);
          switchButton.setImageResource(R.drawable.ic_toggle_numpadmode);
        } else {
          textField.setInputType(InputType.TYPE_CLASS_NUMBER);
          switchButton.setImageResource(R.drawable.ic_toggle_keyboardmode);
        }
      }
    });

    final AlertDialog dialog = builder.create();
    dialog.setView(layout);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface)
      {
        // The flags are cleared so the dialog window can take focus and show the soft keyboard for
        // the custom view; then the field is focused, the keyboard requested and any text
        // selected.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        textField.requestFocus();
        mgr.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
        textField.selectAll();
      }
    });

    textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
      {
        // Accepts the Done action, an Enter key press (key down only), or IME_NULL with no key
        // event, which some keyboards send for Enter.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ||
            (event == null && actionId == EditorInfo.IME_NULL))
        {
          // Dismissing does not fire the cancel listener, so scanning must be restarted here. In
          // inventory mode addBarcodeResult opens a quantity dialog for any non-empty entry, and
          // that dialog's dismiss listener restarts scanning instead.
          dialog.dismiss();

          String s = textView.getText().toString();
          // Manual text is always typed as EAN_13, so a 13-digit entry starting with 0 is turned
          // into UPC-A and anything else keeps EAN_13 whatever its length. manual=true keeps the
          // entry even when extensions are expected.
          addBarcodeResult(s, BarcodeFormat.EAN_13, null, null, true);

          if (!BarryApplication.getPrefs().inventoryModeEnabled() || TextUtils.isEmpty(s)) {
            startScanning();
            return true;
          }

          return false;
        }

        // Other editor actions are reported as handled, so the field takes no default action for
        // them.
        return true;
      }
    });

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        startScanning();
      }
    });

    dialog.show();
    dialog.getWindow().setGravity(Gravity.TOP);
  }

  /**
   * Detaches this listener so each barcode reports its lookup once, then redraws the list so its
   * details from recentScannedDetails can appear.
   */
  @Override
  public void barcodeDidCompleteLookUp(Barcode barcode)
  {
    barcode.setBarcodeLookupListener(null);

    mRecentAdapter.notifyDataSetChanged();
  }

  @Override
  public void XMPPStatusDidChange(XMPPService xmppService, XMPPStatus connectionStatus)
  {
    refreshConnectionButton();
  }

  /**
   * Does nothing until the service is known; the icon comes from the drawable that the current
   * status names.
   */
  private void refreshConnectionButton()
  {
    if (mXMPPService != null) {
      XMPPStatus status = mXMPPService.getCurrentConnectionStatus();
      Drawable drawable = getResources().getDrawable(status.drawableID());
      mConnectionButton.setImageDrawable(drawable);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    BarryApplication.registerXMPPAvailabilityListener(this);
  }

  /**
   * Removes the status listener a second time after onPause, and stops availability callbacks
   * until the next onStart.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (mXMPPService != null) {
      mXMPPService.unregisterXMPPServiceListener(this);
    }

    BarryApplication.unregisterXMPPAvailabilityListener(this);
  }

  private void refreshQuantityButton()
  {
    if (BarryApplication.getPrefs().inventoryModeEnabled()) {
      mQuantityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_inventory_mode));
    } else {
      mQuantityButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_inventory_mode_disabled));
    }
  }

  private void refreshScanTypeButton()
  {
    // The icon follows the drawable of the stored scan type.
    mScanTypeButon.setImageDrawable(getActivity().getResources().getDrawable(BarryApplication.getPrefs().scanFor().drawableID()));
  }

  /**
   * Maps the stored scan type to the decoder formats. The five media types use EAN-13 alone,
   * COMIC_EXT adds the add-on extension, QRCODE uses QR alone, and OTHER builds the list from one
   * pref per format, so it can end up empty.
   */
  private void setSymbology()
  {
    List<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();

    Prefs prefs = BarryApplication.getPrefs();

    switch(prefs.scanFor()) {
      case MOVIE:
      case MUSIC:
      case BOOK:
      case COMIC:
      case GAME:
        decodeFormats.add(BarcodeFormat.EAN_13);
        break;

      case COMIC_EXT:
        decodeFormats.add(BarcodeFormat.EAN_13);
        decodeFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        break;

      case QRCODE:
        decodeFormats.add(BarcodeFormat.QR_CODE);
        break;

      case OTHER:
        if (prefs.UPCEEnabled()) {
          decodeFormats.add(BarcodeFormat.UPC_E);
        }
        if (prefs.EAN8Enabled()) {
          decodeFormats.add(BarcodeFormat.EAN_8);
        }
        if (prefs.EAN13Enabled()) {
          decodeFormats.add(BarcodeFormat.EAN_13);
        }
        if (prefs.QRCODEEnabled()) {
          decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        if (prefs.CODE128Enabled()) {
          decodeFormats.add(BarcodeFormat.CODE_128);
        }
        if (prefs.CODE39Enabled()) {
          decodeFormats.add(BarcodeFormat.CODE_39);
        }
        if (prefs.CODE93Enabled()) {
          decodeFormats.add(BarcodeFormat.CODE_93);
        }
        if (prefs.DATAMATRIXEnabled()) {
          decodeFormats.add(BarcodeFormat.DATA_MATRIX);
        }
        if (prefs.ITFEnabled()) {
          decodeFormats.add(BarcodeFormat.ITF);
        }
        if (prefs.RSS14Enabled()) {
          decodeFormats.add(BarcodeFormat.RSS_14);
        }
        if (prefs.extensionEnabled()) {
          decodeFormats.add(BarcodeFormat.UPC_EAN_EXTENSION);
        }
        break;
    }

    // Tells the superclass whether the list holds only one-dimensional formats, as judged by
    // BarcodeFormatUtil; decodeFormats is the superclass field the decoder uses, and
    // addBarcodeResult reads it too.
    setOptimizeForOneDimensionalScanning(BarcodeFormatUtil.onlyHasOneDimensionalCodes(decodeFormats));
    this.decodeFormats = decodeFormats;
  }

  /**
   * Common path for camera and manual codes. Empty data returns before any sound or change, and
   * the code is normalised and filtered for extensions. It is then matched against recents and
   * stored codes, and the inventory and duplicate prefs pick one of four outcomes.
   */
  private void addBarcodeResult(String data, BarcodeFormat barcodeType, String extensionData, BarcodeFormat extensionType, boolean manual)
  {
    if (TextUtils.isEmpty(data)) {
      return;
    }

    Barcode barcode = new Barcode(getActivity());

    // data is non-empty here, so charAt(0) is in range even though the length check comes after
    // it.
    if (barcodeType == BarcodeFormat.EAN_13 && data.charAt(0) == '0' && data.length() == 13) {
      barcode.data = data.substring(1);
      barcode.barcodeType = BarcodeFormat.UPC_A;
    } else {
      barcode.data = data;
      barcode.barcodeType = barcodeType;
    }

    // Extension data is kept only when the current symbology includes UPC_EAN_EXTENSION. With it
    // enabled, a scan without extension text is dropped, but a manual entry is kept without one.
    // Without it, extensionData is ignored.
    if (extensionData == null || !decodeFormats.contains(BarcodeFormat.UPC_EAN_EXTENSION)) {
      // when extensions are expected, scans without extension data are ignored (manual entries excepted)
      if (!manual && decodeFormats.contains(BarcodeFormat.UPC_EAN_EXTENSION)) {
        return;
      }
    } else {
      barcode.extensionData = extensionData;

      // A 5- or 2-character add-on gets extensionType UPC_EAN_EXTENSION; other lengths keep the
      // text but leave extensionType as Barcode sets it.
      if (extensionData.length() == 5) {
        barcode.extensionType = BarcodeFormat.UPC_EAN_EXTENSION;
      } else if (extensionData.length() == 2) {
        barcode.extensionType = BarcodeFormat.UPC_EAN_EXTENSION;
      }
    }

    // The item type follows the scan type selected at the time of the read, not at the time of any
    // later quantity dialog.
    barcode.itemType = ScanType.itemTypeForScanType(BarryApplication.getPrefs().scanFor());

    // Duplicates are found by full barcode (main code plus extension), first among the recents,
    // then among the stored codes.
    Barcode existingRecentBarcode = null;
    for (Barcode b : mRecentBarcodes) {
      if (barcode.getFullBarcode().equals(b.getFullBarcode())) {
        existingRecentBarcode = b;
        break;
      }
    }

    if (existingRecentBarcode == null) {
      for (Barcode b : mPreviousCodes) {
        if (barcode.getFullBarcode().equals(b.getFullBarcode())) {
          existingRecentBarcode = b;
          break;
        }
      }
    }

    // Outcomes: a new code, or a repeat when duplicates are allowed, is stored as a new record,
    // after a quantity prompt in inventory mode. A repeat with duplicates off adds to the existing
    // record's quantity in inventory mode, and otherwise only shows the status line.
    boolean allowDuplicates = BarryApplication.getPrefs().allowDuplicates();
    boolean inventoryMode = BarryApplication.getPrefs().inventoryModeEnabled();

    // Inventory mode with a new code, or a repeat when duplicates are allowed: ask for a quantity.
    // Nothing is inserted, looked up or broadcast until the quantity is confirmed, but the code
    // goes into the recents right away and leaves them again if the dialog is cancelled.
    if ((existingRecentBarcode == null && inventoryMode) || (existingRecentBarcode != null && allowDuplicates && inventoryMode)) {
      final Barcode newBarcode = barcode;

      beep();
      vibrate();

      // The code joins the recents before the dialog opens so the list shows it while the quantity
      // is entered.
      addBarcodeToRecents(newBarcode);

      stopScanning();

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Enter the Quantity for " + newBarcode.getFullBarcode());

      final EditTextDelayedFocus textField = new EditTextDelayedFocus(getActivity());
      textField.setDelay(200);
      textField.setSelectAllOnFocus(true);
      textField.setHint("Quantity");
      textField.setText(Integer.toString(newBarcode.getQuantity()));
      textField.setImeActionLabel("Set", KeyEvent.KEYCODE_ENTER);
      textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      textField.setInputType(InputType.TYPE_CLASS_NUMBER);
      textField.setFocusable(true);

      builder.setView(textField);

      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface)
        {
          // Resets the field on each show to the barcode's current quantity, the value Barcode
          // gives a new instance.
          textField.setText(Integer.toString(newBarcode.getQuantity()));
          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
          InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          textField.requestFocus();
          mgr.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
          textField.selectAll();
        }
      });

      textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
        {
          if (actionId == EditorInfo.IME_ACTION_DONE ||
            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
          {
            // Non-digits are stripped: "1,200" gives 1200. Empty text, or digits too large for an
            // int, leave quantity at 0, and that 0 is still stored.
            String text = textView.getText().toString().replaceAll("\\D+", "");
            int quantity = 0;
            try {
              quantity = Integer.parseInt(text);
            } catch (NumberFormatException e) {}

            newBarcode.setQuantity(quantity);

            // Storing comes before mPreviousCodes is extended, and both come before the lookup
            // whose callback redraws the list.
            Barcode.insertBarcodeWithBarcodeResults(newBarcode);
            mPreviousCodes.add(newBarcode);
            newBarcode.setBarcodeLookupListener(BarryScanFragment.this);
            newBarcode.performLookup();

            // Dismissing fires the dismiss listener below, which restarts scanning.
            dialog.dismiss();

            List<Barcode> sendMe = new ArrayList<Barcode>();
            sendMe.add(newBarcode);

            if (mXMPPService != null) {
              mXMPPService.broadcastBarcodes(sendMe);
            }

            if (mScanListener != null) {
              mScanListener.onBarryScanBarcodeRead();
            }
          }

          return false;
        }
      });

      // Cancelling also dismisses the dialog, so this one listener restarts scanning after both
      // confirm and cancel.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
          startScanning();
        }
      });

      // A cancelled code was never stored, so it leaves the recents again.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          mRecentBarcodes.remove(newBarcode);
          mRecentAdapter.notifyDataSetChanged();
        }
      });

      dialog.show();
      dialog.getWindow().setGravity(Gravity.TOP);
    } else if ((existingRecentBarcode == null && !inventoryMode) || (existingRecentBarcode != null && allowDuplicates && !inventoryMode)) {
      // Stored and added to mPreviousCodes at once, so an immediate rescan of the same code is
      // already seen as a duplicate.
      Barcode.insertBarcodeWithBarcodeResults(barcode);
      mPreviousCodes.add(barcode);
      barcode.setBarcodeLookupListener(this);
      barcode.performLookup();

      beep();
      vibrate();

      addBarcodeToRecents(barcode);

      List<Barcode> sendMe = new ArrayList<Barcode>();
      sendMe.add(barcode);

      if (mXMPPService != null) {
        mXMPPService.broadcastBarcodes(sendMe);
      } else {
        // Without a service the code is still stored and kept in the recents, but it is not
        // broadcast.
        Log.d(LOG, "Could not send barcode, mXMPPService is null");
      }

      if (mScanListener != null) {
        mScanListener.onBarryScanBarcodeRead();
      }
    } else if (existingRecentBarcode != null && !allowDuplicates && inventoryMode) {
      beep();
      vibrate();

      // The existing record object is appended to the recents, so the list shows its updated
      // quantity once redrawn.
      addBarcodeToRecents(existingRecentBarcode);

      stopScanning();

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // The title shows the quantity before the addition; the field offers 1 as the amount to add.
      builder.setTitle("Update the quantity (" + existingRecentBarcode.getQuantity() + ") for " + existingRecentBarcode.getFullBarcode() + " by adding:");

      final EditTextDelayedFocus textField = new EditTextDelayedFocus(getActivity());
      textField.setDelay(200);
      textField.setSelectAllOnFocus(true);
      textField.setHint("Quantity");
      textField.setText("1");
      textField.setImeActionLabel("Set", KeyEvent.KEYCODE_ENTER);
      textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
      textField.setInputType(InputType.TYPE_CLASS_NUMBER);
      textField.setFocusable(true);

      builder.setView(textField);

      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface)
        {
          textField.setText("1");
          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
          InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          textField.requestFocus();
          mgr.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
          textField.selectAll();
        }
      });

      final Barcode finalExistingBarcode = existingRecentBarcode;

      textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
          if (actionId == EditorInfo.IME_ACTION_DONE ||
              (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN))
          {
            String text = textView.getText().toString().replaceAll("\\D+", "");
            int quantity = 0;
            try {
              quantity = Integer.parseInt(text);
            } catch (NumberFormatException e) {}

            // Example: stored quantity 4 and an entry of "3" give 7, which is saved and shown in
            // the toast.
            finalExistingBarcode.setQuantity(finalExistingBarcode.getQuantity() + quantity);
            finalExistingBarcode.save();

            Toast.makeText(getActivity(), "Quantity for " + finalExistingBarcode.getFullBarcode() + " updated to " + finalExistingBarcode.getQuantity(), Toast.LENGTH_LONG).show();

            dialog.dismiss();

            // only the added amount is sent
            Barcode sendBarcode = finalExistingBarcode.duplicate();
            sendBarcode.setQuantity(quantity);

            List<Barcode> sendMe = new ArrayList<Barcode>();
            sendMe.add(sendBarcode);

            if (mXMPPService != null) {
              mXMPPService.broadcastBarcodes(sendMe);
            }

            if (mScanListener != null) {
              mScanListener.onBarryScanBarcodeRead();
            }
          }

          return false;
        }
      });

      dialog.show();

      // Set after show but before any dismissal can happen, so confirming or cancelling still
      // restarts scanning; a cancel changes nothing, so there is no cancel listener here.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface)
        {
          startScanning();
        }
      });

      dialog.getWindow().setGravity(Gravity.TOP);
    } else if (existingRecentBarcode != null && !allowDuplicates) {
      mStatusView.setVisibility(View.VISIBLE);
      mStatusView.setText("Barcode has already been scanned");

      // Cancelling the old timer keeps it from hiding a newer message early, so each repeat gets
      // the full 1250 ms.
      if (mAlreadyScannedTimer != null) {
        mAlreadyScannedTimer.cancel();
        mAlreadyScannedTimer = null;
      }

      mAlreadyScannedTimer = new Timer();
      mAlreadyScannedTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            Activity activity = getActivity();
            if (activity == null) {
              return;
            }
            activity.runOnUiThread(new Runnable () {
              @Override
              public void run() {
                mStatusView.setVisibility(View.GONE);
                mAlreadyScannedTimer = null;
              }
            });
          }
        },
        1250
      );
    }
  }

  /**
   * Creates and prepares the player once and reuses it. The completion listener rewinds to 0 so
   * the next start replays from the beginning. If loading fails the player stays null, so the next
   * beep tries again.
   */
  private void beep()
  {
    if (BarryApplication.getPrefs().soundEnabled()) {
      if (mMediaPlayer == null) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.seekTo(0);
          }
        });

        AssetFileDescriptor file = getActivity().getResources().openRawResourceFd(R.raw.beep);
        try {
          mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
          file.close();
          mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
          mMediaPlayer.prepare();
        } catch (IOException e) {
          Log.w(LOG, e);
          mMediaPlayer = null;
        }
      }

      if (mMediaPlayer != null) {
        mMediaPlayer.start();
      }
    }
  }

  private void vibrate()
  {
    // Vibrates for 200 ms when the pref allows it and the service exists.
    if (BarryApplication.getPrefs().vibrateEnabled()) {
      Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
        vibrator.vibrate(200);
      }
    }
  }

  /**
   * Example: recents [A, B, C] plus D becomes [B, C, D].
   */
  private void addBarcodeToRecents(Barcode barcode)
  {
    if (mRecentBarcodes.size() >= MAX_RECENT) {
      mRecentBarcodes.remove(0);
    }

    mRecentBarcodes.add(barcode);

    mRecentAdapter.notifyDataSetChanged();
  }

  /**
   * Rows are disabled so they cannot be clicked. Each row shows the full barcode plus " - details"
   * when the item type is looked up and the details are non-empty.
   */
  private BaseAdapter mRecentAdapter = new BaseAdapter() {
    @Override
    public int getCount()
    {
      return mRecentBarcodes.size();
    }

    @Override
    public Object getItem(int i)
    {
      return mRecentBarcodes.get(i);
    }

    @Override
    public long getItemId(int i)
    {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      TextView v;
      if (view == null) {
        v = (TextView)getActivity().getLayoutInflater().inflate(R.layout.recent_scan_cell, null);
      } else {
        v = (TextView)view;
      }

      Barcode b = mRecentBarcodes.get(i);

      String text = b.getFullBarcode();
      String recent = b.recentScannedDetails();

      if (b.itemType.shouldLookup() && recent.length() > 0) {
        text = text + " - " + recent;
      }

      v.setText(text);

      return v;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      return false;
    }

    @Override
    public boolean isEnabled(int i)
    {
      return false;
    }
  };

  /**
   * Registers for status changes at once, so the icon tracks the connection from here on.
   */
  @Override
  public void onXMPPAvailable(XMPPService xmppService)
  {
    mXMPPService = xmppService;
    mXMPPService.registerXMPPServiceListener(this);
    refreshConnectionButton();
  }

  @Override
  public void onXMPPUnavailable()
  {
    // Only drops the reference; later scans are stored but not broadcast until the service is
    // available again.
    mXMPPService = null;
  }

  /**
   * Lists every ScanType in declaration order, ticking the current pref, so row positions match
   * the index read by the dialog in showScanTypeDialog.
   */
  private class ScanForAdapter extends BaseAdapter
  {
    private Activity mContext;

    public ScanForAdapter(Activity c)
    {
      mContext = c;
    }

    @Override
    public int getCount()
    {
      return ScanType.values().length;
    }

    @Override
    public Object getItem(int i)
    {
      return ScanType.values()[i];
    }

    @Override
    public long getItemId(int i)
    {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      ScanForCell cell;

      if (view == null) {
        cell = new ScanForCell(mContext);
      } else {
        cell = (ScanForCell)view;
      }

      cell.setText(ScanType.values()[i].prettyName());
      cell.setImage(ScanType.values()[i].drawableID());
      cell.setTickEnabled(ScanType.values()[i] == BarryApplication.getPrefs().scanFor());

      return cell;
    }
  }

}
