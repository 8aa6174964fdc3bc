package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.applicationinfo.ApplicationInfo;
import com.fenrovex.cusa.meapmobile.android.client.applicationinfo.ApplicationInfoClient;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilities;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilitiesClient;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.MeapMobileException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.client.session.Session;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.CanonDeviceDao;
import com.fenrovex.cusa.meapmobile.android.database.CapabilityMappingHelper;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.DeviceManagementUtil;
import com.fenrovex.cusa.meapmobile.android.database.Domain;
import com.fenrovex.cusa.meapmobile.android.database.DomainDao;
import com.fenrovex.cusa.meapmobile.android.database.DomainMapping;
import com.fenrovex.cusa.meapmobile.android.database.DomainMappingDao;
import com.fenrovex.cusa.meapmobile.android.database.Network;
import com.fenrovex.cusa.meapmobile.android.database.NetworkDao;

import de.greenrobot.dao.query.QueryBuilder;

import org.apache.commons.lang3.StringUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

/**
 * this service encapsulates the logic to save information related to paired devices. 
 */
public class DeviceService extends Service {

	/**
	 * onBind returns the same single instance for every binding.
	 */
	public class DeviceBinder extends Binder {
		public DeviceService getService() {
			return DeviceService.this;
		}
	}

	public DaoMaster.DevOpenHelper openHelper;
	public DaoMaster daoMaster;
	/**
	 * Serves as the monitor around most DAO calls in this service. Code that reads or writes the
	 * database from another thread should take it too.
	 */
	public DaoSession daoSession;
	public CanonDeviceDao canonDeviceDao;
	public DomainDao domainDao;
	public DomainMappingDao domainMappingDao;
	public NetworkDao networkDao;
	public SQLiteDatabase database;
	public final IBinder binder = new DeviceBinder();
	public SharedPreferences preferences;

	/**
	 * creates a new {@link Session} for the given device with the specified
	 * authentication token.
	 * */
	public Session createSession(CanonDevice device, String authToken, boolean save) {
		// Posts a new session to the device, then opens it with the same token. The session
		// password is a random long as decimal text, so it may be negative, e.g. "-1234". The
		// credentials are copied onto the device but reach the database only when save is true.
		Session mobileSession = new Session();
		mobileSession.setCredentials(new SessionCredentials());
		mobileSession.getCredentials().setAuthToken(authToken);
		mobileSession.getCredentials().setSessionPassword("" + new SecureRandom().nextLong());
		SessionClient client = new SessionClient(device.getRootUrl(), mobileSession.getCredentials());
      client.createSession(mobileSession);
		Session session = client.getSession(mobileSession.getCredentials().getAuthToken());
		device.setAuthToken(mobileSession.getCredentials().getAuthToken());
		device.setPassword(mobileSession.getCredentials().getSessionPassword());
		
		if (save) {
			synchronized (daoSession) {
				canonDeviceDao.update(device);
			}			
		}
		
		return session;
	}
	
	/**
	 * refreshes device status and capabilities. this method assumes
	 * valid credentials for the specified device exists in local storage.
	 * 
	 * @throws SessionExpiredException if a new pairing needs to be done.
	 * 
	 */
	public void refreshDevice(long deviceId) throws MeapMobileException, SessionExpiredException {
		CanonDevice device = null;
		DeviceCapabilities capabilities = null;
		ApplicationInfo applicationInfo = null;

		// if the device previously required a security code but there is no valid session, then
		// the device must be re-paired.
		synchronized (daoSession) {
			device=findDevice(deviceId);
			if (device == null) {
				throw new MeapMobileException("Device " + deviceId + " not found!");
			}
			// If the device needs a security code and either stored credential fails the check,
			// re-pairing is signalled before any network call.
			if (PrintScanUtils.requiresSecurityCode(device) 
					&& (StringUtils.isEmpty(device.getAuthToken()) || StringUtils.isEmpty(device.getPassword()))) {
				Log.e("DeviceService", "No valid credentials for device " + deviceId + ", we may need to re-pair.");
				throw new SessionExpiredException();
			}
		}
	
		// refresh device information. Some failures are recoverable. Other failures
		// indicate that the device should be paired again.
		try {
			// Any failure here becomes a MeapMobileException and leaves the stored device
			// untouched.
			applicationInfo = fetchApplicationInfo(device);
		} catch (Exception e) {
			throw new MeapMobileException(e);
		}
		
		try {
			// Devices reporting API version "1.0" get a new session with a random token, stored at
			// once. This has to come before fetchCapabilities, which reads the token and password
			// from the device.
			if ("1.0".equalsIgnoreCase(applicationInfo.getApiVersion())) {
				// renegotiate secret
				createSession(device, "" + new SecureRandom().nextLong(), true);
			}
			
			capabilities = fetchCapabilities(device);

		} catch (HttpException e) {
			// if the call returned 404 or 401, then there is no valid session; we need to re-pair.
			if (e.errorCode == 404 || e.errorCode == 401) {
				// An HttpException with any other code fails the refresh, and nothing is saved.
				Log.e("DeviceService", "Error refreshing information for device " + deviceId + ", we may need to re-pair.");
				throw new SessionExpiredException();
			}
			throw new MeapMobileException(e);
		} catch (Exception e) {
			throw new MeapMobileException(e);
		}

		// Application info, capabilities, the alive flag and the update time are all written under
		// one lock.
		if (applicationInfo != null && capabilities != null) {
			synchronized (daoSession) {
				saveDevice(applicationInfo, device, false);
				saveCapabilities(capabilities, device);
				device.setAlive(true);
				device.setUpdated(new Date());
				canonDeviceDao.update(device);				
			}
		}
	}

	/**
	 * removes an existing device and its data from local storage.
	 * */
	public void removeDevice(long deviceId, boolean ssidOnly) {

		CanonDevice device = findDevice(deviceId);

		// Unknown ids are ignored.
		if (device == null) {
			return;
		}

		synchronized (device) {
			synchronized (daoSession) {
				deleteDeviceData(deviceId, ssidOnly, daoSession);

				List<CanonDevice> devices = listDevices();

				// Another device is chosen only when two or more remain, and it is the last in the
				// list. With exactly one left, getSelectedDevice picks it on its own.
				if (devices.size() > 1) {
					// after removing there are more devices available, select another one
					CanonDevice another = devices.get(devices.size() - 1);
					selectDevice(another.getId());
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// setup database
		openHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db", null);
		// The helper stays open for the life of the service and is closed in onDestroy. All DAOs
		// come from this one session.
		database = openHelper.getWritableDatabase();
		daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newSession();
		canonDeviceDao = daoSession.getCanonDeviceDao();		
		domainDao = daoSession.getDomainDao();
		domainMappingDao = daoSession.getDomainMappingDao();
		networkDao = daoSession.getNetworkDao();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (openHelper != null) {
			openHelper.close();
		}
	}

	/**
	 * performs device pairing following the steps below:
	 * 
	 * 1. updates device network information (ssid, encryption key and password) or
	 * inserts new device network information if no previous data exists. 
	 * 2. Fetches device application information and capabilities.
	 * 3. Inserts device data.
	 * 4. Returns a device holder with device information fetched. This instance is NOT
	 * the same one that is managed by the server and changes to it will not be reflected. In order
	 * to retrieve stored device information, call {@link #listDevices()} instead.
	 * 
	 * */
	public CanonDevice pairDevice(String authToken, String rootUrl, 
			String locatedRootUrl, String network, String encryption, String password) {

		CanonDevice device = new CanonDevice();
		device.setRootUrl(rootUrl);
		device.setRootUrlAlt(null);

		// attach the stored network information to the device
		if (network != null) {
			// With a null network the device is paired without network data.
			synchronized (daoSession) {
				List<Network> networks = null;
				Network deviceNetwork = null;
				
				QueryBuilder<Network> query = networkDao.queryBuilder();
				query.where(NetworkDao.Properties.Ssid.eq(network));
				
				networks = query.list();
				
				// Networks are matched by SSID. The first match is reused, and its key type and
				// key are overwritten with the values given now.
				if (networks.size() == 0) {
					deviceNetwork = new Network();
					deviceNetwork.setSsid(network);
					deviceNetwork.setKeyType(encryption);
					deviceNetwork.setKey(password);
					networkDao.insert(deviceNetwork);
				} else {
					deviceNetwork = networks.get(0);
					deviceNetwork.setKeyType(encryption);
					deviceNetwork.setKey(password);
					networkDao.update(deviceNetwork);
				}
				device.setNetwork(deviceNetwork);
			}
		}
		
		Log.i("DeviceService", "Fetching application info from " + device.getRootUrl());
		
		// Application info is fetched before any session so the security setting is known. A
		// failure here leaves pairDevice before anything is saved.
		ApplicationInfo applicationInfo = fetchApplicationInfo(device);
		
		Session session = null;
		DeviceCapabilities capabilities = null;

		// if an auth token has been provided, fetch device capabilities
		
		if (StringUtils.isNotEmpty(authToken)) {

			Log.i("DeviceService", "Pairing mobile with " + device.getRootUrl());
			
			// save is false because the device has no row yet. saveDevice below inserts it along
			// with these credentials.
			session = createSession(device, authToken, false);

			Log.i("DeviceService", "Fetching device capabilities...");

			capabilities = fetchCapabilities(device);
			
		} else if (StringUtils.isEmpty(authToken) && !applicationInfo.isSecurityEnabled()) {
			// A generated id is used as the token here, and only when the device reports security
			// disabled. If neither branch runs, session stays null and no capabilities are saved.
			session = createSession(device, AndroidUtils.generateRandomId(), false);

			capabilities = fetchCapabilities(device);
		}

		synchronized (device) {
			// insert is true, so each pairing inserts a new device row.
			saveDevice(applicationInfo, device, true);

			// save device capabilities into the database
			if (session != null && capabilities != null) {
				saveCapabilities(capabilities, device);				
			}
			
			// The returned copy is detached from the stored entity.
			return copyDevice(device);
		}
	}

	/**
	 * Field-by-field copy so callers never hold the entity the DAO manages. A field added to
	 * CanonDevice must also be added here, or copies will lose it.
	 */
	public final CanonDevice copyDevice(CanonDevice dev) {
		CanonDevice device = new CanonDevice();
		device.setAuthToken(dev.getAuthToken());
		device.setPassword(dev.getPassword());
		device.setAlive(dev.getAlive());
		device.setCreated(dev.getCreated());
		device.setId(dev.getId());
		device.setLocation(dev.getLocation());
		device.setMaxNumberOfCopies(dev.getMaxNumberOfCopies());
		device.setName(dev.getName());
		device.setRootUrl(dev.getRootUrl());
		device.setRootUrlAlt(dev.getRootUrlAlt());
		device.setSupportsPrint(dev.getSupportsPrint());
		device.setSupportsScan(dev.getSupportsScan());
		device.setUpdated(dev.getUpdated());

      device.setSecurityEnabled(dev.getSecurityEnabled());
      device.setDeviceLocked(dev.getDeviceLocked());
      device.setSupportsRemoteLogin(dev.getSupportsRemoteLogin());
		device.setNetwork(dev.getNetwork());
      device.setApiVersion(dev.getApiVersion());
		return device;
	}

	/**
	 * Job history is removed only when ssidOnly is true. The device row, its per-device
	 * preferences, capability mappings and domain mappings are always removed. The session cache
	 * is cleared last.
	 */
	public final void deleteDeviceData(long deviceId, boolean ssidOnly, DaoSession session) {
		if (ssidOnly) {
			DeviceManagementUtil.deleteJobHistory(deviceId, session);
		}
		session.getCanonDeviceDao().deleteByKey(deviceId);
		// Each key combines a base name with the device id. A new per-device default must be
		// listed here or it will outlive the device. commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
			.remove("DEFAULT_NUMBER_COPIES" + deviceId)
			.remove("DEFAULT_PAGE_ORDERING" + deviceId)
			.remove("DEFAULT_HOLE_PUNCH_MODE" + deviceId)
			.remove("DEFAULT_RESOLUTION" + deviceId)
			.remove("DEFAULT_PAGE_SIZE" + deviceId)
			.remove("DEFAULT_STAPLE_MODE" + deviceId)
			.remove("DEFAULT_PRINT_COLOR_MODE" + deviceId)
			.remove("DEFAULT_SCAN_FORMAT" + deviceId)
			.remove("DEFAULT_SCAN_COLOR_MODE" + deviceId)
			.remove("DEFAULT_SCAN_PLEX" + deviceId)
			.remove("DEFAULT_PRINT_PLEX" + deviceId).commit();
		CapabilityMappingHelper.deleteCapabilities(session, deviceId);
		deleteDomainMappings(deviceId);
		session.clear();
	}

	/**
	 * Removes every mapping of the device, then clears the session cache so entities loaded
	 * earlier are read again from the database.
	 */
	public final void deleteDomainMappings(long deviceId) {
		QueryBuilder<DomainMapping> query = domainMappingDao.queryBuilder();
		query.where(DomainMappingDao.Properties.DeviceId.eq(deviceId));
		query.buildDelete().executeDeleteWithoutDetachingEntities();
		daoSession.clear();
	}

	/**
	 * fetches the device capabilities
	 * */
	public final DeviceCapabilities fetchCapabilities(CanonDevice device) {
		// Uses the credentials stored on the device, so createSession must run first for a new
		// pairing.
		SessionCredentials credentials = new SessionCredentials(device.getAuthToken(), device.getPassword());
		return new DeviceCapabilitiesClient(device.getRootUrl(), credentials).getMyDeviceCapabilities();
	}

	/**
	 * finds a device with the specified identifier. Returns null if the device is not found.
	 * */
	public CanonDevice findDevice(long deviceId) {
		CanonDevice device = null;

		synchronized (daoSession) {
			QueryBuilder<CanonDevice> query = canonDeviceDao.queryBuilder();
			query.where(CanonDeviceDao.Properties.Id.isNotNull(), CanonDeviceDao.Properties.Id.eq(deviceId));
			device = query.unique();
			if (device == null) {
				return null;
			}
		}

		// Returns a copy made under the entity's lock. Edits to the copy are saved only through
		// canonDeviceDao.update.
		synchronized (device) {
			return copyDevice(device);
		}
	}

	/**
	 * retrieves the list of paired devices.
	 * */
	public List<CanonDevice> listDevices() {
		List<CanonDevice> result;

		synchronized (daoSession) {
			result = canonDeviceDao.queryBuilder().list();
		}

		// Each entity is replaced by a copy, so the returned list shares no elements with the DAO.
		for (int i = 0; i < result.size(); i++) {
			synchronized (result.get(i)) {
				result.set(i, copyDevice(result.get(i)));
			}
		}

		return result;
	}

	/**
	 * determines the current device to use based on the device identifier stored. If
	 * only one device exists in the system it will be selected regardless of the stored identifier.
	 * 
	 * @return {@link CanonDevice} currently configured or null if one has not
	 *         been determined yet.
	 * */
	public CanonDevice getSelectedDevice() {
		List<CanonDevice> devices =listDevices();
		CanonDevice selectedDevice;

		// A single device is always chosen and its id saved, replacing any stored id.
		if (devices.size() == 1) {
			selectedDevice = devices.get(0);
			preferences.edit().putLong("SELECTED_DEVICE_ID", selectedDevice.getId()).commit();
		} else {
			// 0 is the default and means nothing selected. A stored id whose device was removed
			// makes findDevice return null.
			long id = preferences.getLong("SELECTED_DEVICE_ID", 0);
			if (id == 0) {
				return null;
			}

			selectedDevice = findDevice(id);
		}

		return selectedDevice;
	}

	/**
	 * defines the device to use based on its identifier.
	 * 
	 * @throws IllegalArgumentException if no device with the identifier exists.
	 * */
	public void selectDevice(long deviceId) {
		CanonDevice device = findDevice(deviceId);

		if (device == null) {
			throw new IllegalArgumentException("Unknown device ID: " + deviceId);
		}else {
			preferences.edit().putLong("SELECTED_DEVICE_ID", deviceId).commit();
		}

	}

	/**
	 * updates devices status and fetching their application information and device capabilities.
	 * */
	public void updateDeviceStatus(long deviceId, boolean fetchCapabilities) {

		CanonDevice device = null;
		ApplicationInfo applicationInfo = null;
		DeviceCapabilities capabilities = null;

		synchronized (daoSession) {
			device = findDevice(deviceId);

			if (device == null) {
				return;
			}
		}

		try {
			applicationInfo = fetchApplicationInfo(device);

			// Capabilities are fetched only when asked for and when both stored credentials pass
			// the check.
			if (fetchCapabilities && StringUtils.isNotEmpty(device.getAuthToken())
					&& StringUtils.isNotEmpty(device.getPassword())) {
				capabilities = fetchCapabilities(device);
			}
		} catch (Exception e) {
			// Any failure marks the device not alive, stamps the update time and persists only
			// that. Application info and capabilities are left as they were.
			Log.e("DeviceService", "Could not obtain MEAP Application Info: ", e);
			synchronized (device) {
				device.setAlive(false);
				device.setUpdated(new Date());
			}

			synchronized (daoSession) {
				canonDeviceDao.update(device);				
			}

			return;
		}

		synchronized (device) {
			synchronized (daoSession) {
				// saveDevice sets alive to true, so a device that answered is marked alive again.
				saveDevice(applicationInfo, device, false);
				
				if (device.getAlive() && fetchCapabilities && capabilities != null) {
					saveCapabilities(capabilities, device);
				}
				device.setUpdated(new Date());
			}
		}

		synchronized (daoSession) {
			canonDeviceDao.update(device);			
		}

	}
	
	public final void saveCapabilities(DeviceCapabilities capabilities, CanonDevice device) {
		try {			
			// Capability mappings are replaced first. Print or scan then counts as supported only
			// when its capabilities list at least one color mode.
			CapabilityMappingHelper.update(capabilities, daoSession, device.getId());
			
			device.setSupportsPrint(capabilities.getPrinterCapabilities() != null 
					&& capabilities.getPrinterCapabilities().getColorModes() != null 
					&& !capabilities.getPrinterCapabilities().getColorModes().isEmpty());
			
			device.setSupportsScan(capabilities.getScannerCapabilities() != null 
					&& capabilities.getScannerCapabilities().getColorModes() != null 
					&& !capabilities.getScannerCapabilities().getColorModes().isEmpty());
			
			// Without printer capabilities the previous max copies value is kept.
			if (capabilities.getPrinterCapabilities() != null) {
				device.setMaxNumberOfCopies(capabilities.getPrinterCapabilities().getMaxNumberOfCopies());
			}
			
			synchronized (daoSession) {
				daoSession.update(device);				
			}
		} catch (Exception e) {
			// Failures are logged, not thrown, so pairing and refresh continue without
			// capabilities.
			Log.e("DeviceService", "Could not fetch device capabilities: ", e);
		}
	}

	public final ApplicationInfo fetchApplicationInfo(CanonDevice device) {
		
		ApplicationInfoClient applicationInfoClient = new ApplicationInfoClient(device.getRootUrl());
		// The request carries no credentials, so it can run before pairing.
		return applicationInfoClient.getApplicationInfo();		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * saves application info into the local application instance.
	 * @param applicationInfo not null
	 * @param device  not null
	 * @param insert  whether the device is inserted as a new record
	 */
	public final void saveDevice(ApplicationInfo applicationInfo, CanonDevice device, boolean insert) {
		try {
			// Every call marks the device alive, including refreshes.
			device.setAlive(Boolean.TRUE);
			device.setLocation(applicationInfo.getDeviceLocation());
			device.setName(applicationInfo.getDeviceName());
         device.setDeviceLocked(applicationInfo.isDeviceLocked());
         device.setSecurityEnabled(applicationInfo.isSecurityEnabled());
         device.setSupportsRemoteLogin(applicationInfo.isSupportsRemoteLogin());
         device.setApiVersion(applicationInfo.getApiVersion());
			List<String> domains = applicationInfo.getDomains();

			long deviceId;
			if (insert) {
				Date now = new Date();
				device.setCreated(now);
				device.setUpdated(now);
				// On insert, the generated key is used for the mappings. Otherwise the device must
				// already carry an id.
				deviceId = canonDeviceDao.insert(device);			
			} else {
				deviceId = device.getId();
			}

			// remove existing domain mappings before adding the current ones
			deleteDomainMappings(device.getId());

			// Old mappings are removed first, so the result matches exactly the domain list just
			// received. Each name reuses the first Domain with that name or inserts a new one. A
			// name repeated in the list yields two mappings.
			for (int i = 0; i < domains.size(); i++) {
				long domainId;
				String domainName = domains.get(i);
				List<Domain>domainList = null;
				QueryBuilder<Domain> query = domainDao.queryBuilder();
				query.where(DomainDao.Properties.Name.eq(domainName));
				domainList = query.list();
				
				if (domainList.size() == 0) {
					Domain domain = new Domain();
					domain.setName(domains.get(i));
					domainId = domainDao.insert(domain);
				} else {
					domainId = domainList.get(0).getId();
				}

				DomainMapping domainMapping = new DomainMapping();
				domainMapping.setDeviceId(deviceId);
				domainMapping.setDomainId(domainId);
				domainMappingDao.insert(domainMapping);

			}
		} catch (Exception e) {
			// Any failure, including a null domain list, is logged and not rethrown.
			Log.e("DeviceStatusService", "Error saving device to database: ", e);
		}
	}
}
