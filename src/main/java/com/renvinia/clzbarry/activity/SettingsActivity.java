/*
 * Builds the app's settings screen in code and writes each change back to the prefs object
 * returned by BarryApplication.getPrefs(). onCreate only sets up the layout and action bar.
 * onResume builds a fresh PreferenceScreen on every return to the foreground, reading each current
 * value from the prefs object. So returning from GetIDActivity or CustomSettingsActivity shows
 * up-to-date values. Each change listener saves the new value through the prefs object, and the
 * action bar's Up button returns to BarcodeListActivity.
 */
package com.renvinia.clzbarry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvinia.clzbarry.BarryApplication;
import com.renvinia.clzbarry.R;
import com.renvinia.clzbarry.enums.Delimiter;
import com.renvinia.clzbarry.enums.RotationModifier;

public class SettingsActivity extends AppCompatPreferenceActivity {

  @SuppressWarnings("unused")
  private static final String TAG = "CLZBARRY SettingsActivity";

  /**
   * List preference that the duplicates listener enables only while duplicates are allowed; the
   * listener skips it while the field is null.
   */
  private ListPreference mDuplicatesInInventoryPreference;

  /**
   * Preference row that shows a button in its widget area; the title and click listener are stored
   * at construction and applied to the button each time the row is bound.
   */
  private class ButtonPreference extends Preference {

    private String buttonTitle;
    private View.OnClickListener clickListener;

    public ButtonPreference(Context context, String title, View.OnClickListener listener) {
      super(context);
      buttonTitle = title;
      clickListener = listener;
      // The widget layout is inflated into the row's widget frame, which is where onBindView looks
      // for the button by id.
      setWidgetLayoutResource(R.layout.settings_getbarryidbutton);
    }

    @Override
    protected void onBindView(View view) {
      super.onBindView(view);
      final Button button = view.findViewById(R.id.settingsbutton);
      // If the layout has no view with that id, binding leaves the row without a button label or
      // listener rather than failing; a null title keeps the layout's own button text.
      if (button != null) {
        if (buttonTitle != null) {
          button.setText(buttonTitle);
        }
        if (clickListener != null) {
          button.setOnClickListener(clickListener);
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The content view is built in code. The ListView must carry android.R.id.list because the
    // preference activity looks its list up by that id.
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    ListView list = new ListView(this);
    list.setId(android.R.id.list);
    // Height WRAP_CONTENT with weight 1 lets the list take the layout's remaining vertical space.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    list.setLayoutParams(layoutParams);
    root.addView(list);

    // Set up action bar
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("Settings");
    setContentView(root);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A new screen is built on every resume and installed at the end of this method, replacing the
    // previous one. Each row therefore reflects the stored values at that moment.
    final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

    /**
     * Barry ID
     */
    PreferenceCategory category = new PreferenceCategory(this);
    category.setTitle("Barry ID");
    root.addPreference(category);

    // Request/clear ID button
    ButtonPreference pref = new ButtonPreference(this,
        BarryApplication.getPrefs().hasID() ? "Clear ID" : "Request ID",
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // hasID is checked again at click time rather than relying on the label chosen when
            // the screen was built.
            if (BarryApplication.getPrefs().hasID()) {
              AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
              // Not cancelable, so only Yes or No closes the dialog; No just cancels it.
              builder.setMessage("Are you sure you want to clear your Barry ID?")
                  .setCancelable(false)
                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // After storing an empty ID, the activity relaunches itself with its own
                      // intent and finishes. The fresh instance then builds its screen from the
                      // updated prefs.
                      BarryApplication.getPrefs().setBarryID("");
                      SettingsActivity.this.startActivity(getIntent());
                      SettingsActivity.this.finish();
                    }
                  })
                  .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  });
              AlertDialog alert = builder.create();
              alert.show();
            } else {
              // Without an ID, the button opens GetIDActivity; onResume rebuilds this screen when
              // the user comes back.
              SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, GetIDActivity.class));
            }
          }
        });
    if (BarryApplication.getPrefs().hasID()) {
      pref.setTitle(BarryApplication.getPrefs().barryID());
    } else {
      pref.setTitle("No Barry ID");
    }
    category.addPreference(pref);

    /**
     * Scanning barcodes
     */
    category = new PreferenceCategory(this);
    category.setTitle("Scanning Barcodes");
    root.addPreference(category);

    // Manual focus
    CheckBoxPreference manualFocusPref = new CheckBoxPreference(this);
    category.addPreference(manualFocusPref);
    manualFocusPref.setTitle("Manual Focus");
    manualFocusPref.setSummary("Tap screen while scanning to focus");
    manualFocusPref.setChecked(BarryApplication.getPrefs().manualFocus());
    manualFocusPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        // Values that are not Boolean are ignored. The listener still returns true, so the
        // checkbox accepts the change. The other checkbox listeners below follow the same pattern.
        if (o instanceof Boolean) {
          BarryApplication.getPrefs().setManualFocus((Boolean)o);
        }
        return true;
      }
    });

    // Allow duplicates
    final CheckBoxPreference duplicatesPref = new CheckBoxPreference(this);
    category.addPreference(duplicatesPref);
    duplicatesPref.setTitle("Allow duplicates");
    duplicatesPref.setChecked(BarryApplication.getPrefs().allowDuplicates());
    duplicatesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        if (o instanceof Boolean) {
          BarryApplication.getPrefs().setAllowDuplicates((Boolean)o);
          // The duplicates setting gates the inventory-duplicates list. Its enabled state is read
          // back from prefs after saving, so it follows the stored value.
          if (mDuplicatesInInventoryPreference != null) {
            mDuplicatesInInventoryPreference.setEnabled(BarryApplication.getPrefs().allowDuplicates());
          }
        }
        return true;
      }
    });

    // Lookups
    final CheckBoxPreference lookupPref = new CheckBoxPreference(this);
    category.addPreference(lookupPref);
    lookupPref.setTitle("Online lookups");
    lookupPref.setChecked(BarryApplication.getPrefs().lookupsEnabled());
    lookupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        if (o instanceof Boolean) {
          BarryApplication.getPrefs().setLookupsEnabled((Boolean)o);
        }
        return true;
      }
    });

    // Sound
    CheckBoxPreference soundPref = new CheckBoxPreference(this);
    category.addPreference(soundPref);
    soundPref.setTitle("Sound");
    soundPref.setChecked(BarryApplication.getPrefs().soundEnabled());
    soundPref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object o) {
            if (o instanceof Boolean) {
              BarryApplication.getPrefs().setSoundEnabled((Boolean) o);
            }
            return true;
          }
        });

    // Vibrate
    CheckBoxPreference vibratePref = new CheckBoxPreference(this);
    category.addPreference(vibratePref);
    vibratePref.setTitle("Vibrate");
    vibratePref.setChecked(BarryApplication.getPrefs().vibrateEnabled());
    vibratePref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object o) {
            if (o instanceof Boolean) {
              BarryApplication.getPrefs().setVibrateEnabled((Boolean) o);
            }
            return true;
          }
        });

    // Custom Mode
    Preference customModePref = new Preference(this);
    category.addPreference(customModePref);
    customModePref.setTitle("Custom Mode");
    customModePref.setSummary("Choose barcode types to scan for in custom scanning mode.");
    customModePref.setIntent(new Intent(this, CustomSettingsActivity.class));

    // fix rotation
    final RotationModifier currentModifier = BarryApplication.getPrefs().getRotationModifier();
    final ListPreference rotationFix = new ListPreference(this);
    category.addPreference(rotationFix);
    rotationFix.setTitle("Scan screen rotation");
    rotationFix.setSummary("If the scan screen has a wrong orientation, change it here.");
    // Rows are selected by enum ordinal. Both here and in the listener, getAllEntryValues must
    // list values in RotationModifier declaration order, or the wrong row is shown as selected.
    rotationFix.setEntries(RotationModifier.getAllEntries());
    rotationFix.setEntryValues(RotationModifier.getAllEntryValues());
    rotationFix.setValueIndex(currentModifier.ordinal());
    rotationFix.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        // The new value is cast to String without a type check and mapped back to a modifier
        // through its pref string.
        String prefString = (String) o;
        RotationModifier modifier = RotationModifier.getRotationModifierForPrefString(prefString);
        BarryApplication.getPrefs().setRotationModifier(modifier);
        rotationFix.setValueIndex(modifier.ordinal());
        return false;
      }
    });

    /**
     * Sending barcodes
     */
    category = new PreferenceCategory(this);
    category.setTitle("Sending Barcodes");
    root.addPreference(category);

    // Custom delimiter
    final ListPreference customDelimiter = new ListPreference(this);
    customDelimiter.setTitle("Delimiter between barcodes");
    // A ListPreference summary is static text, so the chosen delimiter's pretty name is set here
    // and refreshed by the listener after each change.
    customDelimiter.setSummary(BarryApplication.getPrefs().delimiter().prettyName());
    category.addPreference(customDelimiter);
    // Display names come from prettyName and stored values from toString, in Delimiter.values()
    // order, so index i of both arrays refers to the same constant.
    String[] entries = new String[Delimiter.values().length];
    String[] entryValues = new String[Delimiter.values().length];
    for (int i = 0; i < Delimiter.values().length; i++) {
      entries[i] = Delimiter.values()[i].prettyName();
      entryValues[i] = Delimiter.values()[i].toString();
    }
    customDelimiter.setEntries(entries);
    customDelimiter.setEntryValues(entryValues);
    // The stored delimiter is matched by its toString value against the entry values built above.
    customDelimiter.setValue(BarryApplication.getPrefs().delimiter().toString());
    customDelimiter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        if (o instanceof String)
        {
          // Delimiter.valueOf needs the constant's name. This only works while toString returns
          // that name; any other value throws IllegalArgumentException. The summary is then read
          // back from prefs, so it shows what was saved.
          BarryApplication.getPrefs().setDelimiter(Delimiter.valueOf((String) o));
          customDelimiter.setSummary(BarryApplication.getPrefs().delimiter().prettyName());
        }
        return true;
      }
    });

    // Enable inventory mode - send qty
    CheckBoxPreference inventoryModePref = new CheckBoxPreference(this);
    category.addPreference(inventoryModePref);
    inventoryModePref.setTitle("Send quantity values");
    inventoryModePref.setChecked(BarryApplication.getPrefs().inventorySendModeEnabled());
    inventoryModePref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object o) {
            if (o instanceof Boolean) {
              BarryApplication.getPrefs().setInventorySendModeEnabled((Boolean)o);
            }
            return true;
          }
        });

    // Quantity delimiter
    final ListPreference quantityDelimiter = new ListPreference(this);
    quantityDelimiter.setTitle("Barcode - Quantity delimiter");
    quantityDelimiter.setSummary(BarryApplication.getPrefs().quantityDelimiter().prettyName());
    category.addPreference(quantityDelimiter);
    // Fresh arrays are built for the second list, in the same order and with the same
    // prettyName/toString pairing as the delimiter list.
    entries = new String[Delimiter.values().length];
    entryValues = new String[Delimiter.values().length];
    for (int i = 0; i < Delimiter.values().length; i++) {
      entries[i] = Delimiter.values()[i].prettyName();
      entryValues[i] = Delimiter.values()[i].toString();
    }
    quantityDelimiter.setEntries(entries);
    quantityDelimiter.setEntryValues(entryValues);
    // Preselects the stored quantity delimiter by its toString value, which must match one of the
    // entry values.
    quantityDelimiter.setValue(BarryApplication.getPrefs().quantityDelimiter().toString());
    quantityDelimiter.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        if (o instanceof String)
        {
          // Uses the same valueOf rule as the barcode delimiter, and the summary is again
          // refreshed from the saved value.
          BarryApplication.getPrefs().setQuantityDelimiter(Delimiter.valueOf((String) o));
          quantityDelimiter.setSummary(BarryApplication.getPrefs().quantityDelimiter().prettyName());
        }
        return true;
      }
    });

    /**
     * List settings
     */
    category = new PreferenceCategory(this);
    category.setTitle("List Settings");
    root.addPreference(category);

    // Confirm barcode removal
    CheckBoxPreference confirmDeletePref = new CheckBoxPreference(this);
    category.addPreference(confirmDeletePref);
    confirmDeletePref.setTitle("Confirm barcode removal");
    confirmDeletePref.setChecked(BarryApplication.getPrefs().confirmBarcodeRemoval());
    // Only Boolean values are stored; returning true lets the checkbox show the new state.
    confirmDeletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        if (o instanceof Boolean) {
          BarryApplication.getPrefs().setConfirmBarcodeRemoval((Boolean)o);
        }
        return true;
      }
    });

    // List the preferences
    this.setPreferenceScreen(root);
  }

  /**
   * Only calls through to the superclass. Every setting is already saved by its listener when it
   * changes, so nothing is flushed here.
   */
  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId())
    {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // With FLAG_ACTIVITY_CLEAR_TOP, if BarcodeListActivity is already in the task, the
        // activities above it are closed instead of a new list being stacked on this screen.
        Intent intent = new Intent(this, BarcodeListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        // Returning true marks the Up press as handled so the superclass does not act on it too.
        return true;
    }
    // Every other menu item falls through to the superclass handling.
    return super.onOptionsItemSelected(item);
  }
}
