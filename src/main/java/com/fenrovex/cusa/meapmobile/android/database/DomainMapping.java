/*
 * Holds one row linking a device id to a domain id, and loads the CanonDevice and Domain those ids
 * refer to through the attached DaoSession. Each to-one getter caches the loaded object together
 * with the key it was loaded for. It reloads whenever the plain id field no longer matches that
 * key. The object setters update the id and the cached key together. delete, update and refresh
 * forward to the DomainMappingDao taken from the session, so __setDaoSession must first be called
 * with a non-null session.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

public class DomainMapping {

    private Long id;
    /**
     * Both link ids are primitive, so they are never null; the no-argument constructor leaves them
     * at 0.
     */
    private long deviceId;
    private long domainId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DomainMappingDao myDao;

    private CanonDevice canonDevice;
    /**
     * The key the cached canonDevice was loaded for; null means nothing has been loaded yet.
     */
    private Long canonDevice__resolvedKey;

    private Domain domain;
    private Long domain__resolvedKey;


    public DomainMapping() {
    }

    public DomainMapping(Long id) {
        this.id = id;
    }

    public DomainMapping(Long id, long deviceId, long domainId) {
        this.id = id;
        this.deviceId = deviceId;
        this.domainId = domainId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null and the relation getters and
        // active methods throw DaoException.
        myDao = daoSession != null ? daoSession.getDomainMappingDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    /** To-one relationship, resolved on first access. */
    public CanonDevice getCanonDevice() {
        // Example: after loading device 5 the resolved key is 5; setDeviceId(7) makes the keys
        // differ, so the next call loads device 7, while repeated calls with id 5 reuse the cache.
        if (canonDevice__resolvedKey == null || !canonDevice__resolvedKey.equals(deviceId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CanonDeviceDao targetDao = daoSession.getCanonDeviceDao();
            // load may return null when no row has that id; the null is cached with its key, so it
            // is not looked up again until deviceId changes.
            CanonDevice canonDeviceNew = targetDao.load(deviceId);
            canonDevice = canonDeviceNew;
            canonDevice__resolvedKey = deviceId;
        }
        return canonDevice;
    }

    public void setCanonDevice(CanonDevice canonDevice) {
        if (canonDevice == null) {
            // Null is refused because deviceId is a primitive long and has no value for "no
            // device".
            throw new DaoException("To-one property 'deviceId' has not-null constraint; cannot set to-one to null");
        }
        this.canonDevice = canonDevice;
        // getId returns a Long, so a device that has never been saved (null id) throws
        // NullPointerException on unboxing here.
        deviceId = canonDevice.getId();
        canonDevice__resolvedKey = deviceId;
    }

    /** To-one relationship, resolved on first access. */
    public Domain getDomain() {
        // Same reload rule as getCanonDevice, keyed on domainId.
        if (domain__resolvedKey == null || !domain__resolvedKey.equals(domainId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DomainDao targetDao = daoSession.getDomainDao();
            Domain domainNew = targetDao.load(domainId);
            domain = domainNew;
            domain__resolvedKey = domainId;
        }
        return domain;
    }

    public void setDomain(Domain domain) {
        if (domain == null) {
            throw new DaoException("To-one property 'domainId' has not-null constraint; cannot set to-one to null");
        }
        this.domain = domain;
        // As with the device, a Domain with a null id throws NullPointerException when its id is
        // unboxed into domainId.
        domainId = domain.getId();
        domain__resolvedKey = domainId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity built with new and never
        // attached fails here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
