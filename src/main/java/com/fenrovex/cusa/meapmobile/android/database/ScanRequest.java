/*
 * Holds one row of the SCAN_REQUEST table in memory, with each column as a public field and a
 * matching getter and setter that ScanRequestDao reads and fills in column order. When the DAO
 * attaches an instance, it passes in the session through __setDaoSession. That session gives
 * delete, update, refresh and the lazy device lookup their access to the database, and a detached
 * instance throws DaoException from each of them. The device link is kept as deviceId plus a
 * cached device object, together with the key that cache was loaded for.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SCAN_REQUEST".
 */
public class ScanRequest {

    /**
     * Primary key, which is null until the row is inserted; the DAO's updateKeyAfterInsert then
     * sets it to the SQLite row id.
     */
    public Long id;
    public String jobId;
    /**
     * The column is NOT NULL, and bindValues binds this field without a null check, so it must be
     * set before any insert or update; savedUri and serverUrl follow the same rule.
     */
    public String status;
    public String savedUri;
    /**
     * Foreign key to the device row that getCanonDevice loads. As a primitive it is never null and
     * defaults to 0 when unset.
     */
    public long deviceId;
    public String serverUrl;
    public Integer numberOfPages;
    /**
     * Stored as INTEGER 1 or 0. Null is kept as SQL NULL and is read back as null.
     */
    public Boolean thumbnalSupported;
    public String plex;
    public String colorMode;
    public String mimeType;
    public String pageSize;
    public String resolution;
    public String authToken;
    public String sessionPassword;
    public String displayName;
    public Long downloadId;
    /**
     * Stored as epoch milliseconds from getTime(); created and updated are read back into new Date
     * objects.
     */
    public java.util.Date created;
    public java.util.Date updated;
    public Long fileSize;

    /**
     * Used to resolve relations
     */
    public transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    public transient ScanRequestDao myDao;

    /**
     * Cached device. It is trusted only while canonDevice__resolvedKey equals deviceId, so
     * changing deviceId through its setter makes the next getCanonDevice call reload it.
     */
    public CanonDevice canonDevice;
    /**
     * The deviceId value that canonDevice was loaded or set for; null means nothing has been
     * resolved yet.
     */
    public Long canonDevice__resolvedKey;


    public ScanRequest() {
    }

    public ScanRequest(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the column order 0 to 19 that ScanRequestDao.readEntity passes them
     * in.
     */
    public ScanRequest(Long id, String jobId, String status, String savedUri, long deviceId, String serverUrl, Integer numberOfPages, Boolean thumbnalSupported, String plex, String colorMode, String mimeType, String pageSize, String resolution, String authToken, String sessionPassword, String displayName, Long downloadId, java.util.Date created, java.util.Date updated, Long fileSize) {
        this.id = id;
        this.jobId = jobId;
        this.status = status;
        this.savedUri = savedUri;
        this.deviceId = deviceId;
        this.serverUrl = serverUrl;
        this.numberOfPages = numberOfPages;
        this.thumbnalSupported = thumbnalSupported;
        this.plex = plex;
        this.colorMode = colorMode;
        this.mimeType = mimeType;
        this.pageSize = pageSize;
        this.resolution = resolution;
        this.authToken = authToken;
        this.sessionPassword = sessionPassword;
        this.displayName = displayName;
        this.downloadId = downloadId;
        this.created = created;
        this.updated = updated;
        this.fileSize = fileSize;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO comes from the session. A null session clears both fields, which leaves the
        // entity detached.
        myDao = daoSession != null ? daoSession.getScanRequestDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSavedUri() {
        return savedUri;
    }

    public void setSavedUri(String savedUri) {
        this.savedUri = savedUri;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public Boolean getThumbnalSupported() {
        return thumbnalSupported;
    }

    public void setThumbnalSupported(Boolean thumbnalSupported) {
        this.thumbnalSupported = thumbnalSupported;
    }

    public String getPlex() {
        return plex;
    }

    public void setPlex(String plex) {
        this.plex = plex;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getSessionPassword() {
        return sessionPassword;
    }

    public void setSessionPassword(String sessionPassword) {
        this.sessionPassword = sessionPassword;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.downloadId = downloadId;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public java.util.Date getUpdated() {
        return updated;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public CanonDevice getCanonDevice() {
        // The device is loaded again when nothing is cached or deviceId has changed since. For
        // example, if it was cached for 5 and then setDeviceId(7) was called, equals(7) is false
        // and device 7 is loaded. deviceId is boxed here, so the comparison is by value.
        if (canonDevice__resolvedKey == null
                || !canonDevice__resolvedKey.equals(deviceId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Whatever load returns, including null for a missing row, is cached under this
            // deviceId, so later calls do not query again until deviceId changes.
            CanonDevice canonDeviceNew = daoSession.getCanonDeviceDao().load(deviceId);
            canonDevice = canonDeviceNew;
            canonDevice__resolvedKey = deviceId;
        }
        return canonDevice;
    }

    public void setCanonDevice(CanonDevice canonDevice) {
        // Null is refused because deviceId is a primitive backed by a NOT NULL column, so there is
        // no value that could represent "no device".
        if (canonDevice == null) {
            throw new DaoException("To-one property 'deviceId' has not-null constraint; cannot set to-one to null");
        }
        this.canonDevice = canonDevice;
        // Copies the device's key into deviceId and marks the cache as resolved for it, so the
        // next getCanonDevice returns this object without querying.
        deviceId = canonDevice.getId();
        canonDevice__resolvedKey = deviceId;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Deletes by this entity's key through the DAO it was attached to.
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Rewrites every column of the row from the current field values through bindValues.
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reads the row back from the database into this same object, overwriting the field values
        // held in memory.
        myDao.refresh(this);
    }

}
