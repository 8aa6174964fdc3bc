/*
 * Checks that the print screen's job options are filled from the paired device's capabilities and
 * that the user's last choices come back on the next visit. setUp starts two DeviceServer
 * instances and publishes a one-page PDF, and options() opens PrintActivity on that PDF, passes it
 * through PrintHost.ok and returns its job options fragment. Spinner contents are compared, in
 * order, with the server's printerCaps lists. tearDown stops both servers, so each test starts
 * with fresh servers.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.ok;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.open;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

import devicestub.DeviceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The print options the selected device offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHost.Pdfium.class)
public class JobOptionsFragmentTest {
    /**
     * Returned by PrintHost.setUp; used as the context for intents and string lookups.
     */
    private Application app;
    /**
     * Two independent servers; only the unsupported-printing test turns the second one into a
     * device without print color modes.
     */
    private DeviceServer printer, scanner;
    /**
     * The document every options() call opens; set once per test in setUp.
     */
    private Uri doc;

    @Before
    public void setUp() throws Exception {
        app = PrintHost.setUp();
        printer = DeviceServer.start(0, null);
        scanner = DeviceServer.start(0, null);
        // The bytes are published under the docs.test authority, and the returned URI is what
        // PrintActivity receives as its data.
        doc = put("docs.test", "doc.pdf", "application/pdf", PrintHost.pdf(1));
    }

    @After
    public void tearDown() {
        printer.stop();
        scanner.stop();
    }

    /**
     * Each call builds a new PrintActivity, so calling it a second time shows what the new screen
     * restores rather than reusing the old fragment.
     */
    private JobOptionsFragment options() {
        PrintActivity print = open(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_VIEW).setData(doc));
        ok(print);
        return print.jobOptionsFragment;
    }

    /**
     * Collects the value field of every SpinnerItem in adapter order, so List.equals against a
     * capability list checks both content and order; an empty spinner gives an empty list.
     */
    private static List<String> values(Spinner spinner) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) values.add(((JobOptionsFragment.SpinnerItem) spinner.getItemAtPosition(i)).value);
        return values;
    }

    @Test
    public void devicesCapabilitiesFillTheOptionsAndDefaultsAreRemembered() throws Exception {
        // Set before pairDevice and options(), so the limit is already in place whenever the app
        // reads the device.
        printer.maxNumberOfCopies = 5;
        AppHost.pairDevice(printer, null);
        JobOptionsFragment options = options();
        assertEquals(printer.printerCaps.get("colorModes"), values(options.printColorModeSpinner));
        assertEquals(printer.printerCaps.get("plexes"), values(options.duplexSpinner));
        assertEquals(printer.printerCaps.get("pageOrderings"), values(options.collateSpinner));
        assertEquals(printer.printerCaps.get("holePunchModes"), values(options.holePunchSpinner));
        assertEquals(printer.printerCaps.get("stapleModes"), values(options.stapleSpinner));

        // Copies are held within 1 and the device's maximum.
        options.numberOfCopiesEdit.setText("9");
        // Worked case: "9" with a maximum of 5 is rewritten to "5", and below "0" becomes "1".
        assertEquals("5", options.numberOfCopiesEdit.getText().toString());
        options.numberOfCopiesEdit.setText("0");
        assertEquals("1", options.numberOfCopiesEdit.getText().toString());

        options.numberOfCopiesEdit.setText("3");
        // Index 1 is the second colorModes value, which the later assertion expects to be
        // "blackandwhite".
        options.printColorModeSpinner.setSelection(1);
        // Lets posted selection and text handling run before the screen is rebuilt, so the choices
        // are stored first.
        ShadowLooper.idleMainLooper();
        // A new activity and fragment; the assertions below read only what it restored.
        options = options();
        assertEquals("3", options.numberOfCopiesEdit.getText().toString());
        assertEquals("blackandwhite", ((JobOptionsFragment.SpinnerItem) options.printColorModeSpinner.getSelectedItem()).value);
        // The request is built from the restored field, so it carries 3 copies.
        assertEquals(3, options.buildPrintRequest().getNumberOfCopies().intValue());
    }

    @Test
    public void aDevicePickedFromTheListThatCannotPrintShowsNotSupported() throws Exception {
        // Naming the scanner lets the button text show which device the result picked.
        scanner.deviceName = "Scanner only";
        // With no color modes left, this device has nothing to print with, which the test relies
        // on for the not-supported message.
        scanner.printerCaps.get("colorModes").clear();
        // The returned record is kept only for its id, which the simulated device list hands back
        // below.
        CanonDevice scanOnly = AppHost.pairDevice(scanner, null);
        AppHost.pairDevice(printer, null);
        JobOptionsFragment options = options();
        options.deviceButton.performClick();
        PrintActivity print = (PrintActivity) options.getActivity();
        // Pops the intent the device button started, so it can be answered as if the list
        // returned.
        Intent list = shadowOf(print).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        // Answers the device list with RESULT_OK and the scanner's id under
        // DEVICE_SELECTED_ID_EXTRA.
        shadowOf(print).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("DEVICE_SELECTED_ID_EXTRA", scanOnly.getId()));
        // Runs the result handling before the button and message are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Scanner only", options.deviceButton.getText().toString());
        assertEquals(View.VISIBLE, options.unsupportedText.getVisibility());
        assertEquals(app.getString(R.string.operation_not_supported_printing), options.unsupportedText.getText().toString());
    }
}
