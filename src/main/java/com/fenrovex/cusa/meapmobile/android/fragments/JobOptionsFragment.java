/*
 * Shows print or scan job options for a chosen device. It fills its spinners from the device's
 * capability map, remembers each choice per device in the default shared preferences, and turns
 * the current choices into PrintRequest or ScanRequest objects. onCreateView inflates the layout
 * and binds every widget field, so it must run before any display method. onResume picks one of
 * three displays: the unsupported-device message, the forms for device plus capabilities, or all
 * forms hidden; setDevice can also build the forms. showFormsForDevice builds adapters through
 * buildSpinnerItems, restores saved selections with restoreSelection, then attaches
 * SpinnerSelectionListener instances that write later changes through savePreference.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.preference.PreferenceManager;

import org.apache.commons.lang3.StringUtils;

import app.pairing.util.AndroidUtils;

import com.fenrovex.cusa.meapmobile.android.Preferences;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Capability;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobOptionsFragment extends Fragment
{

	/**
	 * Chooses which forms appear: 0 shows the print forms and any other value the scan forms.
	 * showUnsupportedMessage picks its message text by the same test.
	 */
	public int jobType = 0;
	/**
	 * Option lists keyed by names such as "plexes", "scanFormats" and "pageSizes".
	 * showFormsForDevice reads ten keys, and each list it gets back must be non-null because
	 * buildSpinnerItems iterates it.
	 */
	public Map<String, List<Capability>> capabilities;
	/**
	 * Target of the built requests; its id is part of every spinner preference key read or written
	 * here.
	 */
	public CanonDevice device;
	/**
	 * This takes precedence over device in onResume, and setDevice clears it.
	 */
	public CanonDevice unsupportedDevice;
	/**
	 * Inflated in onCreateView; every findViewById in the display methods searches this view.
	 */
	public View rootView;
	/**
	 * Loaded lazily by ensurePreferences, so each reader or writer calls that method first.
	 */
	public SharedPreferences preferences;

	public Spinner duplexSpinner;
	public Spinner scanDuplexSpinner;
	public Spinner scanColorModeSpinner;
	public Spinner printColorModeSpinner;
	public Spinner collateSpinner;
	public Spinner holePunchSpinner;
	public Spinner stapleSpinner;
	public EditText numberOfCopiesEdit;

	public Button deviceButton;
	public Spinner scanFormatSpinner;
	public EditText scanNameEdit;
	public Spinner resolutionSpinner;
	public Spinner pageSizeSpinner;

	public TextView unsupportedText;


	/**
	 * Must be implemented by the host activity, since the device button's click handler casts
	 * getActivity() to this type.
	 */
	public interface OnDeviceSelectedListener {
		public void onDeviceButtonClicked();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("JobOptionsFragment", "JobOptionsFragment was destroyed!");
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		if ( unsupportedDevice != null )
		{
			showUnsupportedMessage();
		}
		else if ( device != null && capabilities != null )
		{
			showFormsForDevice();
		}
		else
		{
			// With no device or no capability map there is nothing to fill, so every form stays
			// hidden and the button shows its default label.
			hideAllForms();
		}
		
	}


	/**
	 * Keeps the copies field between 1 and the device maximum and stores the typed count for the
	 * current device.
	 */
	public class NumberOfCopiesWatcher implements TextWatcher
	{

		/**
		 * Guards against re-entry: s.replace inside afterTextChanged fires this watcher again, and
		 * the flag makes that nested call return at once.
		 */
		public boolean updating;


		public void afterTextChanged(Editable s)
		{
			if ( !updating ) {
				updating = true;

				// An empty field is left alone, so the user can clear it before typing a new
				// number.
				if ( s.toString() != null && !s.toString().equals("") ) {
					int num = Integer.parseInt(s.toString());

					// With no device there is no maximum to check against, so nothing is clamped
					// or stored.
					if ( device != null ) {
						// Do some sanity checks.
						if ( num < 1 ) {
							// Example: typing 0 replaces the text with 1; with a device maximum of
							// 99, typing 150 replaces it with 99.
							s.replace(0, s.length(), Integer.toString(1));
						}
						else if ( num > device.getMaxNumberOfCopies() ) {
							s.replace(0, s.length(), device.getMaxNumberOfCopies().toString());
						}

						// Remember this value for easy future reference
						ensurePreferences();
						Log.d("JobOptionsFragment", "Writing value " + num + " to default num copies.");
						preferences.edit().putInt(Preferences.getDevicePreferenceKey("DEFAULT_NUMBER_COPIES", device), num).commit();
					}
				}

				updating = false;
			}
		}


		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}


		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}
	}

	/**
	 * Writes a spinner's selection to preferences each time it changes. The device is fixed when
	 * the listener is made, and each showFormsForDevice call replaces all listeners with new ones.
	 */
	public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
	{
		public Spinner spinner;
		public String prefKey;
		public CanonDevice device;

		public SpinnerSelectionListener(Spinner spinner, String prefKey, CanonDevice device)
		{
			this.spinner = spinner;
			this.prefKey = prefKey;
			this.device = device;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Goes through the outer fragment so the lazily loaded preferences are shared.
			savePreference(JobOptionsFragment.this, prefKey, spinner, device);
		}


		/**
		 * Losing the selection leaves the saved value unchanged.
		 */
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}


	/**
	 * Needs the fragment to be attached, because getActivity() supplies the context; later calls
	 * reuse the same instance.
	 */
	public final void ensurePreferences()
	{
		if ( preferences == null )
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
	}


	/**
	 * Does nothing for a spinner with no adapter; any adapter found is cast to ArrayAdapter.
	 */
	public final void refreshSpinner(Spinner spinner)
	{
		if ( spinner != null && spinner.getAdapter() != null ) {
			((ArrayAdapter) spinner.getAdapter()).notifyDataSetChanged();
		}
	}


	/**
	 * Saves the currently selected value of the given spinner as a
	 * preference.
	 *
	 * @param fragment  the calling fragment.
	 * @param prefKey   the preference key to use.
	 * @param spinner   spinner in question.
	 * @param device    device to tie the preference to.
	 */
	public static void savePreference(JobOptionsFragment fragment, String prefKey, Spinner spinner, CanonDevice device)
	{
		// The cast needs an adapter of SpinnerItem objects and a non-null selection, which an
		// onItemSelected callback supplies. The code value, not the label, is what gets saved.
		fragment.ensurePreferences();
		SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
		// The key combines prefKey with the device id, so each device keeps its own choices.
		String key = Preferences.getDevicePreferenceKey(prefKey, device.getId());
		Log.d("JobOptionsFragment", "Writing value " + item.value + " to preference " + key);
		fragment.preferences.edit().putString(key, item.value).commit();
	}


	/**
	 * Selects the spinner item with the value stored in the
	 * preference associated with "prefKey", if such exists.
	 *
	 * @param spinner   spinner to select.
	 * @param prefKey   preference key to search for.
	 * @param device    device to use.
	 */
	public final void restoreSelection(Spinner spinner, String prefKey, CanonDevice device)
	{
		// With no options the spinner is disabled and left without a selection, so
		// getSelectedValue returns an empty string for it.
		if ( spinner.getAdapter().getCount() == 0 )
		{
			spinner.setEnabled(false);
			return;
		}
		else if ( spinner.getAdapter().getCount() == 1 )
		{
			// A single option is selected and locked because there is nothing to choose; its saved
			// preference is not read.
			spinner.setSelection(0);
			spinner.setEnabled(false);
			return;
		}

		spinner.setEnabled(true);
		ensurePreferences();
		String key = Preferences.getDevicePreferenceKey(prefKey, device.getId());
		String value = preferences.getString(key, "");
		Log.d("JobOptionsFragment", "Selecting spinner value " + value + " from key " + key);
		// Matching compares item.value exactly. For example, a saved value equal to the third
		// item's value selects position 2.
		for ( int i = 0; i < spinner.getCount(); i++ )
		{
			SpinnerItem item = (SpinnerItem) spinner.getItemAtPosition(i);
			if ( StringUtils.equals(value, item.value) )
			{
				spinner.setSelection(i);
				return;
			}
		}
		// A saved value that is no longer among the options, or a missing one, falls through to
		// the first item.
		spinner.setSelection(0);
	}


	/**
	 * Needs device and capabilities both non-null and onCreateView already run. Each call replaces
	 * all ten adapters and all ten selection listeners.
	 */
	public final void showFormsForDevice()
	{
		// Print jobs show the copies, collate, hole punch, staple, duplex and print color forms.
		// Scan jobs show format, name, scan duplex, scan color, resolution and page size. Both
		// show the disclaimer.
		if ( jobType == 0 )
		{
			rootView.findViewById(R.id.print_color_mode_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.duplex_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.number_copies_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.collation_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.holepunch_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.staple_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.option_disclaimer_text).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.scan_format_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.scan_name_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.scan_duplex_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.scan_color_mode_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.resolution_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.page_size_form).setVisibility(View.GONE);
		}
		else
		{
			rootView.findViewById(R.id.duplex_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.print_color_mode_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.number_copies_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.collation_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.holepunch_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.staple_form).setVisibility(View.GONE);
			rootView.findViewById(R.id.scan_format_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.scan_name_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.scan_duplex_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.scan_color_mode_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.resolution_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.page_size_form).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.option_disclaimer_text).setVisibility(View.VISIBLE);
		}

		/*
		 * Set label for device button.
		 */
		deviceButton.setText(device.getName());

		/*
		 * Build duplex spinner options.
		 */
		String[] optionNames = getResources().getStringArray(R.array.duplex_options);
		String[] optionCodes = getResources().getStringArray(R.array.duplex_option_codes);
		// Each adapter holds only the options the device reports under the given key, in that
		// list's order, with labels taken from the matching entry of the names array.
		ArrayAdapter<SpinnerItem> duplexAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("plexes")));
		duplexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		duplexSpinner.setAdapter(duplexAdapter);

		/*
		 * Build scan duplex spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.scan_duplex_options);
		optionCodes = getResources().getStringArray(R.array.scan_duplex_option_codes);
		ArrayAdapter<SpinnerItem> scanDuplexAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("scanPlexes")));
		scanDuplexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scanDuplexSpinner.setAdapter(scanDuplexAdapter);

		/*
		 * Build print color mode spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.color_modes);
		optionCodes = getResources().getStringArray(R.array.color_mode_codes);
		ArrayAdapter<SpinnerItem> colorModeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("colorModes")));
		colorModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		printColorModeSpinner.setAdapter(colorModeAdapter);

		/*
		 * Build scan color mode spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.color_modes);
		optionCodes = getResources().getStringArray(R.array.color_mode_codes);
		ArrayAdapter<SpinnerItem> scanColorModeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("scanColorModes")));
		scanColorModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scanColorModeSpinner.setAdapter(scanColorModeAdapter);

		/*
		 * Build page collate spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.collate_options);
		optionCodes = getResources().getStringArray(R.array.collate_option_codes);
		ArrayAdapter<SpinnerItem> collateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("pageOrderings")));
		collateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		collateSpinner.setAdapter(collateAdapter);

		/*
		 * Build holepunch spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.holepunch_options);
		optionCodes = getResources().getStringArray(R.array.holepunch_option_codes);
		ArrayAdapter<SpinnerItem> holepunchAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("holePunchModes")));
		holepunchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holePunchSpinner.setAdapter(holepunchAdapter);

		/*
		 * Build staple spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.staple_options);
		optionCodes = getResources().getStringArray(R.array.staple_option_codes);
		ArrayAdapter<SpinnerItem> stapleAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("stapleModes")));
		stapleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stapleSpinner.setAdapter(stapleAdapter);

		/*
		 * Build resolution spinner list.
		 */
		optionNames = getResources().getStringArray(R.array.resolution_options);
		optionCodes = getResources().getStringArray(R.array.resolution_codes);
		ArrayAdapter<SpinnerItem> resolutionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("resolutions")));
		resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolutionSpinner.setAdapter(resolutionAdapter);

		/*
		 * Build page size spinner options.
		 */
		optionNames = getResources().getStringArray(R.array.page_size_options);
		optionCodes = getResources().getStringArray(R.array.page_size_codes);
		ArrayAdapter<SpinnerItem> pageSizeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, buildSpinnerItems(optionNames, optionCodes, capabilities.get("pageSizes")));
		pageSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pageSizeSpinner.setAdapter(pageSizeAdapter);

		/*
		 * Build scan format options.
		 */
		optionNames = getResources().getStringArray(R.array.scan_format_options);
		optionCodes = getResources().getStringArray(R.array.scan_format_codes);
		List<SpinnerItem> items = buildSpinnerItems(optionNames, optionCodes, capabilities.get("scanFormats"));
		ArrayAdapter<SpinnerItem> scanFormatAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
		scanFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		scanFormatSpinner.setAdapter(scanFormatAdapter);


		/*
		 * Get the last value for num copies.
		 */
		ensurePreferences();
		// Defaults to 1 when no count is saved for this device. Setting the text passes it through
		// NumberOfCopiesWatcher, which clamps it.
		int num = preferences.getInt(Preferences.getDevicePreferenceKey("DEFAULT_NUMBER_COPIES", device.getId()), 1);
		Log.d("JobOptionsFragment", "Loaded value " + num + " from preference DEFAULT_NUMBER_COPIES");
		numberOfCopiesEdit.setText(Integer.toString(num));

		/*
		 * Restore previous settings, if available.
		 */
		CanonDevice saveDevice = this.device;
		// Saved selections are restored before the new listeners are attached. Any selection event
		// those listeners report later writes the spinner's current value back under the same key.
		restoreSelection(scanFormatSpinner, "DEFAULT_SCAN_FORMAT", saveDevice);
		restoreSelection(duplexSpinner, "DEFAULT_PRINT_PLEX", saveDevice);
		restoreSelection(scanDuplexSpinner, "DEFAULT_SCAN_PLEX", saveDevice);
		restoreSelection(scanColorModeSpinner, "DEFAULT_SCAN_COLOR_MODE", saveDevice);
		restoreSelection(printColorModeSpinner, "DEFAULT_PRINT_COLOR_MODE", saveDevice);
		restoreSelection(collateSpinner, "DEFAULT_PAGE_ORDERING", saveDevice);
		restoreSelection(holePunchSpinner, "DEFAULT_HOLE_PUNCH_MODE", saveDevice);
		restoreSelection(stapleSpinner, "DEFAULT_STAPLE_MODE", saveDevice);
		restoreSelection(resolutionSpinner, "DEFAULT_RESOLUTION", saveDevice);
		restoreSelection(pageSizeSpinner, "DEFAULT_PAGE_SIZE", saveDevice);

		/*
		 * Set listener to detect user updates and save updates
		 * for future defaults.
		 */
		CanonDevice listenerDevice = this.device;
		scanColorModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(scanColorModeSpinner, "DEFAULT_SCAN_COLOR_MODE", listenerDevice));
		printColorModeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(printColorModeSpinner, "DEFAULT_PRINT_COLOR_MODE", listenerDevice));
		collateSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(collateSpinner, "DEFAULT_PAGE_ORDERING", listenerDevice));
		holePunchSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(holePunchSpinner, "DEFAULT_HOLE_PUNCH_MODE", listenerDevice));
		stapleSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(stapleSpinner, "DEFAULT_STAPLE_MODE", listenerDevice));
		duplexSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(duplexSpinner, "DEFAULT_PRINT_PLEX", listenerDevice));
		scanDuplexSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(scanDuplexSpinner, "DEFAULT_SCAN_PLEX", listenerDevice));
		scanFormatSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(scanFormatSpinner, "DEFAULT_SCAN_FORMAT", listenerDevice));
		resolutionSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(resolutionSpinner, "DEFAULT_RESOLUTION", listenerDevice));
		pageSizeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(pageSizeSpinner, "DEFAULT_PAGE_SIZE", listenerDevice));

		/*
		 * Tell spinners to refresh themselves.
		 */
		unsupportedText.setVisibility(View.GONE);
		// notifyDataSetChanged makes each spinner redraw with its new items and selection.
		refreshSpinner(scanColorModeSpinner);
		refreshSpinner(printColorModeSpinner);
		refreshSpinner(collateSpinner);
		refreshSpinner(holePunchSpinner);
		refreshSpinner(stapleSpinner);
		refreshSpinner(duplexSpinner);
		refreshSpinner(scanDuplexSpinner);
		refreshSpinner(scanFormatSpinner);
		refreshSpinner(resolutionSpinner);
		refreshSpinner(pageSizeSpinner);
	}


	/**
	 * hideAllForms resets the button label, so the unsupported device's name has to be set after
	 * that call, not before.
	 */
	public final void showUnsupportedMessage()
	{
		hideAllForms();

		// Requires unsupportedDevice to be non-null; onResume calls this method only when it is
		// set.
		deviceButton.setText(unsupportedDevice.getName());

		if ( jobType == 0 )
		{
			unsupportedText.setText(getResources().getString(R.string.operation_not_supported_printing));
		}
		else
		{
			unsupportedText.setText(getResources().getString(R.string.operation_not_supported_scanning));
		}

		unsupportedText.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Also resets the device button to its default label. It runs once from onCreateView, so a
	 * fresh view starts with no options shown.
	 */
	public void hideAllForms()
	{
		rootView.findViewById(R.id.scan_format_form).setVisibility(View.GONE);
		deviceButton.setText(getResources().getString(R.string.select_device_button));
		rootView.findViewById(R.id.scan_name_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.scan_color_mode_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.print_color_mode_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.scan_duplex_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.duplex_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.number_copies_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.collation_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.holepunch_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.staple_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.resolution_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.page_size_form).setVisibility(View.GONE);
		rootView.findViewById(R.id.option_disclaimer_text).setVisibility(View.GONE);
	}


	/**
	 * Reads the current print widgets; device supplies both the copy limit and the request's
	 * device.
	 */
	public PrintRequest buildPrintRequest()
	{
		PrintRequest request = new PrintRequest();

		// Any failure, such as empty or non-numeric text, falls back to one copy.
		try
		{
			int copies = Integer.parseInt(numberOfCopiesEdit.getText().toString());

			// Example: with a device maximum of 99, "0" gives 1, "150" gives 99 and "12" stays 12.
			if ( copies < 1 )
			{
				copies = 1;
			}
			else if ( copies > device.getMaxNumberOfCopies() )
			{
				copies = device.getMaxNumberOfCopies();
			}

			request.setNumberOfCopies(copies);
		}
		catch (Exception ex)
		{
			request.setNumberOfCopies( 1 );
		}

		// A spinner with no options contributes an empty string through getSelectedValue.
		request.setPlex(getSelectedValue(duplexSpinner));
		request.setColorMode(getSelectedValue(printColorModeSpinner));
		request.setPageOrdering(getSelectedValue(collateSpinner));
		request.setStapleMode(getSelectedValue(stapleSpinner));
		request.setHolePunchMode(getSelectedValue(holePunchSpinner));
		request.setStatus("created");
		request.setCanonDevice(device);

		return request;
	}


	/**
	 * Returns the value associated with the currently selected item in the given spinner.
	 *
	 * @param spinner   spinner in question.
	 * @return	value, or empty string.
	 */
	public final String getSelectedValue(Spinner spinner)
	{
		SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
		if ( item == null ) return "";
		return item.value;
	}

	/**
	 * Converts the string array names and codes into a List of SpinnerItems.
	 *
	 * @param names	  array of names to be displayed in the UI.
	 * @param codes	  array of code values to be used as keys.
	 * @param capabilities	the capabilities of the device.
	 * @return	List of SpinnerItems.
	 */
	public final List<SpinnerItem> buildSpinnerItems(String[] names, String[] codes, List<Capability> capabilities)
	{
		List<SpinnerItem> items = new ArrayList<>();

		// The outer loop runs over capabilities, so items follow the device's order, not the
		// resource order. For example, capabilities "SIMPLEX" and "Duplex" with codes "duplex" and
		// "simplex" give items simplex then duplex. Matching ignores case, but the stored value is
		// the code from resources. names must have an entry at every index of codes.
		for ( int i = 0; i < capabilities.size(); i++ )
		{
			for ( int j = 0; j < codes.length; j++ )
			{
				// A capability that matches two codes adds two items, and one that matches no code
				// adds none.
				if ( capabilities.get(i).getName().equalsIgnoreCase(codes[j]) )
				{
					items.add( new SpinnerItem(names[j], codes[j]) );
				}
			}
		}

		return items;
	}


	public void setDevice(CanonDevice device, Map<String, List<Capability>> capabilities)
	{
		// Clearing unsupportedDevice lets onResume show the forms for this device.
		unsupportedDevice = null;
		this.device = device;
		this.capabilities = capabilities;
		// The forms are rebuilt now only when isAdded() and isResumed() both hold. Otherwise they are left to
		// onResume.
		if ( isAdded() && isResumed() )
		{
			showFormsForDevice();
		}
	}

	public ScanRequest buildScanRequest()
	{
		ScanRequest request = new ScanRequest();

		/*
		 * Validate given file name and display error if necessary.
		 */
		Editable editable = scanNameEdit.getText();
		// On an invalid name a dialog is shown and null is returned, so callers must handle null.
		// The check runs only when StringUtils.isNotBlank accepts the text.
		if ( StringUtils.isNotBlank(editable.toString()) && !AndroidUtils.isValidFileName(getActivity(), editable.toString()) )
		{
			String title = getResources().getString(R.string.alert_invalid_filename);
			String message = getResources().getString(R.string.alert_invalid_filename_message);
			AndroidUtils.showMessageDialog(getActivity(), title, message, null);
			return null;
		}

		// A blank name skips validation and is stored as typed.
		request.setDisplayName(editable.toString());
		// The selected scan format code is stored as the request's MIME type.
		request.setMimeType(getSelectedValue(scanFormatSpinner));
		request.setPlex(getSelectedValue(scanDuplexSpinner));
		request.setColorMode(getSelectedValue(scanColorModeSpinner));
		request.setResolution(getSelectedValue(resolutionSpinner));
		request.setPageSize(getSelectedValue(pageSizeSpinner));
		request.setStatus("created");
		request.setCanonDevice(device);

		return request;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Every widget field is bound in this method, and the display methods, request builders
		// and listeners all depend on these assignments.
		rootView = inflater.inflate(R.layout.fragment_print_options, container, false);

		unsupportedText = (TextView) rootView.findViewById(R.id.option_not_supported_field);
		scanColorModeSpinner = (Spinner) rootView.findViewById(R.id.scanColorModeSelection);
		printColorModeSpinner = (Spinner) rootView.findViewById(R.id.printColorModeSelection);
		collateSpinner = (Spinner) rootView.findViewById(R.id.collateSelection);
		holePunchSpinner = (Spinner) rootView.findViewById(R.id.holepunchSelection);
		stapleSpinner = (Spinner) rootView.findViewById(R.id.stapleSelection);
		duplexSpinner = (Spinner) rootView.findViewById(R.id.duplexSelection);
		scanDuplexSpinner = (Spinner) rootView.findViewById(R.id.scanDuplexSelection);
		deviceButton = (Button) rootView.findViewById(R.id.deviceSelection);
		scanFormatSpinner = (Spinner) rootView.findViewById(R.id.scan_format_selection);
		scanNameEdit = (EditText) rootView.findViewById(R.id.scan_name_field);
		numberOfCopiesEdit = (EditText) rootView.findViewById(R.id.numberOfCopiesEdit);
		// The watcher is attached before any text is set, so the later setText call in
		// showFormsForDevice passes through it.
		numberOfCopiesEdit.addTextChangedListener(new NumberOfCopiesWatcher());
		resolutionSpinner = (Spinner) rootView.findViewById(R.id.resolution_selection);
		pageSizeSpinner = (Spinner) rootView.findViewById(R.id.page_size_selection);

		/*
		 * Set the device button to call the OnDeviceSelectedListener.
		 */
		deviceButton.setOnClickListener( new Button.OnClickListener()
		{
			// The object from getActivity() must implement OnDeviceSelectedListener, or this cast throws
			// ClassCastException.
			public void onClick(View v)
			{
				((JobOptionsFragment.OnDeviceSelectedListener) getActivity()).onDeviceButtonClicked();
			}
		});

		// Starts with every form hidden until onResume or setDevice chooses what to show.
		hideAllForms();

		return rootView;
	}
	
	
	/**
	 * Pairs a display label with the code value that is saved to preferences and copied into
	 * requests.
	 */
	public class SpinnerItem
	{
		public String label;
		public String value;
		 
		public SpinnerItem(String label, String value)
		{
			this.label = label;
			this.value = value;
		}

		/**
		 * ArrayAdapter shows each item's toString, so the spinner displays the label while the
		 * value stays hidden.
		 */
		@Override
		public String toString()
		{
			return label;
		}
	}
}
