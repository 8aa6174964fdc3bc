/*
 * Keeps one shared set of greenDAO handles over the local "meap-mobile-db" database, plus the
 * default preferences, and moves device state between each device's HTTP API and its stored row.
 * Reads return copies of rows so callers work on detached objects, and writes go back through
 * canonDeviceDao under the daoSession lock. refreshDevice and updateDeviceStatus both fetch
 * application info and capabilities from the device's root URL, then fold them into the row
 * through saveDeviceInfo and saveCapabilities. getInstance must run with a Context before any
 * other member is used, since every field is set there.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.pairing.util.PrintScanUtils;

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
import com.fenrovex.cusa.meapmobile.android.database.Domain;
import com.fenrovex.cusa.meapmobile.android.database.DomainDao;
import com.fenrovex.cusa.meapmobile.android.database.DomainMapping;
import com.fenrovex.cusa.meapmobile.android.database.DomainMappingDao;
import com.fenrovex.cusa.meapmobile.android.database.NetworkDao;

import de.greenrobot.dao.query.QueryBuilder;

import org.apache.commons.lang3.StringUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

public class DeviceManager
{
    public DaoMaster.DevOpenHelper devOpenHelper;
    public SQLiteDatabase database;
    public DaoMaster daoMaster;
    public SharedPreferences preferences;
    public DaoSession daoSession;
    public CanonDeviceDao canonDeviceDao;
    public DomainDao domainDao;
    public DomainMappingDao domainMappingDao;
    public NetworkDao networkDao;
    /**
     * Set by the first getInstance call; later calls return it unchanged and ignore their Context.
     */
    public static DeviceManager instance;

    /**
     * The first call opens the database writable, builds the DAO session and the four DAOs, and
     * reads the default preferences, in that order, because each step uses the one before.
     */
    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
            instance.devOpenHelper = new DaoMaster.DevOpenHelper(context, "meap-mobile-db", null);
            instance.database = instance.devOpenHelper.getWritableDatabase();
            instance.daoMaster = new DaoMaster(instance.database);
            instance.daoSession = instance.daoMaster.newSession();
            instance.canonDeviceDao = instance.daoSession.getCanonDeviceDao();
            instance.domainDao = instance.daoSession.getDomainDao();
            instance.domainMappingDao = instance.daoSession.getDomainMappingDao();
            instance.networkDao = instance.daoSession.getNetworkDao();
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return instance;
    }

    /**
     * With exactly one stored device, that device is chosen and its id saved under
     * SELECTED_DEVICE_ID. Otherwise the saved id is looked up, so three rows and a saved id of 7
     * give getDevice(7), which is null if row 7 is gone. No rows and no saved id give 0, the
     * default, and so null.
     */
    public CanonDevice getSelectedDevice() {
        List<CanonDevice> devices;
        synchronized (daoSession) {
            devices = canonDeviceDao.queryBuilder().list();
        }

        // clone so calling code can't modify these copies
        for (int i = 0; i < devices.size(); i++) {
            synchronized (devices.get(i)) {
                // Each list entry is replaced in place with a copy, so the returned device never
                // shares an object with the session cache.
                devices.set(i, copyDevice(devices.get(i)));
            }
        }

        CanonDevice selectedDevice = null;

        if (devices.size() == 1) {
            selectedDevice = devices.get(0);
            // commit writes synchronously, so the id is stored before the device is returned.
            preferences.edit().putLong("SELECTED_DEVICE_ID", selectedDevice.getId())
                    .commit();
        } else {
            long selectedDeviceId = preferences.getLong("SELECTED_DEVICE_ID", 0);

            if (selectedDeviceId == 0) {
                return null;
            }

            // getDevice takes the daoSession lock itself and returns its own copy.
            selectedDevice = getDevice(selectedDeviceId);
        }

        return selectedDevice;
    }

    /**
     * Posts new credentials to the device, then opens a session with the same auth token. The
     * password is the decimal text of a random long, which may be negative, e.g. "-1234". The
     * device fields change only after both calls return; with persist false the change stays on
     * the passed object.
     */
    public Session createSession(CanonDevice device, String userId, boolean persist)
    {
        Session session = new Session();
        session.setCredentials(new SessionCredentials());
        session.getCredentials().setAuthToken(userId);
        session.getCredentials().setSessionPassword(app.util.StringUtils.startBuilder("").append(new SecureRandom().nextLong()).toString());
        SessionClient sessionClient = new SessionClient(device.getRootUrl(), session.getCredentials());
        sessionClient.createSession(session);
        // The session is read back by the token that was just posted, and this fetched object is
        // what the method returns.
        Session openedSession = sessionClient.getSession(session.getCredentials().getAuthToken());

        // the device keeps the credentials that were posted, not those of the opened session
        device.setAuthToken(session.getCredentials().getAuthToken());
        device.setPassword(session.getCredentials().getSessionPassword());

        if (persist) {
            synchronized (daoSession) {
                canonDeviceDao.update(device);
            }
        }

        return openedSession;
    }

    /**
     * Throws when the row is missing, or when the device needs a security code and lacks a stored
     * token or password. HTTP 404 or 401 becomes SessionExpiredException; any other failure is
     * wrapped in MeapMobileException. Network calls run outside the daoSession lock so
     * other database users are not held up.
     */
    public void refreshDevice(long deviceId) throws MeapMobileException, SessionExpiredException
    {
        CanonDevice device;
        ApplicationInfo deviceInfo = null;
        DeviceCapabilities capabilities = null;

        // The lookup and the credential check share one lock hold; the lock is released before any
        // network call.
        synchronized (daoSession) {
            device = getDevice(deviceId);

            if (device == null) {
                throw new MeapMobileException("Device " + deviceId + " not found!");
            }

            // Devices that need no security code go on to the network calls even without stored
            // credentials.
            if (PrintScanUtils.requiresSecurityCode(device)) {
                if (StringUtils.isEmpty(device.getAuthToken()) ||
                        StringUtils.isEmpty(device.getPassword())
                ) {
                    Log.e("DeviceService", "No valid credentials for device " + deviceId + ", we may need to re-pair.");
                    throw new SessionExpiredException();
                }
            }
        }

        try {
            ApplicationInfoClient applicationInfoClient = new ApplicationInfoClient(device.getRootUrl());
            deviceInfo = applicationInfoClient.getApplicationInfo();

            // Only API version "1.0", compared without case, gets a new persisted session under a
            // random decimal user id. Because createSession writes the token and password onto
            // this same device object, the fetchCapabilities call below uses the new credentials.
            if ("1.0".equalsIgnoreCase(deviceInfo.getApiVersion())) {
                // create session for 1.0 device
                String sessionUserId = "" + new SecureRandom().nextLong();
                createSession(device, sessionUserId, true);
            }

            capabilities = fetchCapabilities(device);
        } catch (HttpException e) {
            if (e.errorCode == 404 || e.errorCode == 401) {
                Log.e("DeviceService", "Error refreshing information for device " + deviceId + ", we may need to re-pair.");
                throw new SessionExpiredException();
            }
            throw new MeapMobileException(e);
        } catch (Exception e) {
            throw new MeapMobileException(e);
        }

        // Any failure above has already thrown, so the row is only touched when both responses
        // arrived.
        if (deviceInfo != null && capabilities != null) {
            synchronized (daoSession) {
                // With false, the existing row is kept and only its fields and domain mappings
                // change; saveDeviceInfo also marks the device alive.
                saveDeviceInfo(deviceInfo, device, false);
                saveCapabilities(capabilities, device);
                device.setAlive(Boolean.TRUE);
                device.setUpdated(new Date());
                canonDeviceDao.update(device);
            }
        }
    }

    /**
     * An unknown id returns silently. Capabilities are fetched only when updateCapabilities is set,
     * and only when both token and password are present. If the info request or capability fetch
     * throws, the device is marked not alive, saved, and the method returns.
     */
    public void updateDeviceStatus(long deviceId, boolean updateCapabilities)
    {
        ApplicationInfo deviceInfo;
        CanonDevice device;
        DeviceCapabilities capabilities = null;

        //Need to obtain the proper device.
        synchronized (daoSession) {
            // getDevice returns a copy, so the locks on device below guard only this call's
            // object.
            device = getDevice(deviceId);
        }

        if (device == null) {
            return;
        }


        try {
            ApplicationInfoClient applicationInfoClient = new ApplicationInfoClient(device.getRootUrl());
            deviceInfo = applicationInfoClient.getApplicationInfo();

            // Without both a token and a password, capabilities stay null and are not saved, but
            // the info still is.
            if (updateCapabilities) {
                if (StringUtils.isNotEmpty(device.getAuthToken()) &&
                StringUtils.isNotEmpty(device.getPassword())) {
                    capabilities = fetchCapabilities(device);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("DeviceService", "Could not obtain MEAP Application Info: ", ex);
            // A failed info request or capability fetch still stamps the time, so the row shows
            // when the device was last found unreachable.
            synchronized (device) {
                device.setAlive(Boolean.FALSE);
                device.setUpdated(new Date());
            }

            synchronized (daoSession) {
                canonDeviceDao.update(device);
            }
            return;
        }

        // The device lock is taken before the daoSession lock, the same order as in
        // getSelectedDevice's copy loop.
        synchronized (device) {
            synchronized (daoSession) {
                saveDeviceInfo(deviceInfo, device,false);

                // saveDeviceInfo has just set alive to TRUE unless it threw first.
                if (device.getAlive() && updateCapabilities && capabilities != null) {
                    saveCapabilities(capabilities, device);
                }

                device.setUpdated(new Date());
            }
        }

        synchronized (daoSession) {
            canonDeviceDao.update(device);
        }
    }

    /**
     * Copies the info fields onto the device, with saveIntoDB inserting it as a new row stamped
     * with the current time. It then replaces the device's domain mappings: all old mappings for
     * the device id are deleted and one mapping is added per listed name. Any exception is logged
     * and swallowed, so a failure partway leaves the writes done so far.
     */
    public final void saveDeviceInfo(ApplicationInfo deviceInfo, CanonDevice canonDevice, boolean saveIntoDB)
    {
        try {
            //FILL DEVICE OBJECT
            canonDevice.setAlive(Boolean.TRUE);
            canonDevice.setLocation(deviceInfo.getDeviceLocation());
            canonDevice.setName(deviceInfo.getDeviceName());
            canonDevice.setDeviceLocked(deviceInfo.isDeviceLocked());
            canonDevice.setSecurityEnabled(deviceInfo.isSecurityEnabled());
            canonDevice.setSupportsRemoteLogin(deviceInfo.isSupportsRemoteLogin());
            canonDevice.setApiVersion(deviceInfo.getApiVersion());

            List<String> domainNames = deviceInfo.getDomains();
            long id;

            if (saveIntoDB){
                //INSERT OBJECT INTO DBS
                Date nowDate = new Date();
                canonDevice.setCreated(nowDate);
                canonDevice.setUpdated(nowDate);
                // insert returns the new row id, which the mappings below are written with.
                id = canonDeviceDao.insert(canonDevice);
            } else {
                id = canonDevice.getId();
            }

            // should this be done outside of here, in an overseeing method?
            // delete all previous domain mapping
            long deviceId = canonDevice.getId();
            QueryBuilder<DomainMapping> queryBuilder = domainMappingDao.queryBuilder();
            queryBuilder.where(DomainMappingDao.Properties.DeviceId.eq(deviceId));
            // The bulk delete leaves deleted mappings in the identity scope; clear empties every
            // cached entity so later queries read the database.
            queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.clear();

            //FILL DOMAIN MAPPING OBJECT
            for(int i = 0; i < domainNames.size(); i++)
            {
                long domainId;
                String domainName = domainNames.get(i);
                QueryBuilder<Domain> domainQueryBuilder = domainDao.queryBuilder();
                domainQueryBuilder.where(DomainDao.Properties.Name.eq(domainName));
                List<Domain> domains = domainQueryBuilder.list();

                // A name with no Domain row gets a new one; when several rows share the name, the
                // first is used. Names ["a","b","a"] give two mappings to domain "a".
                if (domains.size() == 0){
                    Domain domain = new Domain();
                    domain.setName(domainNames.get(i));
                    domainId = domainDao.insert(domain);
                } else {
                    domainId = domains.get(0).getId();
                }

                DomainMapping domainMapping = new DomainMapping();
                domainMapping.setDeviceId(id);
                domainMapping.setDomainId(domainId);
                domainMappingDao.insert(domainMapping);
            }
        }
        catch (Exception ex)
        {
            Log.e("DeviceStatusService", "Error saving device to database: ", ex);
        }
    }

    /**
     * Copies only the fields set here, so a field added to CanonDevice must be added here or every
     * copy from getDevice and getSelectedDevice drops it.
     */
    public final CanonDevice copyDevice(CanonDevice source)
    {
        CanonDevice target = new CanonDevice();
        target.setAuthToken(source.getAuthToken());
        target.setPassword(source.getPassword());
        target.setAlive(source.getAlive());
        target.setCreated(source.getCreated());
        target.setId(source.getId());
        target.setLocation(source.getLocation());
        target.setMaxNumberOfCopies(source.getMaxNumberOfCopies());
        target.setName(source.getName());
        target.setRootUrl(source.getRootUrl());
        target.setRootUrlAlt(source.getRootUrlAlt());
        target.setSupportsPrint(source.getSupportsPrint());
        target.setSupportsScan(source.getSupportsScan());
        target.setUpdated(source.getUpdated());
        target.setSecurityEnabled(source.getSecurityEnabled());
        target.setDeviceLocked(source.getDeviceLocked());
        target.setSupportsRemoteLogin(source.getSupportsRemoteLogin());
        target.setNetwork(source.getNetwork());
        target.setApiVersion(source.getApiVersion());
        return target;
    }

    public final DeviceCapabilities fetchCapabilities(CanonDevice device)
    {
        // Credentials come straight from the stored token and password, so the device must already
        // hold a session.
        SessionCredentials credentials = new SessionCredentials(
                device.getAuthToken(),
                device.getPassword());
        DeviceCapabilitiesClient capabilitiesClient = new DeviceCapabilitiesClient(device.getRootUrl(), credentials);
        DeviceCapabilities capabilities = capabilitiesClient.getMyDeviceCapabilities();
        return capabilities;
    }

    /**
     * Returns a copy of the row with this id, or null when none exists; the id is the key, so at
     * most one row matches.
     */
    public CanonDevice getDevice(long deviceId) {
        CanonDevice device;

        synchronized (daoSession) {
            QueryBuilder<CanonDevice> queryBuilder = canonDeviceDao.queryBuilder();
            queryBuilder.where(CanonDeviceDao.Properties.Id.isNotNull(),
                    CanonDeviceDao.Properties.Id.eq(deviceId));
            device = queryBuilder.unique();

            if (device == null) {
                return null;
            }
        }

        // clone so calling code can't modify this copy
        synchronized (device) {
            device = copyDevice(device);
        }

        return device;
    }

    /**
     * Writes the capability mappings first, then derives the flags. Print or scan support is true
     * only when that side's capabilities exist with a non-empty color mode list. Max copies stays
     * unchanged when there are no printer capabilities. Exceptions are logged and swallowed.
     */
    public final void saveCapabilities(DeviceCapabilities capabilities, CanonDevice canonDevice)
    {
        try
        {
            CapabilityMappingHelper.update(capabilities, daoSession, canonDevice.getId());

            canonDevice.setSupportsPrint(!(capabilities.getPrinterCapabilities() == null ||
                    capabilities.getPrinterCapabilities().getColorModes() == null ||
                    capabilities.getPrinterCapabilities().getColorModes().isEmpty()));
            canonDevice.setSupportsScan(!(capabilities.getScannerCapabilities() == null ||
                    capabilities.getScannerCapabilities().getColorModes() == null ||
                    capabilities.getScannerCapabilities().getColorModes().isEmpty()));
            if (capabilities.getPrinterCapabilities() != null) {
                canonDevice.setMaxNumberOfCopies(capabilities.getPrinterCapabilities().getMaxNumberOfCopies());
            }

            // The lock is reentrant, so callers that already hold daoSession, as refreshDevice and
            // updateDeviceStatus do, can call this.
            synchronized (daoSession) {
                daoSession.update(canonDevice);
            }
        }
        catch(Exception ex)
        {
            Log.e("DeviceService", "Could not fetch device capabilities: ", ex);
        }
    }
}
