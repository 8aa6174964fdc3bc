/*
 * Holds one PRINT_REQUEST row, made up of a print job's settings, status, content uri, target
 * device and timestamps, plus a lazily loaded link to the CanonDevice that deviceId names. When
 * the DAO attaches the entity it hands it a DaoSession through __setDaoSession. getCanonDevice
 * needs that session to load the device, and it caches the result along with the key it was loaded
 * for. Each read compares the cached key with deviceId, so changing the device through
 * setCanonDevice or through setDeviceId keeps the link consistent.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PRINT_REQUEST".
 */
public class PrintRequest {

    private Long id;
    private String jobId;
    /** status, contentUri and deviceId map to NOT NULL columns and must be set before insert. */
    private String status;
    private String contentUri;
    /**
     * Primitive, so it is 0 until set; getCanonDevice loads the device by this value.
     */
    private long deviceId;
    private Integer numberOfCopies;
    private String plex;
    private String colorMode;
    private String pageOrdering;
    private String holePunchMode;
    private String stapleMode;
    private String authToken;
    private String sessionPassword;
    private String displayName;
    private java.util.Date created;
    private java.util.Date updated;
    /**
     * Null means not recorded; the DAO stores it as 1, 0 or NULL.
     */
    private Boolean isSeen;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * The device from the last load or set; it can be null when no device had the key.
     */
    private CanonDevice canonDevice;
    /**
     * The deviceId that canonDevice belongs to. It is null before the first resolve, and any later
     * change to deviceId makes the next read reload.
     */
    private Long canonDevice__resolvedKey;


    public PrintRequest() {
    }

    /**
     * Used by the DAO when it reads a row; the argument order follows the table's column order.
     */
    public PrintRequest(Long id, String jobId, String status, String contentUri, long deviceId, Integer numberOfCopies, String plex, String colorMode, String pageOrdering, String holePunchMode, String stapleMode, String authToken, String sessionPassword, String displayName, java.util.Date created, java.util.Date updated, Boolean isSeen) {
        this.id = id;
        this.jobId = jobId;
        this.status = status;
        this.contentUri = contentUri;
        this.deviceId = deviceId;
        this.numberOfCopies = numberOfCopies;
        this.plex = plex;
        this.colorMode = colorMode;
        this.pageOrdering = pageOrdering;
        this.holePunchMode = holePunchMode;
        this.stapleMode = stapleMode;
        this.authToken = authToken;
        this.sessionPassword = sessionPassword;
        this.displayName = displayName;
        this.created = created;
        this.updated = updated;
        this.isSeen = isSeen;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Without this session, getCanonDevice can only return a device already cached for the
        // current deviceId; otherwise it throws.
        this.daoSession = daoSession;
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

    public String getContentUri() {
        return contentUri;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(Integer numberOfCopies) {
        this.numberOfCopies = numberOfCopies;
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

    public String getPageOrdering() {
        return pageOrdering;
    }

    public void setPageOrdering(String pageOrdering) {
        this.pageOrdering = pageOrdering;
    }

    public String getHolePunchMode() {
        return holePunchMode;
    }

    public void setHolePunchMode(String holePunchMode) {
        this.holePunchMode = holePunchMode;
    }

    public String getStapleMode() {
        return stapleMode;
    }

    public void setStapleMode(String stapleMode) {
        this.stapleMode = stapleMode;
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

    public Boolean getIsSeen() {
        return isSeen;
    }

    public void setIsSeen(Boolean isSeen) {
        this.isSeen = isSeen;
    }

    /** To-one relationship, resolved on first access. */
    public CanonDevice getCanonDevice() {
        // deviceId is boxed and compared by value. A device cached for key 7 is reused while
        // deviceId stays 7, and it is reloaded after setDeviceId(8).
        if (canonDevice__resolvedKey == null || !canonDevice__resolvedKey.equals(deviceId)) {
            if (daoSession == null) {
                // A PrintRequest made with new and never inserted or loaded has no session, so the
                // first unresolved read fails here.
                throw new DaoException("Entity is detached from DAO context");
            }
            // load returns null when no device has this key; that null is cached for the key and
            // returned.
            CanonDevice canonDeviceNew = daoSession.getCanonDeviceDao().load(deviceId);
            canonDevice = canonDeviceNew;
            canonDevice__resolvedKey = deviceId;
        }
        return canonDevice;
    }

    public void setCanonDevice(CanonDevice canonDevice) {
        // deviceId backs a NOT NULL column, so the link cannot be cleared, only replaced.
        if (canonDevice == null) {
            throw new DaoException("To-one property 'deviceId' has not-null constraint; cannot set to-one to null");
        }
        this.canonDevice = canonDevice;
        // Setting the key and the resolved key together means the next getCanonDevice returns this
        // object without a database read.
        deviceId = canonDevice.getId();
        canonDevice__resolvedKey = deviceId;
    }

}
