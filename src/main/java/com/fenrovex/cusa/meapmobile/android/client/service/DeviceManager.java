package com.fenrovex.cusa.meapmobile.android.client.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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
import com.fenrovex.cusa.meapmobile.android.database.Capability;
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
import com.fenrovex.cusa.meapmobile.android.util.AndroidUtils;
import com.fenrovex.cusa.meapmobile.android.util.PrintScanUtils;

import de.greenrobot.dao.query.QueryBuilder;

import org.apache.commons.lang3.StringUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 *  Ths is a local database wrapper class for device-related data.
 */
public class DeviceManager {

	/**
	 * One shared instance, created by the first getInstance call.
	 */
	private static DeviceManager _instance;
	private CanonDeviceDao dao;
	private DaoSession daoSession;
	private DomainDao domainDao;
	private NetworkDao networkDao;
	private DomainMappingDao domainMappingDao;
	private SQLiteDatabase db;
	private DaoMaster.DevOpenHelper helper;
	private DaoMaster master;
	private SharedPreferences prefs;
	
	private DeviceManager() {};
	
	/**
	 * Only the first call's context opens the database and preferences; contexts passed later are
	 * ignored.
	 */
	public static DeviceManager getInstance(Context context){
		if (_instance == null){
			_instance = new DeviceManager();
			_instance.initDatabase(context);
		}
		return _instance;
	}
	
	/** Add a device to the local database. */
	public CanonDevice addDevice(String userId, String rootUrl, String rootUrlAlt, String ssid, String encryption, String pwd){
		CanonDevice device = new CanonDevice();
		device.setRootUrl(rootUrl);
		device.setRootUrlAlt(rootUrlAlt);
		// Networks are keyed by SSID. A matching row has its key type and key overwritten;
		// otherwise a new row is inserted. With a null SSID the device gets no network.
		if (ssid!= null) {
			synchronized(daoSession) {
				QueryBuilder<Network> qb = networkDao.queryBuilder();
				qb.where(NetworkDao.Properties.Ssid.eq(ssid));
				List<Network> foundNetworks = qb.list();
				Network network = null;
				if (foundNetworks.size() != 0) {
					network = foundNetworks.get(0);
					network.setKeyType(encryption);
					network.setKey(pwd);
					networkDao.update(network);
				}
				else {
					// create a new entry in the database and set its id for the device
					network = new Network();
					network.setSsid(ssid);
					network.setKeyType(encryption);
					network.setKey(pwd);
					networkDao.insert(network);
				}
				device.setNetwork(network);
			}
		}
		// Fetch device info and save it to database
		Session session = null;
		DeviceCapabilities capabilities =null;
		Log.i("DeviceService", "Fetching application info from " + device.getRootUrl());
		// Application info is fetched before any pairing because its security flag decides below
		// whether anonymous pairing is allowed.
		ApplicationInfo appInfo = doFetchApplicationInfo(device);
		if (StringUtils.isNotEmpty(userId)) {
			// If we have a user id/password, we should create or validate that user right away. 
			Log.i("DeviceService", "Pairing mobile with " + device.getRootUrl());
			// updateDatabase is false because the device has no row yet; updateDeviceInfo inserts
			// it below. Pairing stores the token and password that doFetchCapabilities then uses.
			session = pairDevice(device, userId, false);
			Log.i("DeviceService", "Fetching device capabilities...");
			capabilities = doFetchCapabilities(device);
		} else {
			// With no user ID, pairing with a random token happens only when security is disabled.
			// A secured device is added unpaired and without capabilities.
			if (StringUtils.isEmpty(userId) && !appInfo.isSecurityEnabled()) {
				session = pairDevice(device, AndroidUtils.getRandomAuthToken(), false);
				capabilities = doFetchCapabilities(device);
			}
		}
		synchronized(device) {
			// With newDevice true this inserts the row, and the capability update below needs the
			// ID that the insert assigns.
			updateDeviceInfo(appInfo, device, true);
			// If we have a session and capabilities, store it along with this device
			if (session != null && capabilities != null) {
				updateDeviceCapabilities(capabilities, device);
			}
			// Callers get a detached copy, not the entity held by the DAO session.
			return this.copyDevice(device);
		}
	}
	
	private void closeDatabase() {
		if (helper != null) {
			helper.close();
		}
	}
	
	/**
	 * Only the fields listed here are carried over, so any new CanonDevice field must be added
	 * here or copies will lack it.
	 */
	private CanonDevice copyDevice(CanonDevice src) {
		CanonDevice newDevice = new CanonDevice();
		newDevice.setAuthToken(src.getAuthToken());
		newDevice.setPassword(src.getPassword());
		newDevice.setAlive(src.getAlive());
		newDevice.setCreated(src.getCreated());
		newDevice.setId(src.getId());
		newDevice.setLocation(src.getLocation());
		newDevice.setMaxNumberOfCopies(src.getMaxNumberOfCopies());
		newDevice.setName(src.getName());
		newDevice.setRootUrl(src.getRootUrl());
		newDevice.setRootUrlAlt(src.getRootUrlAlt());
		newDevice.setSupportsPrint(src.getSupportsPrint());
		newDevice.setSupportsScan(src.getSupportsScan());
		newDevice.setUpdated(src.getUpdated());
		newDevice.setSecurityEnabled(src.getSecurityEnabled());
		newDevice.setDeviceLocked(src.getDeviceLocked());
		newDevice.setSupportsRemoteLogin(src.getSupportsRemoteLogin());
		newDevice.setNetwork(src.getNetwork());
		newDevice.setApiVersion(src.getApiVersion());
		return newDevice;
	}

	/** Delete a device by ID, optionally together with its print/scan job history. */
	private void deleteDeviceHelper(long deviceId, boolean deleteJobHistory, DaoSession daoSession) {
		// Delete print/scan job history
		if (deleteJobHistory) {
			// Job history is removed first, then the device row, its capabilities and its domain
			// mappings.
			DeviceManagementUtil.deleteJobHistory(deviceId, daoSession);
		}
		
		// Remove the device itself
		daoSession.getCanonDeviceDao().deleteByKey(deviceId);
		
		// Remove device capabilities, domains
		CapabilityMappingHelper.deleteCapabilities(daoSession, deviceId);
		deleteDomainMappings(deviceId);
		// Clearing the session drops cached entities so later lookups cannot return the deleted
		// device.
		daoSession.clear();
	}

	private void deleteDomainMappings(long deviceId) {
		QueryBuilder<DomainMapping> qb = domainMappingDao.queryBuilder();
		qb.where(DomainMappingDao.Properties.DeviceId.eq(deviceId));
		// Deletes every mapping row for the device in one query. The session is then cleared so no
		// cached mapping outlives the bulk delete.
		qb.buildDelete().executeDeleteWithoutDetachingEntities();
		daoSession.clear();
	}

	/** Should not be synchronized on the CanonDevice object since it remotely fetches the information. */
	private ApplicationInfo doFetchApplicationInfo(CanonDevice device) {
		ApplicationInfoClient applicationInfoClient = new ApplicationInfoClient(device.getRootUrl());
		return applicationInfoClient.getApplicationInfo();
	}
	
	private DeviceCapabilities doFetchCapabilities(CanonDevice device) {
		// Uses the device's stored auth token and password; on an unpaired device these are
		// whatever values it holds.
		SessionCredentials sessionCredentials = new SessionCredentials(device.getAuthToken(), device.getPassword());
		DeviceCapabilitiesClient client = new DeviceCapabilitiesClient(device.getRootUrl(), sessionCredentials);
		return client.getMyDeviceCapabilities();
	}
	
	/** Get a CanonDevice by ID from database */
	public CanonDevice getDevice(long deviceId) {
		CanonDevice device = null;
		synchronized(daoSession){
			QueryBuilder<CanonDevice> qb = dao.queryBuilder();
			qb.where(CanonDeviceDao.Properties.Id.isNotNull(), CanonDeviceDao.Properties.Id.eq(deviceId));
			device = qb.unique();
			if (device == null) {
				return null;
			}
		}
		// The copy is taken under the entity's own lock, the same lock the update paths hold, so
		// fields are not read halfway through an update.
		synchronized(device) {
			return copyDevice(device);
		}
	}

	/** Get a CanonDevice from database */
	public CanonDevice getDevice(String rootUrl){
		CanonDevice device = null;
		synchronized(daoSession){
			QueryBuilder<CanonDevice> qb = dao.queryBuilder();
			qb.where(CanonDeviceDao.Properties.RootUrl.eq(rootUrl));
			List<CanonDevice> foundDevices = qb.list();
			// If several rows share the root URL, the first one returned is used; no match gives
			// null.
			if (foundDevices.size() == 0) {
				return null;
			}
			device = foundDevices.get(0);
		}
		synchronized(device) {
			return this.copyDevice(device);
		}
	}
	
	public Map<String, List<Capability>> getCapabilities(long deviceId) {
		CanonDevice device = null;
		synchronized(daoSession) {
			device = getDevice(deviceId);
			if (device == null)
				return null;
		}
		synchronized(device) {
			synchronized(daoSession) {
				return CapabilityMappingHelper.getAllCapabilities(daoSession, deviceId);
			}
		}
	}
	
	/** Get list of all devices added on this mobile app. */
	public List<CanonDevice> getDeviceList(){
		List<CanonDevice> list = null;
		synchronized(daoSession) {
			list =  dao.queryBuilder().list();
		}
		// Each entry is replaced by a copy taken under that entity's lock, so the returned list
		// holds no session-managed entities.
		for (int i = 0; i < list.size(); i++) {
			synchronized(list.get(i)) {
				list.set(i, copyDevice(list.get(i)));
			}
		}
		return list;
	}
	
	public List<Domain> getDomains(long deviceId) {
		CanonDevice device = null;
		synchronized(daoSession) {
			device = getDevice(deviceId);
			if (device == null)
				return null;
		}
		synchronized(device) {
			// deviceId is a long, so the concatenated SQL holds only digits. T is the domain table
			// alias used by the statement queryRaw completes.
			String sqlString = "INNER JOIN DOMAIN_MAPPING C ON T._id=C.DOMAIN_ID WHERE C.DEVICE_ID=" + deviceId;
			List<Domain> domains = domainDao.queryRaw(sqlString);
			return domains;
		}
	}
	
	/** Get the network from database */
	public Network getNetwork(long deviceId){
		synchronized(daoSession){
			CanonDevice device = getDevice(deviceId);
			if (device == null)
				return null;
			QueryBuilder<Network> qb;
			// A null or zero network ID means the device has no network.
			if (device.getNetworkId() != null && device.getNetworkId() > 0) {
				qb = networkDao.queryBuilder();
				qb.where(NetworkDao.Properties.Id.eq(device.getNetworkId()));
				return qb.unique();
			}
			return null;
		}
	}

	/** Get the device currently selected by the user. */
	public CanonDevice getSelectedDevice() {
		List<CanonDevice> deviceList = getDeviceList();
		// Selected device is auto-set to the only device in the list.
		if (deviceList.size() == 1) {
			CanonDevice device = deviceList.get(0);
			// The automatic choice is persisted, so it stays selected after more devices are
			// added.
			prefs.edit().putLong("SELECTED_DEVICE_ID", device.getId()).commit();
			return device;
		}
		// 0 means nothing is selected. A stored ID whose device was removed makes getDevice return
		// null.
		long id = prefs.getLong("SELECTED_DEVICE_ID", 0);
		if (id == 0) {
			return null;
		}
		return getDevice(id);
	}

	private void initDatabase(Context context) {
		helper = new DaoMaster.DevOpenHelper(context,"meap-mobile-db", null);
		db = helper.getWritableDatabase();
		master = new DaoMaster(db);
		daoSession = master.newSession();
		dao = daoSession.getCanonDeviceDao();
		domainDao = daoSession.getDomainDao();
		domainMappingDao = daoSession.getDomainMappingDao();
		networkDao = daoSession.getNetworkDao();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Pair the application with a device and get back a session using the specified user ID. We will
	 *  also create the session on the device if it doesn't already exist. */
	public Session pairDevice(CanonDevice device, String userId, boolean updateDatabase) {
		Session session = new Session();
		session.setCredentials(new SessionCredentials());
		session.getCredentials().setAuthToken(userId);
		// The user ID becomes the auth token. The session password is a random signed long in
		// decimal, for example "-6148914691236517206".
		session.getCredentials().setSessionPassword(""+new SecureRandom().nextLong());

		SessionClient client = new SessionClient(device.getRootUrl(), session.getCredentials());
		// The session is created first and then read back; the returned session is the device's
		// copy, not the local object.
		client.createSession(session);
		Session newSession = client.getSession(session.getCredentials().getAuthToken());

		// The device takes the new credentials only after both remote calls succeed, so a failure
		// leaves the old token and password in place.
		device.setAuthToken(session.getCredentials().getAuthToken());
		device.setPassword(session.getCredentials().getSessionPassword());
		if (updateDatabase) {
			synchronized(daoSession) {
				dao.update(device);
			}
		}
		return newSession;
	}

	/** Update device info from MEAP device into local database. Also perform some checks to handle
	 *  problems with device still in 1.0 mode, using the old style auth tokens, etc. 
	 * @throws SessionExpiredException 
	 * @throws MeapMobileException */
	public void refreshDevice(long deviceId) throws MeapMobileException, SessionExpiredException {
		ApplicationInfo info = null;
		DeviceCapabilities capabilities = null;
		CanonDevice device = null;
		synchronized(daoSession) {
			device = getDevice(deviceId);
			if (device == null)
				throw new MeapMobileException("Device " + deviceId + " not found!");
			// if secure mode we need a valid auth token & password; otherwise we better throw an exception
			if (PrintScanUtils.isSecurityEnabled(device) &&  
			   (StringUtils.isEmpty(device.getAuthToken()) || StringUtils.isEmpty(device.getPassword()))) {
				Log.e("DeviceService", "No valid credentials for device " + deviceId + ", we may need to re-pair.");
				throw new SessionExpiredException();
			}
		}
		try {
			info = doFetchApplicationInfo(device);
			// A device still in 1.0 mode is re-paired with a new random auth token.
			if ("1.0".equalsIgnoreCase(info.getApiVersion())) {
				// Passing true stores the new token and password, so the capability fetch below
				// already uses them.
				pairDevice(device, ""+new SecureRandom().nextLong(), true);
			}
			capabilities = doFetchCapabilities(device);
		} catch (HttpException e) {
			// 404 and 401 are treated as a lost session. Other HTTP errors fail the refresh, and
			// nothing is saved.
			if (e.getErrorCode() == 404 || e.getErrorCode() == 401) {
				Log.e("DeviceService", "Error refreshing information for device " + deviceId + ", we may need to re-pair.");
				throw new SessionExpiredException();
			}
			throw new MeapMobileException(e);
		} catch (Exception e) {
			throw new MeapMobileException(e);
		}

		// The database is updated only when both fetches succeed.
		if (info != null && capabilities != null) {
			synchronized(daoSession) {
				updateDeviceInfo(info, device, false);
				// Update device capabilities from fetched data
				updateDeviceCapabilities(capabilities, device);
				device.setAlive(true);
				device.setUpdated(new Date());
				dao.update(device);
			}
		}
	}

	public void removeDevice(long deviceId, boolean deleteJobHistory) {
		CanonDevice device = this.getDevice(deviceId);
		// An unknown ID is ignored.
		if (device == null ){
			return;
		}
		synchronized(device) {
			synchronized(daoSession){
				deleteDeviceHelper(deviceId, deleteJobHistory, daoSession);
			}
		}
	}

	/** Select a device (by ID) as the "current" device. */
	public void selectDevice(long deviceId) {
		if (getDevice(deviceId) == null) {
			// Rejects unknown IDs so that no selection points to a missing device.
			throw new IllegalArgumentException("Unknown device ID: " + deviceId);
		}
		prefs.edit().putLong("SELECTED_DEVICE_ID", deviceId).commit();
	}

	/** Select a device as the "current" device. */
	public void selectDevice(CanonDevice device) {
		selectDevice(device.getId());
	}
	
	/* Save device capabilities into the capability mapping tables in database */
	private void updateDeviceCapabilities(DeviceCapabilities dc, CanonDevice device) {
		// Failures are logged and not thrown, so the caller cannot tell that the device flags may
		// be unchanged.
		try {
			// Set new device capabilities
			CapabilityMappingHelper.update(dc, daoSession, device.getId());
			// now update the device object with the correct canPrint/canScan etc
			device.setSupportsPrint(dc.getPrinterCapabilities() != null && dc.getPrinterCapabilities().getColorModes() != null
					&& !dc.getPrinterCapabilities().getColorModes().isEmpty());
			// Print or scan support counts only when at least one color mode is listed.
			device.setSupportsScan(dc.getScannerCapabilities() != null && dc.getScannerCapabilities().getColorModes() != null
					&& !dc.getScannerCapabilities().getColorModes().isEmpty());
			// Without printer capabilities the previous max copies value is kept.
			if (dc.getPrinterCapabilities() != null) {
				device.setMaxNumberOfCopies(dc.getPrinterCapabilities().getMaxNumberOfCopies());
			}
			synchronized(daoSession) {
				daoSession.update(device);
			}
		} catch (Exception e) {
			Log.e("DeviceService", "Could not fetch device capabilities: ", e);
		}
	}
	
	/** Save device information into local database. This does not handle updating capabilities. */
	private void updateDeviceInfo(ApplicationInfo info, CanonDevice device, boolean newDevice) {
		// Use whatever information is in the ApplicationInfo to update the database
		try {
			// Errors are logged and not thrown, and changes already applied to the entity stay in
			// memory.
			device.setAlive(true);
			device.setLocation(info.getDeviceLocation());
			device.setName(info.getDeviceName());
			device.setDeviceLocked(info.isDeviceLocked());
			device.setSecurityEnabled(info.isSecurityEnabled());
			device.setSupportsRemoteLogin(info.isSupportsRemoteLogin());
			device.setApiVersion(info.getApiVersion());
			List<String> domains = info.getDomains();
			long deviceId;
			if (newDevice) {
				// Update local database
				Date now = new Date();
				device.setCreated(now);
				device.setUpdated(now);
				// The device.getId() call after this relies on the insert having set the key on
				// the entity.
				deviceId = dao.insert(device);	
			} else {
				// Domain mappings are cleared and rebuilt, so they always follow the latest domain
				// list.
				deviceId = device.getId();
			}
			// Clear any domain-device mappings for this device
			deleteDomainMappings(device.getId());
			// Select this device to create its list of available domains
			for (int j = 0; j < domains.size(); ++j) {
				long domainId = 0;
				// See if we've got a domain in the database
				String domainName = domains.get(j);
				// Domains are shared across devices by name, so an existing row is reused and only
				// a new name gets a new row.
				QueryBuilder<Domain> qb = domainDao.queryBuilder();
				qb.where(DomainDao.Properties.Name.eq(domainName));
				List<Domain> existingDomains = qb.list();
				if (existingDomains.size() == 0) {
					// If not, add the current domain to the domain database
					Domain domain = new Domain();
					domain.setName(domains.get(j));
					domainId = domainDao.insert(domain);
				}
				else {
					domainId = existingDomains.get(0).getId();
				}		
				// make the device - domain mapping
				DomainMapping m = new DomainMapping();
				m.setDeviceId(deviceId);
				m.setDomainId(domainId);
				// A name that appears twice in the list produces two mapping rows.
				domainMappingDao.insert(m);
			}
		} catch (Exception e) {
			Log.e("DeviceStatusService", "Error saving device to database: ", e);
		}
	}
	
	public void updateDevice(long deviceId, boolean updateCapabilities) {
		DeviceCapabilities capabilities = null;
		CanonDevice device = null;
		synchronized(daoSession) {
			device = getDevice(deviceId);
			if (device == null)
					return;
		}
		ApplicationInfo info = null;
		try {
			// Remote fetches run without holding any lock. Capabilities are fetched only when
			// requested and when both credentials are present.
			info = doFetchApplicationInfo(device);
			if (updateCapabilities && StringUtils.isNotEmpty(device.getAuthToken())
					&& StringUtils.isNotEmpty(device.getPassword())) {
				capabilities = doFetchCapabilities(device);
			}
		} catch (Exception e) {
			Log.e("DeviceService", "Could not obtain MEAP Application Info: ", e);
			// Any fetch failure marks the device as not alive, saves it and returns.
			synchronized(device) {
				device.setAlive(false);
				device.setUpdated(new Date());
			}
			synchronized(daoSession) {
				dao.update(device);
			}
			return;
		}
		synchronized(device) {
			synchronized(daoSession) {
				updateDeviceInfo(info, device, false);
				// updateDeviceInfo has just set alive to true. Capabilities are null when the
				// credentials were missing, and then nothing is stored.
				if (device.getAlive() && updateCapabilities) {
						// We successfully got ApplicationInfo, so fetch the capabilities
						if (capabilities != null) {
							updateDeviceCapabilities(capabilities, device);
						}			
				}
				device.setUpdated(new Date());
			}
		}
		synchronized(daoSession) {
			dao.update(device);
		}
	}
}
