/*
 * Builds and holds one greenDAO DAO for each of nine entity types over a single SQLiteDatabase.
 * The constructor copies each DAO's config from the map passed in and sets up its identity scope.
 * It then creates each DAO from its own config and registers it under its entity class. The
 * session and each DAO share the same DaoConfig object, so clear() empties the very caches the
 * DAOs read from. Callers get the DAOs through the getters, and they call clear() after changing
 * rows outside the DAOs.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * One config per DAO, kept after construction only so clear() can reach each identity scope;
     * the DAO of the same name holds the same object.
     */
    private final DaoConfig capabilityDaoConfig;
    private final DaoConfig domainDaoConfig;
    private final DaoConfig networkDaoConfig;
    private final DaoConfig canonDeviceDaoConfig;
    private final DaoConfig printRequestDaoConfig;
    private final DaoConfig scanRequestDaoConfig;
    private final DaoConfig capabilityMappingDaoConfig;
    private final DaoConfig domainMappingDaoConfig;
    private final DaoConfig userDaoConfig;

    /**
     * Created once in the constructor and final, so every caller of a getter shares the same DAO
     * instance and cache for the life of the session.
     */
    private final CapabilityDao capabilityDao;
    private final DomainDao domainDao;
    private final NetworkDao networkDao;
    private final CanonDeviceDao canonDeviceDao;
    private final PrintRequestDao printRequestDao;
    private final ScanRequestDao scanRequestDao;
    private final CapabilityMappingDao capabilityMappingDao;
    private final DomainMappingDao domainMappingDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The superclass keeps the database handle; every DAO created below works on this same
        // connection.
        super(db);

        // The map is keyed by DAO class, so a missing key hands null to the DaoConfig constructor. Each
        // DAO gets its own DaoConfig copied from its entry, and initIdentityScope is called on it
        // before any DAO is created.
        capabilityDaoConfig = new DaoConfig(daoConfigMap.get(CapabilityDao.class));
        capabilityDaoConfig.initIdentityScope(identityScopeType);

        domainDaoConfig = new DaoConfig(daoConfigMap.get(DomainDao.class));
        domainDaoConfig.initIdentityScope(identityScopeType);

        networkDaoConfig = new DaoConfig(daoConfigMap.get(NetworkDao.class));
        networkDaoConfig.initIdentityScope(identityScopeType);

        canonDeviceDaoConfig = new DaoConfig(daoConfigMap.get(CanonDeviceDao.class));
        canonDeviceDaoConfig.initIdentityScope(identityScopeType);

        printRequestDaoConfig = new DaoConfig(daoConfigMap.get(PrintRequestDao.class));
        printRequestDaoConfig.initIdentityScope(identityScopeType);

        scanRequestDaoConfig = new DaoConfig(daoConfigMap.get(ScanRequestDao.class));
        scanRequestDaoConfig.initIdentityScope(identityScopeType);

        capabilityMappingDaoConfig = new DaoConfig(daoConfigMap.get(CapabilityMappingDao.class));
        capabilityMappingDaoConfig.initIdentityScope(identityScopeType);

        domainMappingDaoConfig = new DaoConfig(daoConfigMap.get(DomainMappingDao.class));
        domainMappingDaoConfig.initIdentityScope(identityScopeType);

        userDaoConfig = new DaoConfig(daoConfigMap.get(UserDao.class));
        userDaoConfig.initIdentityScope(identityScopeType);

        // Each DAO takes the identity scope from its config when it is built, which is why all
        // configs are set up above first; passing this lets DAOs reach the session for related
        // entities.
        capabilityDao = new CapabilityDao(capabilityDaoConfig, this);
        domainDao = new DomainDao(domainDaoConfig, this);
        networkDao = new NetworkDao(networkDaoConfig, this);
        canonDeviceDao = new CanonDeviceDao(canonDeviceDaoConfig, this);
        printRequestDao = new PrintRequestDao(printRequestDaoConfig, this);
        scanRequestDao = new ScanRequestDao(scanRequestDaoConfig, this);
        capabilityMappingDao = new CapabilityMappingDao(capabilityMappingDaoConfig, this);
        domainMappingDao = new DomainMappingDao(domainMappingDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Registration maps an entity class to its DAO, so the session's generic entity methods
        // can find the right DAO from an object's class; an unregistered class would have no DAO
        // to dispatch to.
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
     * Clears the identity scope of every config. DeviceManagementUtil calls this after deleting
     * rows with raw SQL.
     */
    public void clear() {
        // Clearing only empties the caches: entity objects a caller already holds keep their field
        // values, and the next load of any key reads the row again from the database.
        capabilityDaoConfig.getIdentityScope().clear();
        domainDaoConfig.getIdentityScope().clear();
        networkDaoConfig.getIdentityScope().clear();
        canonDeviceDaoConfig.getIdentityScope().clear();
        printRequestDaoConfig.getIdentityScope().clear();
        scanRequestDaoConfig.getIdentityScope().clear();
        capabilityMappingDaoConfig.getIdentityScope().clear();
        domainMappingDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
    }

    /**
     * The getters return the fields set in the constructor and never null.
     */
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
