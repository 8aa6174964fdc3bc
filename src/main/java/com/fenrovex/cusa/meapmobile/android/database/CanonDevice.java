/*
 * Entity for one stored device row: name, location, two root URLs, capability and state flags,
 * timestamps, auth token, password, API version and a link to a Network record. The argument order
 * of the full constructor matches the column order CanonDeviceDao reads from a cursor, and the DAO
 * binds and reads each field through the getters and setters. Once __setDaoSession attaches it to
 * a DAO context, the entity can delete, update or refresh itself and lazily load its Network. A
 * detached entity throws DaoException from those calls.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import java.util.Date;

public class CanonDevice
{
    public String name;

    public String rootUrl;
    public String rootUrlAlt;
    
    /**
     * Flags are boxed so a NULL column stays null instead of becoming false, and the DAO binds
     * nothing for a null flag.
     */
    public Boolean alive;
    public Integer maxNumberOfCopies;
    public Boolean supportsPrint;
    public Boolean supportsScan;
    public Date created;
    public Date updated;
    public Boolean securityEnabled;
    public Boolean supportsRemoteLogin;

   public Boolean deviceLocked;
    
   public String authToken;
   public String password;
   public String apiVersion;
    public String location;

    /**
     * Primary key; stays null until an insert, after which CanonDeviceDao.updateKeyAfterInsert
     * sets it to the new row id.
     */
    public Long id;

    /**
     * networkId is the foreign key, while network__resolvedKey records which networkId the cached
     * network was loaded for; getNetwork reloads whenever the two differ.
     */
    public Long networkId;
    public Long network__resolvedKey;

    /** Used for active entity operations. */
    public transient DaoSession daoSession;
    /**
     * Null while detached; delete, update and refresh check it before use. Both DAO fields are
     * transient, so a Java-deserialized entity comes back detached.
     */
    public transient CanonDeviceDao myDao;

    /** Used to resolve relations */
    public Network network;





    public CanonDevice() {
    }

    public CanonDevice(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the table's column order, id first and networkId last, which readEntity
     * relies on; the cached network and its resolved key stay unset.
     */
    public CanonDevice(Long id, String location, String name, String rootUrl, String rootUrlAlt, Boolean alive, Integer maxNumberOfCopies, Boolean supportsPrint, Boolean supportsScan, Date created, Date updated, Boolean securityEnabled, Boolean supportsRemoteLogin, Boolean deviceLocked, String authToken, String password, String apiVersion, Long networkId) {
        this.id = id;
        this.location = location;
        this.name = name;
        this.rootUrl = rootUrl;
        this.rootUrlAlt = rootUrlAlt;
        this.alive = alive;
        this.maxNumberOfCopies = maxNumberOfCopies;
        this.supportsPrint = supportsPrint;
        this.supportsScan = supportsScan;
        this.created = created;
        this.updated = updated;
        this.securityEnabled = securityEnabled;
        this.supportsRemoteLogin = supportsRemoteLogin;
      this.deviceLocked = deviceLocked;
      this.authToken = authToken;
      this.password = password;
        this.apiVersion = apiVersion;
        this.networkId = networkId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, and myDao follows it to null so the active-entity
        // calls throw DaoException.
        myDao = daoSession != null ? daoSession.getCanonDeviceDao() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String getRootUrlAlt() 
    {
      return rootUrlAlt;
    }

    public void setRootUrlAlt(String rootUrlAlt) 
    {
      this.rootUrlAlt = rootUrlAlt;
    }

   public Boolean getAlive() {
      return alive;
   }

   public void setAlive(Boolean alive) {
      this.alive = alive;
   }

   public Integer getMaxNumberOfCopies() {
      return maxNumberOfCopies;
   }

   public void setMaxNumberOfCopies(Integer maxNumberOfCopies) {
      this.maxNumberOfCopies = maxNumberOfCopies;
   }

   public Boolean getSupportsPrint() {
      return supportsPrint;
   }

   public void setSupportsPrint(Boolean supportsPrint) {
      this.supportsPrint = supportsPrint;
   }

   public Boolean getSupportsScan() {
      return supportsScan;
   }

   public void setSupportsScan(Boolean supportsScan) {
      this.supportsScan = supportsScan;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }

   public Date getUpdated() {
      return updated;
   }

   public void setUpdated(Date updated) {
      this.updated = updated;
   }

   public Boolean getSecurityEnabled() {
      return securityEnabled;
   }

   public void setSecurityEnabled(Boolean securityEnabled) {
      this.securityEnabled = securityEnabled;
   }

   public Boolean getSupportsRemoteLogin() {
      return supportsRemoteLogin;
   }

   public void setSupportsRemoteLogin(Boolean supportsRemoteLogin) {
      this.supportsRemoteLogin = supportsRemoteLogin;
   }

   public Boolean getDeviceLocked() {
      return deviceLocked;
   }

   public void setDeviceLocked(Boolean deviceLocked) {
      this.deviceLocked = deviceLocked;
   }

   public String getAuthToken() {
      return authToken;
   }

   public void setAuthToken(String authToken) {
      this.authToken = authToken;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNetworkId() {
        return networkId;
    }

    /**
     * Changing the id leaves the cached network in place; getNetwork notices the key mismatch and
     * reloads on its next call.
     */
    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }

    /** To-one relationship, resolved on first access. */
    public Network getNetwork() {
        Long __key = this.networkId;
        // For example, with resolved key 5 and networkId 7 the keys differ, so Network 7 is loaded
        // and 7 is recorded; a second call with networkId still 7 returns the cached object. A
        // null resolved key always reloads, passing the current networkId even when that is null.
        if (network__resolvedKey == null || !network__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            NetworkDao targetDao = daoSession.getNetworkDao();
            network = targetDao.load(__key);
            network__resolvedKey = __key;
        }
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
        // Keeps networkId and the resolved key in step with the given object, so getNetwork
        // returns it without a database load; passing null clears both.
        networkId = network == null ? null : network.getId();
        network__resolvedKey = networkId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Each active-entity call requires an attached entity, reached through __setDaoSession,
        // which CanonDeviceDao.attachEntity calls.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
