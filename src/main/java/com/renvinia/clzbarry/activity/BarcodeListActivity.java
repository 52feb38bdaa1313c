/*
 * An Android activity that lists stored barcodes in seven sections, one per item type, narrowed by
 * a sent-filter saved in the app preferences. reloadList queries each section and rebuilds a
 * MergeAdapter with one ItemAdapter per section, and selectionChanged and refreshButtonEnables
 * then derive header and button states from each barcode's saved selected flag. A static edit-mode
 * flag switches between two toolbar pairs and changes what a tap on a row does. The XMPP service
 * arrives through the application's availability callbacks and is used to send selected barcodes
 * and to show connection status. The scan fragment goes onto the back stack, and every back-stack
 * change reloads the list.
 */
package com.renvinia.clzbarry.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvinia.clzbarry.Barcode;
import com.renvinia.clzbarry.BarcodeExporter;
import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.enums.ItemType;
import com.renvinia.clzbarry.enums.SentFilter;
import com.renvinia.clzbarry.enums.XMPPStatus;
import com.renvinia.clzbarry.fragment.BarryScanFragment;
import com.renvinia.clzbarry.service.XMPPService;
import com.renvinia.clzbarry.ui.BarcodeCell;
import com.renvinia.clzbarry.ui.DisableableImageButton;
import com.renvinia.clzbarry.ui.EditTextDelayedFocus;
import com.renvinia.clzbarry.ui.FilterCell;
import com.renvinia.clzbarry.ui.HeaderCell;
import com.commonsware.cwac.merge.MergeAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for XMPP status changes, scan-fragment events, back-stack changes and XMPP
 * service availability, so each of these can refresh the list or the connection icons.
 */
public class BarcodeListActivity extends AppCompatActivity implements
		XMPPService.XMPPServiceListener, BarryScanFragment.BarryScanFragmentListener,
		FragmentManager.OnBackStackChangedListener, BarryApplication.XMPPAvailabilityListener {
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult to tell which
	 * request is answering.
	 */
	private static final int PERMISSION_REQUEST_CODE_CAMERA = 235;
	private static final int PERMISSION_REQUEST_CODE_STORAGE = 236;
	public static final String TAG = "BarcodeListActivity";

	private boolean shouldRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shouldRefresh = true;
		setContentView(R.layout.barcodelist);
		findUIViews();
		// The seven slots stay null until reloadList fills them in onResume. Slot i pairs with
		// headerCells[i] and with ItemAdapter(i).
		sections = new Barcode[7][];
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a barcode row toggles and saves its selection in edit mode. Outside edit
				// mode it opens the first URL word in the barcode, or else starts a lookup.
				if (view instanceof BarcodeCell) {
					BarcodeCell cell = (BarcodeCell) view;
					Barcode barcode = cell.getBarcode();
					if (barcode == null) return;
					if (mInEditMode) {
						barcode.selected = !barcode.selected;
						barcode.save();
						cell.updateView();
						selectionChanged();
					} else {
						// For example, a barcode text of "ABC 123" has no word that parses as a
						// URL, so it goes to performLookup instead of a browser.
						if (extractURL(barcode.getFullBarcode()) != null) {
							String url = extractURL(barcode.getFullBarcode());
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							startActivity(i);
						} else {
							// The listener is attached before the lookup starts, so a finished
							// lookup refreshes the merged list.
							barcode.setBarcodeLookupListener(mBarcodeLookupListener);
							barcode.performLookup();
						}
					}
				} else if (view instanceof HeaderCell) {
					// Tapping a header does something only in edit mode, because isEnabled keeps
					// headers disabled outside it.
					if (mInEditMode) {
						HeaderCell cell = (HeaderCell) view;
						Barcode[] barcodes = sections[cell.getArrayNum()];
						int selectedCount = 0;
						for (Barcode barcode : barcodes) {
							if (barcode.selected) {
								selectedCount++;
							}
						}
						// Selects the whole section unless all of it is already selected. With 2
						// of 3 selected, 2 != 3 gives true and all three become selected; with 3
						// of 3, every barcode is deselected.
						boolean selection = selectedCount != barcodes.length;
						for (Barcode barcode : barcodes) {
							barcode.selected = selection;
							barcode.save();
							// Each barcode is saved, then flagged changed and its observers
							// notified, so whatever observes it can redraw; no cell is updated
							// directly on this path.
							barcode.setChanged();
							barcode.notifyObservers();
						}
						selectionChanged();
					}
				}
			}
		});
		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on a barcode opens a quantity dialog. Long presses on headers do
				// nothing, yet true is still returned, so the press counts as handled.
				if (view instanceof BarcodeCell) {
					final Barcode selectedBarcode = ((BarcodeCell) view).getBarcode();
					final AlertDialog.Builder alert = new AlertDialog.Builder(BarcodeListActivity.this);
					alert.setTitle("Set Quantity for " + selectedBarcode.getFullBarcode());

					final EditTextDelayedFocus textField = new EditTextDelayedFocus(BarcodeListActivity.this);
					textField.setDelay(300);
					textField.setHint("Quantity");
					textField.setSelectAllOnFocus(true);
					textField.setText(Integer.toString(selectedBarcode.getQuantity()));
					textField.setImeActionLabel("Set", KeyEvent.KEYCODE_ENTER);
					textField.setInputType(InputType.TYPE_CLASS_NUMBER);
					textField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					textField.setFocusable(true);
					alert.setView(textField);
					final AlertDialog dialog = alert.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							// The text is set again to the current quantity each time the dialog
							// shows, so it matches the stored value.
							textField.setText(Integer.toString(selectedBarcode.getQuantity()));
							// Clearing these window flags lets the dialog window take focus and
							// lets the soft keyboard appear for the text field.
							dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							textField.requestFocusDelayed();
							textField.selectAll();
						}
					});
					textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Every non-digit is stripped before parsing: "1,200" becomes 1200 and
							// "-5" becomes 5. An empty result, or digits too large for an int,
							// throw and fall back to 0.
							String strValue = v.getText().toString().replaceAll("\\D+", "");
							int value;
							try {
								value = Integer.parseInt(strValue);
							} catch (NumberFormatException e) {
								value = 0;
							}
							selectedBarcode.setQuantity(value);
							selectedBarcode.save();
							dialog.dismiss();
							((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
							// Redraws the rows so the cell shows the new quantity.
							mergeAdapter.notifyDataSetChanged();
							return true;
						}
					});
					dialog.show();
				}
				return true;
			}
		});

		// The filter buttons in the normal and edit bottom toolbars open the same popup.
		mFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterPopUp();
			}
		});
		mScanButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showScanScreen();
			}
		});

		// The action button enters edit mode and the cancel button leaves it. Both go through
		// toggleEdit.
		mActionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEdit();
			}
		});

		mFilterButtonTwo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterPopUp();
			}
		});

		mDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doDelete();
			}
		});

		mExportButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doExport();
			}
		});

		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doSend();

			}
		});

		mSelectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelection();
			}
		});

		mSettingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettings();
			}
		});
		mHelpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelp();
			}
		});

		// The connection buttons in the normal and edit top toolbars both flip the
		// force-disconnect preference.
		mConnectionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleConnection();
			}
		});
		mConectionEditButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleConnection();
			}
		});

		mCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleEdit();
			}
		});

		// The header order must match the ItemType order used in reloadList, because both are
		// indexed by the same section number.
		headerCells[0] = new HeaderCell(this, 0, "DVDs/Blu-Ray Discs");
		headerCells[1] = new HeaderCell(this, 1, "CDs");
		headerCells[2] = new HeaderCell(this, 2, "Books");
		headerCells[3] = new HeaderCell(this, 3, "Comic Books");
		headerCells[4] = new HeaderCell(this, 4, "Video Games");
		headerCells[5] = new HeaderCell(this, 5, "QR-Codes");
		headerCells[6] = new HeaderCell(this, 6, "Custom");

		// mInEditMode is static, so a recreated activity sets its headers to the mode already in
		// effect. false is passed here, while toggleEdit passes whether the cell is attached to a
		// parent.
		for (HeaderCell cell : headerCells) {
			if (mInEditMode)
				cell.expand(false);
			else
				cell.shrink(false);
		}

		// The restored position is applied and cleared by the first reloadList, in onResume.
		if (savedInstanceState != null) {
			listIndex = savedInstanceState.getInt("listIndex");
			listTop = savedInstanceState.getInt("listTop");
		}

		mBottomToolbar.setVisibility(mInEditMode ? View.GONE : View.VISIBLE);
		mBottomEditToolbar.setVisibility(mInEditMode ? View.VISIBLE : View.GONE);

		refreshManualTexts();
		refreshToolbars();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers on start and unregisters in onStop. The service listener itself is added in
		// onXMPPAvailable.
		BarryApplication.registerXMPPAvailabilityListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// mXMPPService may be null when no service has been announced, so the unregister call is
		// guarded.
		if (mXMPPService != null) mXMPPService.unregisterXMPPServiceListener(this);
		BarryApplication.unregisterXMPPAvailabilityListener(this);
	}

	/**
	 * Must run after setContentView and before the click listeners are set. Buttons are looked up
	 * inside their own toolbar, so their ids only need to be unique within that toolbar.
	 */
	private void findUIViews() {
		mTopToolbar = findViewById(R.id.barcodeList_topToolbar);
		mTopEditToolbar = findViewById(R.id.barcodeList_topEditToolbar);

		mListView = findViewById(android.R.id.list);

		mBottomToolbar = findViewById(R.id.barcodelist_toolbar);
		mFilterButton = mBottomToolbar.findViewById(R.id.barcodelist_filterButton);
		mScanButton = mBottomToolbar.findViewById(R.id.barcodelist_scanButton);
		mActionButton = mBottomToolbar.findViewById(R.id.barcodelist_actionButton);

		mBottomEditToolbar = findViewById(R.id.barcodelist_edittoolbar);
		mFilterButtonTwo = mBottomEditToolbar.findViewById(R.id.barcodelist_filterButtonTwo);

		mTopLeftManualText = findViewById(R.id.barcodelist_manual_topleft);
		mTopRightManualText = findViewById(R.id.barcodelist_manual_topright);
		mBottomLeftManualText = findViewById(R.id.barcodelist_manual_bottomleft);
		mBottomMidManualText = findViewById(R.id.barcodelist_manual_bottomcenter);
		mBottomRightManualText = findViewById(R.id.barcodelist_manual_bottomright);

		mDeleteButton = mBottomEditToolbar.findViewById(R.id.barcodelist_deleteButton);
		mExportButton = mBottomEditToolbar.findViewById(R.id.barcodelist_exportButton);
		mSendButton = mBottomEditToolbar.findViewById(R.id.barcodelist_sendButton);
		mSelectAllButton = mBottomEditToolbar.findViewById(R.id.barcodelist_selectAllButton);

		mSettingsButton = mTopToolbar.findViewById(R.id.barcodeList_settingsButton);
		mHelpButton = mTopToolbar.findViewById(R.id.barcodeList_helpButton);
		mConnectionButton = mTopToolbar.findViewById(R.id.barcodeList_connectionButton);
		mConectionEditButton = mTopEditToolbar.findViewById(R.id.barcodeList_connectionButtonEdit);

		mCancelButton = mTopEditToolbar.findViewById(R.id.barcodeList_cancelButton);

		mBarryLogoImageView = findViewById(R.id.barcodeList_barryLogo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the first visible row and the pixel offset of its top edge, so the same scroll
		// position can be restored.
		int index = getListView().getFirstVisiblePosition();
		View scrollView = getListView().getChildAt(0);
		int top = (scrollView == null) ? 0 : scrollView.getTop();
		outState.putInt("listIndex", index);
		outState.putInt("listTop", top);
	}

	/**
	 * Collects selected barcodes in section order. Every section must already be filled by
	 * reloadList.
	 */
	private List<Barcode> getSelectedBarcodesInList() {
		List<Barcode> selectedBarcodes = new ArrayList<Barcode>();
		for (Barcode[] array : sections) {
			for (Barcode code : array) {
				if (code.selected)
					selectedBarcodes.add(code);
			}
		}
		return selectedBarcodes;
	}

	private List<Barcode> getAllBarcodes() {
		List<Barcode> allBarcodes = new ArrayList<Barcode>();
		for (Barcode[] array : sections) {
			for (Barcode code : array) {
				allBarcodes.add(code);
			}
		}
		return allBarcodes;
	}

	/**
	 * Each section is queried with the same filter, read once, so all seven sections stay
	 * consistent even if the preference changes during the reload.
	 */
	private void reloadList() {
		SentFilter currentFilter = BarryApplication.getPrefs().filter();
		sections[0] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.MOVIE, currentFilter);
		sections[1] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.MUSIC, currentFilter);
		sections[2] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.BOOK, currentFilter);
		sections[3] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.COMIC, currentFilter);
		sections[4] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.GAME, currentFilter);
		sections[5] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.QR_CODE, currentFilter);
		sections[6] = Barcode.getBarcodesForType(BarcodeListActivity.this,
				ItemType.OTHER, currentFilter);

		// A new MergeAdapter is built on each reload. Each ItemAdapter reads its section by index,
		// so the sections must be filled before the adapters are built.
		mergeAdapter = new MergeAdapter();
		for (int i = 0; i < sections.length; i++) {
			mergeAdapter.addAdapter(new ItemAdapter(i));
		}

		setListAdapter(mergeAdapter);
		// selectionChanged may call toggleEdit, which uses mergeAdapter, so it has to run after
		// the new adapter is set.
		selectionChanged();
		// The scroll position is restored unless both the index and the pixel offset are zero.
		// Both are reset afterwards, so a saved position is applied to one reload only.
		if (listIndex != 0 || listTop != 0) {
			getListView().setSelectionFromTop(listIndex, listTop);
			listIndex = 0;
			listTop = 0;
		}
		refreshButtonEnables();
	}

	/**
	 * Marks a header as selected when every barcode in its section is selected. An empty section
	 * gives 0 == 0 and is marked selected too.
	 */
	private void selectionChanged() {
		ArrayList<Barcode> selectedCodes = new ArrayList<Barcode>();
		int totalNumberOfCodes = 0;
		for (int i = 0; i < sections.length; i++) {
			Barcode[] section = sections[i];
			int totalCount = 0;
			int selectedCount = 0;
			for (Barcode barcode : section) {
				totalCount++;
				if (barcode.selected) {
					selectedCodes.add(barcode);
					selectedCount++;
				}
				totalNumberOfCodes++;
			}
			headerCells[i].setSelected(totalCount == selectedCount);
		}
		Log.d(TAG, "Totalcodes: " + totalNumberOfCodes + " selected: " + selectedCodes.size());
		// Send, delete and export need at least one selected barcode. Select-all only needs the
		// list to be non-empty.
		if (selectedCodes.size() > 0) {
			mSendButton.setEnabled(true);
			mDeleteButton.setEnabled(true);
			mExportButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
			mDeleteButton.setEnabled(false);
			mExportButton.setEnabled(false);
		}
		if (totalNumberOfCodes > 0) {
			mSelectAllButton.setEnabled(true);
		} else {
			mSelectAllButton.setEnabled(false);
			// When the list becomes empty, for example after deleting every barcode, edit mode is
			// left automatically.
			if (mInEditMode)
				toggleEdit();
		}
		refreshButtonEnables();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads on every resume, so changes made in settings or elsewhere appear when the user
		// returns.
		reloadList();
		refreshConnectionButtons();
		// The back-stack listener is added here and removed in onPause, so it is active only while
		// the activity is in the foreground.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is captured on pause so that the reload in onResume can restore it.
		listIndex = getListView().getFirstVisiblePosition();
		View scrollView = getListView().getChildAt(0);
		listTop = (scrollView == null) ? 0 : scrollView.getTop();
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.barcodelist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the support mail subject from a fixed prefix, the app version, the device model and
	 * the OS release. For example, version 1.0, model ModelX and release 8.0 give the prefix
	 * followed by "v1.0 - ModelX 8.0 ".
	 */
	private void openEmailIntent() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		String subject = "";
		subject += "[CLZ Barry] ";
		try {
			// If the package lookup fails, the stack trace is printed and the subject simply has
			// no version part.
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.renvinia.clzbarry", 0);
			String versionName = packageInfo.versionName;
			if (versionName != null) {
				subject += "v" + versionName + " - ";
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if (Build.MODEL != null && Build.MODEL.length() > 0) {
			subject += Build.MODEL + " ";
		}
		if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() > 0) {
			subject += Build.VERSION.RELEASE + " ";
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				"support@helpdesk.example"
		});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		this.startActivity(Intent.createChooser(emailIntent, "Send E-Mail..."));
	}

	/**
	 * Static, so its value outlives a single activity instance. ItemAdapter and the click
	 * listeners read it to decide how rows behave.
	 */
	public static boolean mInEditMode;

	/**
	 * Expands or shrinks each header. Then it refreshes rows, hint labels and toolbars, so all of
	 * them match the new mode.
	 */
	private void toggleEdit() {
		mInEditMode = !mInEditMode;
		for (HeaderCell cell : headerCells) {
			if (mInEditMode)
				cell.expand(cell.getParent() != null);
			else
				cell.shrink(cell.getParent() != null);
		}
		mergeAdapter.notifyDataSetChanged();
		refreshManualTexts();
		refreshToolbars();
	}

	/**
	 * Exactly one toolbar of each top and bottom pair is visible, chosen by the mode.
	 */
	private void refreshToolbars() {
		mTopToolbar.setVisibility(mInEditMode ? View.GONE : View.VISIBLE);
		mTopEditToolbar.setVisibility(mInEditMode ? View.VISIBLE : View.GONE);
		mBottomToolbar.setVisibility(mInEditMode ? View.GONE : View.VISIBLE);
		mBottomEditToolbar.setVisibility(mInEditMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public void XMPPStatusDidChange(XMPPService service, XMPPStatus status) {
		// Only the connection icons depend on the status, so nothing else is refreshed.
		refreshConnectionButtons();
	}

	@Override
	public void onBackStackChanged() {
		// The scan fragment is pushed and popped through the back stack, so barcodes scanned there
		// appear as soon as the stack changes.
		reloadList();
	}

	@Override
	public void onXMPPAvailable(XMPPService xmppService) {
		// Registers for status changes before refreshing, so later changes keep the icons current.
		mXMPPService = xmppService;
		mXMPPService.registerXMPPServiceListener(this);
		refreshConnectionButtons();
	}

	@Override
	public void onXMPPUnavailable() {
		mXMPPService = null;
		refreshConnectionButtons();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode, the first back press leaves edit mode instead of closing the activity. A
		// repeat count of 0 keeps a held key from toggling again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mInEditMode) {
				toggleEdit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Returns the first whitespace-separated word that parses as a URL, or null
	private String extractURL(String text) {
		if (text == null)
			return null;
		for (String word : text.split("\\s")) {
			try {
				return new URL(word).toString();
			} catch (MalformedURLException e) {
				// not a URL, try the next word
			}
		}
		return null;
	}

	/**
	 * Created once per activity in onCreate and reused by every reload, so header state survives
	 * list rebuilds.
	 */
	final HeaderCell[] headerCells = new HeaderCell[7];

	Barcode[][] sections;

	/**
	 * A finished image download or lookup redraws the list. The null check covers callbacks that
	 * arrive before the first reloadList.
	 */
	private Barcode.BarcodeImageDownloadListener mBarcodeImageDownloadListener = new Barcode.BarcodeImageDownloadListener() {
		@Override
		public void barcodeDidDownloadImage(Barcode barcode) {
			if (mergeAdapter != null)
				mergeAdapter.notifyDataSetChanged();
		}
	};

	private Barcode.BarcodeLookupListener mBarcodeLookupListener = new Barcode.BarcodeLookupListener() {
		@Override
		public void barcodeDidCompleteLookUp(Barcode barcode) {
			if (mergeAdapter != null)
				mergeAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Adapts one section: position 0 is its header and positions 1..n are its barcodes. With 3
	 * barcodes, getCount is 4 and position 2 maps to index 1. An empty section adds no rows, not
	 * even a header.
	 */
	private class ItemAdapter extends BaseAdapter {

		private int arrayNum;

		public ItemAdapter(int arrayNum) {
			// Fails at once if the section has not been loaded, instead of failing later during
			// drawing.
			if (sections[arrayNum] == null)
				throw new NullPointerException();
			this.arrayNum = arrayNum;
		}

		public View getHeaderView() {
			headerCells[arrayNum].setSelectionMode(mInEditMode);
			return headerCells[arrayNum];
		}

		@Override
		public int getCount() {
			if (sections[arrayNum].length > 0)
				return  1 + sections[arrayNum].length;
			else
				return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// In edit mode every row is enabled, so header taps reach the click listener.
			// Otherwise the header at position 0 is not clickable.
			if (mInEditMode)
				return true;
			if (position == 0)
				return false;
			return super.isEnabled(position);
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : sections[arrayNum][position - 1];
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions within this section, so ids from different sections can be equal.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BarcodeCell bCell;
			if (position == 0) {
				// It is a header:
				return getHeaderView();
			} else {
				// It is a Barcode:
				if (convertView != null && convertView instanceof BarcodeCell) {
					bCell = (BarcodeCell) convertView;
				} else {
					bCell = new BarcodeCell(BarcodeListActivity.this);
				}
				Barcode thisCode = null;
				if (sections[arrayNum] != null) {
					if (position < sections[arrayNum].length + 1) {
						thisCode = sections[arrayNum][position - 1];
					}
				}
				// The image listener is set on each bind, so any barcode currently on screen
				// redraws when its image arrives.
				thisCode.setBarcodeImageDownloadListener(mBarcodeImageDownloadListener);
				bCell.setBarcode(thisCode);
				return bCell;
			}
		}

	}

	/**
	 * A dialog that lists every SentFilter value, using the row position as the filter code.
	 */
	private class FilterPopup {

		private class FilterAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return SentFilter.values().length;
			}

			@Override
			public Object getItem(int position) {
				return SentFilter.getByCode(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when there is one, otherwise inflates a new one.
				FilterCell cell = (FilterCell) convertView;
				if (cell == null)
					cell = (FilterCell) getLayoutInflater().inflate(R.layout.barcodelist_filtercell, null);
				cell.setSentFilter(SentFilter.getByCode(position));
				return cell;
			}
		}

		public void show() {
			AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeListActivity.this);
			builder.setTitle("Show Barcodes in List:");
			final AlertDialog alert = builder.create();
			ListView listView = new ListView(BarcodeListActivity.this);
			alert.setView(listView);
			FilterAdapter adapter = new FilterAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The chosen filter is saved before reloadList, because reloadList reads the
					// filter back from the preferences.
					BarryApplication.getPrefs().setFilter(
							SentFilter.getByCode(position));
					alert.dismiss();
					BarcodeListActivity.this.invalidateOptionsMenu();
					mergeAdapter.notifyDataSetChanged();
					reloadList();
				}
			});

			alert.show();
		}
	}

	private void showFilterPopUp() {
		new FilterPopup().show();
	}

	/**
	 * Asks for confirmation only when the preference requires it. Otherwise the selected barcodes
	 * are removed at once.
	 */
	private void doDelete() {
		if (BarryApplication.getPrefs().confirmBarcodeRemoval()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(BarcodeListActivity.this);
			alert.setTitle("Confirm");
			alert.setMessage("Remove selected barcodes?");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelectedBarcodes();
					dialog.dismiss();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		} else {
			deleteSelectedBarcodes();
		}
	}

	private void deleteSelectedBarcodes() {
		for (Barcode barcode : getSelectedBarcodesInList()) {
			barcode.remove();
		}
		// The scroll position is captured before the reload, so the list stays near where the
		// removed rows were.
		listIndex = getListView().getFirstVisiblePosition();
		View scrollView = getListView().getChildAt(0);
		listTop = (scrollView == null) ? 0 : scrollView.getTop();
		reloadList();
		mergeAdapter.notifyDataSetChanged();
	}

	/**
	 * The dialog item index selects the target: 0 is mail, 1 is text message, 2 is a file in
	 * storage.
	 */
	private void doExport() {
		CharSequence[] items = {
				"E-Mail", "Text Message", "Text File"
		};
		final BarcodeExporter exporter = new BarcodeExporter(BarcodeListActivity.this);
		AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeListActivity.this);
		builder.setTitle("Send barcodes to:");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Barcode> selectedBarcodes = getSelectedBarcodesInList();
				if (which == 0) {
					exporter.exportToEMail(selectedBarcodes);
				} else if (which == 1) {
					exporter.exportToTextMessage(selectedBarcodes);
				} else if (which == 2) {
					// If storage permission is missing, a request starts and this export is not
					// carried out. The permission result does not repeat it, so the user must pick
					// Text File again.
					if(checkStoragePermissions()) {
						exporter.exportToSDCard(selectedBarcodes);
						Toast.makeText(BarcodeListActivity.this, "Text file created in the CLZBarry folder on your main storage drive", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Broadcasts only when a service is present. The list is reloaded either way, under the
	 * current filter.
	 */
	private void doSend() {
		List<Barcode> selectedBarcodes = getSelectedBarcodesInList();
		if (mXMPPService != null)
			mXMPPService.broadcastBarcodes(selectedBarcodes);
		mergeAdapter.notifyDataSetChanged();
		reloadList();
	}

	/**
	 * Selects every barcode unless all are already selected. With 5 of 5 selected, every barcode
	 * is deselected; with 4 of 5, all five become selected. Each change is saved.
	 */
	private void toggleSelection() {
		int totalCount = 0;
		for (Barcode[] array : sections) {
			totalCount += array.length;
		}
		boolean destination = totalCount != getSelectedBarcodesInList().size();
		for (Barcode[] array : sections) {
			for (Barcode code : array) {
				code.selected = destination;
				code.save();
			}
		}
		selectionChanged();
		mergeAdapter.notifyDataSetChanged();
	}

	/**
	 * Hint labels around the toolbars, rewritten by refreshManualTexts for each mode.
	 */
	private TextView mTopLeftManualText, mTopRightManualText, mBottomLeftManualText,
			mBottomMidManualText, mBottomRightManualText;

	private Button mCancelButton;

	private DisableableImageButton mFilterButton, mScanButton, mActionButton;
	private DisableableImageButton mFilterButtonTwo, mDeleteButton, mExportButton,
			mSendButton, mSelectAllButton;
	private DisableableImageButton mSettingsButton, mHelpButton, mConnectionButton, mConectionEditButton;

	private Toolbar mBottomToolbar;
	private Toolbar mBottomEditToolbar;

	private Toolbar mTopToolbar;
	private Toolbar mTopEditToolbar;

	private ImageView mBarryLogoImageView;

	/**
	 * The labels describe the buttons visible in the current mode, so this must run after each
	 * mode change.
	 */
	private void refreshManualTexts() {
		if (mInEditMode) {
			mTopLeftManualText.setText("Cancel Select");
			mTopRightManualText.setText("Connection");

			mBottomLeftManualText.setText("Filter");
			mBottomMidManualText.setText("Remove/Export/Send");
			mBottomRightManualText.setText("Select All");
		} else {
			mTopLeftManualText.setText("Settings/Help");
			mTopRightManualText.setText("Connection");
			
			mBottomLeftManualText.setText("Filter");
			mBottomMidManualText.setText("Scan");
			mBottomRightManualText.setText("Select");
		}
	}

	/**
	 * Each button is enabled or disabled together with its matching icon, by the same counts
	 * selectionChanged uses.
	 */
	private void refreshButtonEnables() {
		List<Barcode> allBarcodes = getAllBarcodes();
		List<Barcode> selectedBarcodes = getSelectedBarcodesInList();
		mDeleteButton.setImageButtonEnabled(selectedBarcodes.size() > 0, R.drawable.icon_delete);
		mExportButton.setImageButtonEnabled(selectedBarcodes.size() > 0, R.drawable.icon_export);
		mSendButton.setImageButtonEnabled(selectedBarcodes.size() > 0, R.drawable.icon_send);
		mSelectAllButton.setImageButtonEnabled(allBarcodes.size() > 0, R.drawable.icon_selectall);
		mActionButton.setImageButtonEnabled(allBarcodes.size() > 0, R.drawable.icon_action);
	}

	/**
	 * A pending scroll position, where zero for both means none. It is set in onCreate, onPause
	 * and deleteSelectedBarcodes, and consumed by reloadList.
	 */
	private int listIndex;
	private int listTop;

	private ListView mListView;

	private ListView getListView() {
		return mListView;
	}

	private void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Null until the first reloadList, which is why the download and lookup listeners check it.
	 */
	private MergeAdapter mergeAdapter;

	private void showSettings() {
		startActivity(new Intent(BarcodeListActivity.this, SettingsActivity.class));
	}

	/**
	 * Offers the online manual or a support mail, and a Cancel button that just closes the dialog.
	 */
	private void showHelp() {
		AlertDialog.Builder alert = new AlertDialog.Builder(BarcodeListActivity.this);
		alert.setTitle("Looking for help?");
		CharSequence[] items = {
				"Read the Manual", "Contact Support"
		};
		alert.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.docs.example/manual-android/"));
					startActivity(i);
					break;
				case 1:
					openEmailIntent();
					break;
				default:
					break;
				}
			}

		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

	/**
	 * Flips the force-disconnect preference, then calls connect when a service is present. Without
	 * a service only the preference changes.
	 */
	private void toggleConnection() {
		BarryApplication.getPrefs().setForceDisconnect(!BarryApplication.getPrefs().forceDisconnect());
		Log.d(TAG, "Force disconnect = "+
				(BarryApplication.getPrefs().forceDisconnect()?"YES":"NO"));
		if(mXMPPService != null) {
			mXMPPService.connect();
		}
	}

	/**
	 * Shows the disconnected icon when there is no service. Both connection buttons get the same
	 * drawable, so either toolbar shows the status.
	 */
	private void refreshConnectionButtons() {
		XMPPStatus status = XMPPStatus.XMPP_DISCONNECTED;
		if(mXMPPService != null) {
			status = mXMPPService.getCurrentConnectionStatus();
		}
		Drawable image = getResources().getDrawable(status.drawableID());
		mConnectionButton.setImageDrawable(image);
		mConectionEditButton.setImageDrawable(image);
	}

	/**
	 * Opens the scanner only when camera permission is already granted. The fragment replaces the
	 * root layout and is added to the back stack, so Back returns to the list and triggers
	 * onBackStackChanged.
	 */
	private void showScanScreen() {
		if(checkCameraPermissions()) {
			BarryScanFragment scanFragment = new BarryScanFragment();
			scanFragment.setScanListener(this);
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
							R.anim.enter_from_left, R.anim.exit_to_right)
					.replace(R.id.barcodelist_rootlayout, scanFragment, "derp")
					.addToBackStack("barcodebackstack").commit();
		}
	}

	private XMPPService mXMPPService;

	/**
	 * Returns true only when the permission is already granted. Otherwise it asks for it, showing
	 * the rationale dialog first when Android asks for one. The answer arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean checkCameraPermissions() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.CAMERA)) {
				new AlertDialog.Builder(this).setTitle("Permissions needed").setMessage(
						"CLZ Barry needs the camera permission for barcode scanning")
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ActivityCompat.requestPermissions(BarcodeListActivity.this,
								new String[]{Manifest.permission.CAMERA},
								PERMISSION_REQUEST_CODE_CAMERA);
					}
				}).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
						PERMISSION_REQUEST_CODE_CAMERA);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Works like checkCameraPermissions but for write access to external storage, using the
	 * storage request code.
	 */
	private boolean checkStoragePermissions() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this).setTitle("Permissions needed").setMessage(
						"CLZ Barry needs the storage permission to export barcodes to your phone's storage.")
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ActivityCompat.requestPermissions(BarcodeListActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								PERMISSION_REQUEST_CODE_STORAGE);
					}
				}).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						PERMISSION_REQUEST_CODE_STORAGE);
			}
			return false;
		} else {
			return true;
		}
	}

	@Override public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array counts as not granted. A refusal with no rationale due can
		// only be undone in settings.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_CAMERA:
				// Only the camera result opens a screen here.
				if (granted) {
					showScanScreen();
				} else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					new AlertDialog.Builder(this).setTitle("Permissions needed").setMessage(
							"CLZ Barry needs the camera permission for barcode scanning. Enable camera permissions in " +
									"your device's settings app.").create().show();
				}
				break;
			case PERMISSION_REQUEST_CODE_STORAGE:
				// A storage denial only shows the settings hint when no rationale is due. A grant
				// does nothing here.
				if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					new AlertDialog.Builder(this).setTitle("Permissions needed").setMessage(
							"CLZ Barry needs the storage permission to export barcodes to your phone's storage. Enable " +
									"storage permissions in your device's settings app.").create().show();
				}
				break;
		}
	}

	/*
	 * BarryScanFragment stuff
	 */

	@Override
	public void onBarryScanBarcodeRead() {
	}

}
