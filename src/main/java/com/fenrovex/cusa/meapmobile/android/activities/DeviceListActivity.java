/*
 * Lists stored devices and, in layouts that include a details fragment, shows the selected
 * device's details beside the list. New devices come from a scanned QR barcode or a typed
 * connection code; both paths derive an API URL, look it up with listFragment.findDeviceByUrl, and
 * either report a duplicate through managed dialogs 100 and 200 or show progress dialog 300 and
 * submit a DeviceAdder to DeviceListFragment.executor. With DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA
 * true it acts as a picker: the chosen id is saved to preferences, returned as the result, and the
 * activity finishes.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.eula.ToolbarActivity;
import app.request.callbacks.WifiReadyReceiver;
import app.pairing.util.AndroidUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;
import com.fenrovex.cusa.meapmobile.android.util.PermissionsUtil;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;
import com.fenrovex.cusa.zxing.integration.android.IntentResult;
import com.google.gson.Gson;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceDetailsFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for both fragments; most callbacks end in refreshSelectedDevice or
 * onDeviceOpened, and a null detailsFragment switches the handlers to single-pane behaviour.
 */
public class DeviceListActivity extends ToolbarActivity implements DeviceListFragment.DeviceListListener, DeviceDetailsFragment.DeviceDetailsListener{

	public FirebaseAnalytics analytics;
	public SharedPreferences preferences;

	public DeviceListFragment listFragment;
	public DeviceDetailsFragment detailsFragment;

	/**
	 * True when the caller wants a device picked and returned; it switches the title, adds
	 * confirmation prompts and changes what a duplicate device triggers.
	 */
	public Boolean returnResult = false;
	/**
	 * Id shown in the details pane, or null when nothing is selected; set on start and on clicks,
	 * cleared by onDeviceOpened.
	 */
	public Long selectedId = null;

	/**
	 * Set when the configuration changes while the list fragment reports pairing in progress.
	 */
	public boolean needsRefresh;
	/**
	 * Last known CAMERA grant, refreshed before each scan and by the permission callback.
	 */
	public boolean cameraPermitted = false;

	// 레이아웃 id
	@Override
	public int getLayoutId() {
		return R.layout.activity_barcode_scanner;
	}

	//선택된 장치 새로고침
	public final void refreshSelectedDevice() {
		// This local id shadows the field and is never stored; 0 means no selected device, and
		// only a positive id reaches the details pane.
		Long selectedId = 0L;

		// Does nothing when the layout has no details fragment.
		if (this.detailsFragment != null) {
			DeviceListFragment listFragment = this.listFragment;

			if (listFragment.deviceService != null) {
				// When the device service or its selected device is absent, nothing is highlighted
				// and the id stays 0.
				CanonDevice selectedDevice = listFragment.deviceService.getSelectedDevice();
				if (selectedDevice != null) {
					listFragment.setHighlightedId(selectedDevice.getId());
					selectedId = selectedDevice.getId();
				}
			}

			if (selectedId > 0) {
				this.detailsFragment.loadDevice(selectedId);
			}
		}
	}

	@Override
	public void onScanRequested() {
		this.refreshSelectedDevice();
	}

	@Override
	public void onListUpdated() {
		this.refreshSelectedDevice();
	}
	@Override
	public void finish() {
		super.finish();
	}

	// 장치 공유 요청시
	@Override
	public void onDeviceShareRequested(long deviceId) {
		if (this.detailsFragment != null) {
			// Refreshes only when the shared or updated device is the one currently selected in
			// the list; other devices leave the pane alone.
			Long selectedId = this.listFragment.getSelectedDeviceId();
			if (deviceId == selectedId){
				this.refreshSelectedDevice();
			}
		}
	}

	/**
	 * Empty, so onCancel and onDeviceUpdateCancelled, which forward here, have no effect.
	 */
	@Override
	public void onDevicesChanged() { }

	@Override
	public void onCancel() { this.onDevicesChanged(); }

	@Override
	public void onDeviceUpdateCancelled() { this.onDevicesChanged(); }

	/**
	 * A loaded list is treated like an update and re-selects the device service's current choice.
	 */
	@Override
	public void onListLoaded() { this.onListUpdated(); }

	/**
	 * An updated device reloads the pane through the same selected-device check as sharing.
	 */
	@Override
	public void onDeviceUpdated(long deviceId) { this.onDeviceShareRequested(deviceId); }

	/**
	 * Removal goes through onDeviceOpened, which clears the details pane and selection when the
	 * removed id is the selected one or nothing is selected.
	 */
	@Override
	public void removeDevice(long deviceId) { this.onDeviceOpened(deviceId); }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.listFragment != null && this.listFragment.pairingInProgress) {
			this.needsRefresh = true;
		}
	}


	// 액티비티가 생성됐을 때 핸들러
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.preferences == null) {
			this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		// GA추적
		this.analytics = FirebaseAnalytics.getInstance(this);

		FragmentManager fm = getSupportFragmentManager();
		// Either lookup returns null when the current layout lacks that fragment; the details one
		// decides two-pane versus single-pane handling throughout.
		this.listFragment = ((DeviceListFragment) fm.findFragmentById(R.id.barcodeScannerPrinterListFragment));
		this.detailsFragment = ((DeviceDetailsFragment) fm.findFragmentById(R.id.deviceDetailsFragment));

		Intent intent = getIntent();
		// Picker mode is on only when the extra is present and true; otherwise returnResult keeps
		// its false default, which also picks the plain title.
		if (intent.hasExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA"))
		{
			this.returnResult = intent.getBooleanExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA", false);
		}
		setTitle(this.returnResult.booleanValue() ? R.string.title_select_canon_device : R.string.title_canon_devices);

		if (intent.hasExtra("FILTER_PRINT_SUPPORT_EXTRA")) {
			intent.getBooleanExtra("FILTER_PRINT_SUPPORT_EXTRA", false);
		}

		if (intent.hasExtra("FILTER_SCAN_SUPPORT_EXTRA")) {
			intent.getBooleanExtra("FILTER_SCAN_SUPPORT_EXTRA", false);
		}

		if (this.detailsFragment != null) {
			// With a details pane and no selection yet, the first device in the list fragment's
			// list is selected; an empty list leaves selectedId null and the pane unloaded.
			if (this.selectedId == null) {
				List<CanonDevice> devices = this.listFragment.devices;
				this.selectedId = devices.size() != 0 ? devices.get(0).getId() : null;
			}

			if (this.selectedId != null) {
				this.detailsFragment.loadDevice(this.selectedId);
				this.listFragment.setHighlightedId(this.selectedId);
			}
		}


		// 플로팅 액션 버튼
		// 카메라 버튼, 장치 번호 버튼

		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
		final ImageButton scanBarcodeButton = (FloatingActionButton) findViewById(R.id.scanBarcodeButton);
		final ImageButton enterCodeButton = (FloatingActionButton) findViewById(R.id.enterCodeButton);
		final LinearLayout scanBarcodeLayout = (LinearLayout) findViewById(R.id.scanBarcodeLayout);
		final LinearLayout enterCodeLayout = (LinearLayout) findViewById(R.id.enterCodeLayout);
		
		// Both option rows start hidden and the main button toggles them together.
		scanBarcodeLayout.setVisibility(View.INVISIBLE);
		enterCodeLayout.setVisibility(View.INVISIBLE);

		// 플로팅 버튼 클릭 이벤트
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Collapses only when both rows are visible, resetting the rotation; any other
				// state expands both and turns the button 45 degrees.
				if (scanBarcodeLayout.getVisibility() == View.VISIBLE && enterCodeLayout.getVisibility() == View.VISIBLE) {
					fab.setRotation(0);
					scanBarcodeLayout.setVisibility(View.INVISIBLE);
					enterCodeLayout.setVisibility(View.INVISIBLE);
				} else {
					fab.setRotation(45);
					scanBarcodeLayout.setVisibility(View.VISIBLE);
					enterCodeLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// 카메라 버튼 클릭 이벤트
		scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startBarcodeScan();
			}
		});

		// 번호 버튼 클릭 이벤트
		enterCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openEnterCodeDialog(DeviceListActivity.this);
			}
		});
	}

	// 번호로 장치 추가
	public static void openEnterCodeDialog(DeviceListActivity activity) {
		activity.showEnterCodeDialog();
	}

	//장치를 클릭했을 때 핸들러
	@Override
	public void onDeviceClicked(final long id, View view, Boolean confirmed) {
		// In picker mode without a details pane, a click returns the device; an unconfirmed click
		// first asks, with the negative button doing the return and the positive one only closing
		// the prompt.
		if ((this.returnResult.booleanValue()) && (this.detailsFragment == null)) {
			if (!confirmed) {
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(R.string.msg_sure_continue)
				.setNegativeButton(R.string.tx_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DeviceListActivity.this.returnDevice(Long.valueOf(id));
					}
				}).setPositiveButton(R.string.cancel, null).show();
			} else {
				returnDevice(Long.valueOf(id));
			}
		} else {
			Long selectedId = Long.valueOf(id);
			// Two-pane: show the device, record it in selectedId and the list's highlight, and
			// invalidate the list views so the highlight is redrawn; single-pane opens the row's
			// context menu instead.
			if (this.detailsFragment != null) {
				this.selectedId = selectedId;
				this.detailsFragment.loadDevice(selectedId);
				// select highlight
				if (this.listFragment != null){
					this.listFragment.highlightedId = selectedId;
					this.listFragment.listView.invalidateViews();
				}
			} else {
				openContextMenu(view);
			}
		}
	}

	// 장치 반환
	public void returnDevice(Long selectedId) {
		Log.v("BarcodeScannerActivity", "Selected id: " + selectedId);

		// commit writes synchronously, so the stored SELECTED_DEVICE_ID is persisted before the
		// activity finishes.
		preferences.edit().putLong("SELECTED_DEVICE_ID", selectedId.longValue()).commit();

		Intent result = new Intent();
		result.putExtra("DEVICE_SELECTED_ID_EXTRA", selectedId);
		// The caller reads the id from DEVICE_SELECTED_ID_EXTRA.
		setResult(RESULT_OK, result);

		// Finishing with RESULT_OK delivers the extra to the activity that started this one for a
		// result.
		finish();
	}

	// 카메라 확인 후 바코드 스캔
	public void startBarcodeScan() {
		// Without a camera an error dialog is shown; with a camera but no CAMERA grant, permission
		// is requested under request code 4 and the scan resumes in onRequestPermissionsResult.
		if (AndroidUtils.hasCamera(this)) {
			this.cameraPermitted = PermissionsUtil.permissionGranted("android.permission.CAMERA", this);
			if (this.cameraPermitted) {
				// Requests QR code formats; the scan result comes back through onActivityResult
				// under IntentIntegrator.REQUEST_CODE.
				new IntentIntegrator(this).initiateScan(IntentIntegrator.QR_CODE_TYPES, false);
			} else if(!this.cameraPermitted) {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 4);
			} else {
				startBarcodeScan();
			}
		} else {
			showErrorDialog(getResources().getString(R.string.camera_required_title), getResources().getString(R.string.camera_required_body));
		}
	}

	// 오류 메시지 창 출력
	public final void showErrorDialog(String title, String body) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(body);
		alert.setPositiveButton(getResources().getText(R.string.button_ok), null);
		alert.create().show();
	}

	// 번호 입력창
	public final void showEnterCodeDialog() {
		// 다이얼로그 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.enter_connection_code_title);
		builder.setMessage(R.string.enter_connection_code_body);

		// The two inputs are built in code and kept final so the OK listener can read their text.
		final EditText connectionCodeInput = new EditText(this);
		final EditText securityCodeInput = new EditText(this);

		connectionCodeInput.setHint(R.string.connection_code_hint);
		securityCodeInput.setHint(R.string.security_code_hint);

		LinearLayout layout = new LinearLayout(this);
		// The two fields are stacked.
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(connectionCodeInput);
		layout.addView(securityCodeInput);
		builder.setView(layout);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String connectionCode = connectionCodeInput.getText().toString();
				String securityCode = securityCodeInput.getText().toString();
				// The connection code is lowercased with Locale.US so mixed-case entry matches the
				// lowercase letter table; the security code is passed unchanged.
				DeviceListActivity.this.onNumericCodeEntered(connectionCode.toLowerCase(Locale.US), securityCode);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		builder.show();
	}

	// 번호 처리
	private void onNumericCodeEntered(String enteredCode, String securityCode) {
		// Valid input is exactly nine characters: eight that encode four address octets, two per
		// octet, plus a final a, b or c choosing the protocol; anything else shows the
		// invalid-code dialog.
		if ((enteredCode.length() == 9) && ((enteredCode.endsWith("a")) || (enteredCode.endsWith("b")) ||
				(enteredCode.endsWith("c")))) {
			// A character that is neither hex nor g..t fails to parse and is an invalid code too.
			try {
				String code = enteredCode.toLowerCase();
				HashMap<Character, String> map = new HashMap<>();
				String octetHex = "";
				String address = "";
				StringBuilder sb;
				String url;

				// Letters g, h, j, k, m, n, p, r, s and t stand for digits 0 to 9; any other
				// character, such as hex letters a to f or a typed digit, is kept as typed.
				map.put(Character.valueOf('g'), "0");
				map.put(Character.valueOf('h'), "1");
				map.put(Character.valueOf('j'), "2");
				map.put(Character.valueOf('k'), "3");
				map.put(Character.valueOf('m'), "4");
				map.put(Character.valueOf('n'), "5");
				map.put(Character.valueOf('p'), "6");
				map.put(Character.valueOf('r'), "7");
				map.put(Character.valueOf('s'), "8");
				map.put(Character.valueOf('t'), "9");
				// 두 글자씩 16진수로 읽어 IP 주소의 각 자리를 만든다 (마지막 글자는 프로토콜 구분)
				for (int i = 0; i < code.length() - 1; i++) {
					char c = code.charAt(i);
					if (map.containsKey(Character.valueOf(c))) {
						octetHex = new StringBuilder(octetHex).append(map.get(Character.valueOf(c))).toString();
					} else {
						octetHex = octetHex + c;
					}
					// Each odd index closes a pair: for example the pair cg becomes hex c0, parsed
					// to 192, and gn becomes 05, parsed to 5.
					if (i % 2 != 0) {
						int octet = Integer.parseInt(octetHex, 16);
						address = new StringBuilder(address).append(String.valueOf(octet)).toString();
						octetHex = "";
					}
					// The dot is added after the first character of the next pair is read, so it
					// falls between octets and never trails; indexes 2, 4 and 6 give exactly three
					// dots.
					if ((i % 2 == 0) && (i != 0)) {
						address = address + ".";
					}
				}
				sb = new StringBuilder();
				// Suffix a or c builds an HTTPS URL on port 8443 with path api-ssl; suffix b
				// builds plain HTTP on port 8000 with path api.
				if (!code.endsWith("a") && !code.endsWith("c")) {
					if (code.endsWith("b")) {
						sb.append("http://").append(address).append(":8000/meapmobile/api");
					}
				} else {
					sb.append("https://").append(address).append(":8443/meapmobile/api-ssl");
				}
				url = sb.toString();

				if (url != null) {
					// A device already stored under this URL is not added again: picker mode
					// offers to use it through dialog 200, otherwise dialog 100 reports it exists.
					CanonDevice device = this.listFragment.findDeviceByUrl(url);
					if (device != null) {
						Long id = device.getId();
						if (this.returnResult.booleanValue()) {
							Bundle extras = new Bundle();
							extras.putLong("id", id.longValue());
							// Managed dialogs are created once per id and reused, so 200 is
							// removed first to make onCreateDialog rebuild it with this device's
							// id.
							removeDialog(200);
							showDialog(200, extras);
						} else {
							showDialog(100);
						}
					} else {
						// Progress dialog 300 stays up while the DeviceAdder runs on the shared
						// executor; the security code is uppercased only on this new-device path.
						showDialog(300);
						if (securityCode != null) {
							securityCode = securityCode.toUpperCase();
						}
						DeviceListFragment.DeviceAdder task = this.listFragment.new DeviceAdder(url, securityCode, this.returnResult);
						DeviceListFragment.executor.submit(task);
						this.listFragment.logAnalyticsEvent(this.listFragment.getContext(), "Add_Device", "Add Device - Manual Code", "Enter Code - Add Device");
					}
				}
			} catch (NumberFormatException e) {
				showErrorDialog(getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.invalid_code_body));
			}
		} else {
			showErrorDialog(getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.invalid_code_body));
		}
	}

	// 권한 요청 결과 처리
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// Request code 4 is the one startBarcodeScan uses; a grant restarts the scan and a denial
		// shows a short toast.
		case 4:
			// Only the CAMERA entry is read.
			for (int i = 0; i < grantResults.length; i++) {
				if ("android.permission.CAMERA".equals(permissions[i])) {
					this.cameraPermitted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				}
			}
			if (!this.cameraPermitted) {
				Toast.makeText(this, getResources().getString(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
			} else {
				startBarcodeScan();
			}
			break;
		}
	}

	// 옵션 메뉴 생성
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.device_list_menu, menu);
		// The use-device item survives only in a two-pane layout opened in picker mode; the scan
		// item is dropped when the device has no camera.
		if ((getSupportFragmentManager().findFragmentById(R.id.deviceDetailsFragment) != null) &&
				(getIntent().getBooleanExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA", false))) {
			menu.findItem(R.id.use_device_action);
		} else {
			menu.removeItem(R.id.use_device_action);
		}
		if (!AndroidUtils.hasCamera(this)) {
			menu.removeItem(R.id.scan_barcode_action);
		}
		return true;
	}

	// 각각 메뉴 액션 처리 이벤트
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.scan_barcode_action:
			startBarcodeScan();
			return true;
		case R.id.enter_code_action:
			showEnterCodeDialog();
			return true;
		case R.id.use_device_action:
			// Returns whichever device the details pane currently shows, if any.
			if (this.selectedId != null) returnDevice(this.selectedId);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Dialog onCreateDialog(int id, final Bundle params) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;
		// Ids match the showDialog calls: 100 reports an existing URL, 200 confirms reusing an
		// existing device in picker mode, 300 is an indeterminate loading spinner; any other id
		// returns null.
		switch (id) {
		case 100:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(R.string.msg_url_existed).setPositiveButton("Ok", null).create();
			break;
		case 200:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.attention).setMessage(R.string.msg_confirm_use_existed_device).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// params is the Bundle passed to showDialog; its id key holds the existing
					// device's id.
					DeviceListActivity.this.returnDevice(Long.valueOf(params.getLong("id")));
				}
			}).setNegativeButton(R.string.no, null);
			dialog = builder.create();
			break;
		case 300:
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Back can cancel the spinner but touches outside it cannot.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getResources().getString(R.string.msg_loading));
			progressDialog.setCanceledOnTouchOutside(false);
			dialog = progressDialog;
		}

		return dialog;
	}

	// 액티비티 재개
	@Override
	public void onResume() {
		super.onResume();

		analytics.setCurrentScreen(this, "Devices Screen", null);
	}

	//장치가 열렸을 때 핸들러
	@Override
	public void onDeviceOpened(long id) {
		// Clears only when the given id is the selected one or nothing is selected, so removing
		// another device keeps the details pane as it is.
		if ((this.selectedId == null) || (this.selectedId.equals(Long.valueOf(id)))) {
			if ((this.detailsFragment != null) && (this.detailsFragment.detailsAdapter != null)) {
				this.detailsFragment.detailsAdapter.clear();
			}
			this.selectedId = null;
		}
	}

	//인텐트 결과 핸들러
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v("onActivityResult", "recieved result from scanner");
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful scan from the barcode integrator is handled; other request codes or
		// cancelled scans fall through with no effect.
		if ((requestCode == IntentIntegrator.REQUEST_CODE) && (resultCode == RESULT_OK)) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			Gson gson = new Gson();
			BarcodeData data = new BarcodeData();
			if (scanResult != null) {
				String scannedString = scanResult.getContents();
				try {
					// The scanned text must be JSON for BarcodeData; a parse exception shows the
					// invalid-barcode dialog and stops.
					data = gson.fromJson(scannedString, BarcodeData.class);
				} catch (Exception exception) {
					AndroidUtils.showErrorDialog(this, R.string.invalid_barcode_title, R.string.invalid_barcode_body, null);
					return;
				}
				Map<String, String> baseURLs = data.getBaseURLs();
				// The https base URL is preferred; http is used only when no https entry exists,
				// and with neither nothing happens.
				String url = baseURLs.get("https");
				if (url == null) {
					url = baseURLs.get("http");
				}
				if (url != null) {
					CanonDevice device = this.listFragment.findDeviceByUrl(url);
					// Same duplicate handling as a typed code, through dialogs 200 and 100.
					if (device != null) {
						Long id = device.getId();
						if (this.returnResult.booleanValue()) {
							Bundle extras = new Bundle();
							extras.putLong("id", id.longValue());
							removeDialog(200);
							showDialog(200, extras);
						} else {
							showDialog(100);
						}
					} else {
						showDialog(300);

						// Tries a Wi-Fi switch only when switching is supported, the barcode has
						// an SSID, CHECK_NETWORK_CONNECTION is on (default true), and isConnectedToNetwork returns
						// false. Otherwise the device is added directly.
						if (!AndroidUtils.isQnx() && data.getSsid() != null
								&& this.listFragment.preferences.getBoolean("CHECK_NETWORK_CONNECTION", true)
								&& !NetUtils.isConnectedToNetwork(this.listFragment.getActivity(), data.getSsid())) {
							// 장치의 Wi-Fi 네트워크에 먼저 연결한 뒤 결과를 수신기로 받는다
							WifiReadyReceiver receiver = new WifiReadyReceiver(this.listFragment, data, this.returnResult);
							// One receiver is registered for the ready, failed and cancelled
							// actions. This happens before promptNetworkConnection starts, so it is in place for
							// whichever broadcast follows.
							this.listFragment.getActivity().registerReceiver(receiver,
									new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY"));
							this.listFragment.getActivity().registerReceiver(receiver,
									new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED"));
							this.listFragment.getActivity().registerReceiver(receiver,
									new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED"));
							NetUtils.promptNetworkConnection(this.listFragment.getActivity(), data.getSsid(), data.getKeyType(), data.getKey());
						} else {
							// The direct add passes the whole BarcodeData rather than a URL and
							// submits the adder to the same executor as typed codes.
							DeviceListFragment.DeviceAdder task = this.listFragment.new DeviceAdder(data, this.returnResult);
							DeviceListFragment.executor.submit(task);
						}
					}
				}
			}
		}
	}
}
