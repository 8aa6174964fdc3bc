package com.fenrovex.cusa.meapmobile.android.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.a_2;
import de.greenrobot.dao.c_2;
import de.greenrobot.dao.d_2;
import de.greenrobot.dao.k_2;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends c_2 {

    /**
     * Every DAO appears in five places here: a config field, its setup in the constructor, a DAO
     * field, a registerDao call and a line in clear(). Adding a DAO means touching all five.
     */
    private final d_2 capabilityDaoConfig;
    private final d_2 domainDaoConfig;
    private final d_2 networkDaoConfig;
    private final d_2 canonDeviceDaoConfig;
    private final d_2 printRequestDaoConfig;
    private final d_2 scanRequestDaoConfig;
    private final d_2 capabilityMappingDaoConfig;
    private final d_2 domainMappingDaoConfig;
    private final d_2 userDaoConfig;

    private final CapabilityDao capabilityDao;
    private final DomainDao domainDao;
    private final NetworkDao networkDao;
    private final CanonDeviceDao canonDeviceDao;
    private final PrintRequestDao printRequestDao;
    private final ScanRequestDao scanRequestDao;
    private final CapabilityMappingDao capabilityMappingDao;
    private final DomainMappingDao domainMappingDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, k_2 identityScopeType, Map<Class<? extends a_2>, d_2>
            daoConfigMap) {
        super(db);

        // The map is keyed by DAO class, so a missing key hands null to the d_2 constructor. Each
        // DAO gets its own d_2 built from its entry, and a(identityScopeType) is called on it
        // before any DAO is created.
        capabilityDaoConfig = new d_2(daoConfigMap.get(CapabilityDao.class));
        capabilityDaoConfig.a(identityScopeType);

        domainDaoConfig = new d_2(daoConfigMap.get(DomainDao.class));
        domainDaoConfig.a(identityScopeType);

        networkDaoConfig = new d_2(daoConfigMap.get(NetworkDao.class));
        networkDaoConfig.a(identityScopeType);

        canonDeviceDaoConfig = new d_2(daoConfigMap.get(CanonDeviceDao.class));
        canonDeviceDaoConfig.a(identityScopeType);

        printRequestDaoConfig = new d_2(daoConfigMap.get(PrintRequestDao.class));
        printRequestDaoConfig.a(identityScopeType);

        scanRequestDaoConfig = new d_2(daoConfigMap.get(ScanRequestDao.class));
        scanRequestDaoConfig.a(identityScopeType);

        capabilityMappingDaoConfig = new d_2(daoConfigMap.get(CapabilityMappingDao.class));
        capabilityMappingDaoConfig.a(identityScopeType);

        domainMappingDaoConfig = new d_2(daoConfigMap.get(DomainMappingDao.class));
        domainMappingDaoConfig.a(identityScopeType);

        userDaoConfig = new d_2(daoConfigMap.get(UserDao.class));
        userDaoConfig.a(identityScopeType);

        // DAOs are built only after all nine configs are set up. Each one gets this session as its
        // second argument.
        capabilityDao = new CapabilityDao(capabilityDaoConfig, this);
        domainDao = new DomainDao(domainDaoConfig, this);
        networkDao = new NetworkDao(networkDaoConfig, this);
        canonDeviceDao = new CanonDeviceDao(canonDeviceDaoConfig, this);
        printRequestDao = new PrintRequestDao(printRequestDaoConfig, this);
        scanRequestDao = new ScanRequestDao(scanRequestDaoConfig, this);
        capabilityMappingDao = new CapabilityMappingDao(capabilityMappingDaoConfig, this);
        domainMappingDao = new DomainMappingDao(domainMappingDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Each DAO is registered under its entity class, not under its DAO class.
        registerDao(Capability.class, capabilityDao);
        registerDao(Domain.class, domainDao);
        registerDao(Network.class, networkDao);
        registerDao(CanonDevice.class, canonDeviceDao);
        registerDao(PrintRequest.class, printRequestDao);
        registerDao(ScanRequest.class, scanRequestDao);
        registerDao(CapabilityMapping.class, capabilityMappingDao);
        registerDao(DomainMapping.class, domainMappingDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * Calls clear on the t member of every config. DeviceManagementUtil calls this after deleting
     * rows with raw SQL.
     */
    public void clear() {
        capabilityDaoConfig.t.clear();
        domainDaoConfig.t.clear();
        networkDaoConfig.t.clear();
        canonDeviceDaoConfig.t.clear();
        printRequestDaoConfig.t.clear();
        scanRequestDaoConfig.t.clear();
        capabilityMappingDaoConfig.t.clear();
        domainMappingDaoConfig.t.clear();
        userDaoConfig.t.clear();
    }

    public CapabilityDao getCapabilityDao() {
        return capabilityDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public NetworkDao getNetworkDao() {
        return networkDao;
    }

    public CanonDeviceDao getCanonDeviceDao() {
        return canonDeviceDao;
    }

    public PrintRequestDao getPrintRequestDao() {
        return printRequestDao;
    }

    public ScanRequestDao getScanRequestDao() {
        return scanRequestDao;
    }

    public CapabilityMappingDao getCapabilityMappingDao() {
        return capabilityMappingDao;
    }

    public DomainMappingDao getDomainMappingDao() {
        return domainMappingDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
