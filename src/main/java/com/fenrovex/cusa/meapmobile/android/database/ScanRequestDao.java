/*
 * Maps ScanRequest objects to and from the SCAN_REQUEST SQLite table for the AbstractDao base
 * class. bindValues writes an entity's fields into a prepared statement, and readKey and
 * readEntity rebuild them from a cursor starting at a given column offset. Column positions 0 to
 * 19 must agree across Properties, createTable, bindValues and readEntity. The deep-load methods
 * add a LEFT JOIN to the device table so a request and its device arrive in one query.
 * getSelectDeep builds that SELECT once, loadCurrentDeep splits each joined row by column count,
 * and loadDeep, loadAllDeepFromCursor and queryDeep run it for one key, a whole cursor or a
 * caller's clause.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "SCAN_REQUEST".
 */
public class ScanRequestDao extends AbstractDao<ScanRequest, Long> {

    public static final String TABLENAME = "SCAN_REQUEST";

    /**
     * Properties of entity ScanRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position in a cursor row read from offset 0. This key is
         * stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property JobId = new Property(1, String.class, "jobId", false, "JOB_ID");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property SavedUri = new Property(3, String.class, "savedUri", false, "SAVED_URI");
        /**
         * Declared as long.class rather than Long, matching the NOT NULL DEVICE_ID column and the
         * entity's primitive field.
         */
        public final static Property DeviceId = new Property(4, long.class, "deviceId", false, "DEVICE_ID");
        public final static Property ServerUrl = new Property(5, String.class, "serverUrl", false, "SERVER_URL");
        public final static Property NumberOfPages = new Property(6, Integer.class, "numberOfPages", false, "NUMBER_OF_PAGES");
        /**
         * Boolean values go to an INTEGER column as 1 or 0.
         */
        public final static Property ThumbnalSupported = new Property(7, Boolean.class, "thumbnalSupported", false, "THUMBNAL_SUPPORTED");
        public final static Property Plex = new Property(8, String.class, "plex", false, "PLEX");
        public final static Property ColorMode = new Property(9, String.class, "colorMode", false, "COLOR_MODE");
        public final static Property MimeType = new Property(10, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property PageSize = new Property(11, String.class, "pageSize", false, "PAGE_SIZE");
        public final static Property Resolution = new Property(12, String.class, "resolution", false, "RESOLUTION");
        public final static Property AuthToken = new Property(13, String.class, "authToken", false, "AUTH_TOKEN");
        public final static Property SessionPassword = new Property(14, String.class, "sessionPassword", false, "SESSION_PASSWORD");
        public final static Property DisplayName = new Property(15, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property DownloadId = new Property(16, Long.class, "downloadId", false, "DOWNLOAD_ID");
        /**
         * Dates go to INTEGER columns as epoch milliseconds.
         */
        public final static Property Created = new Property(17, java.util.Date.class, "created", false, "CREATED");
        public final static Property Updated = new Property(18, java.util.Date.class, "updated", false, "UPDATED");
        public final static Property FileSize = new Property(19, Long.class, "fileSize", false, "FILE_SIZE");
    }

    /**
     * The one-argument constructor leaves this null. attachEntity then hands entities a null
     * session, and the deep-load methods need it to reach the device DAO.
     */
    public DaoSession daoSession;

    /**
     * The joined SELECT text, built once by getSelectDeep and reused for every deep query on this
     * DAO.
     */
    public String selectDeep;

    public ScanRequestDao(DaoConfig config) {
        super(config);
    }

    public ScanRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" is INTEGER PRIMARY KEY, so inserting with a null id lets SQLite assign it. STATUS,
        // SAVED_URI, DEVICE_ID and SERVER_URL are NOT NULL, and every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SCAN_REQUEST' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'JOB_ID' TEXT," + // 1: jobId
                "'STATUS' TEXT NOT NULL ," + // 2: status
                "'SAVED_URI' TEXT NOT NULL ," + // 3: savedUri
                "'DEVICE_ID' INTEGER NOT NULL ," + // 4: deviceId
                "'SERVER_URL' TEXT NOT NULL ," + // 5: serverUrl
                "'NUMBER_OF_PAGES' INTEGER," + // 6: numberOfPages
                "'THUMBNAL_SUPPORTED' INTEGER," + // 7: thumbnalSupported
                "'PLEX' TEXT," + // 8: plex
                "'COLOR_MODE' TEXT," + // 9: colorMode
                "'MIME_TYPE' TEXT," + // 10: mimeType
                "'PAGE_SIZE' TEXT," + // 11: pageSize
                "'RESOLUTION' TEXT," + // 12: resolution
                "'AUTH_TOKEN' TEXT," + // 13: authToken
                "'SESSION_PASSWORD' TEXT," + // 14: sessionPassword
                "'DISPLAY_NAME' TEXT," + // 15: displayName
                "'DOWNLOAD_ID' INTEGER," + // 16: downloadId
                "'CREATED' INTEGER," + // 17: created
                "'UPDATED' INTEGER," + // 18: updated
                "'FILE_SIZE' INTEGER);"); // 19: fileSize
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true the SQL is DROP TABLE IF EXISTS 'SCAN_REQUEST'; with false it is DROP
        // TABLE 'SCAN_REQUEST'.
        String sql = new StringBuilder("DROP TABLE ").append(ifExists ? "IF EXISTS " : "")
                                .append("'SCAN_REQUEST'").toString();
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, ScanRequest entity) {
        // The statement is reused across entities, and null fields are skipped rather than bound.
        // Without this reset, a null field would keep the previous entity's value instead of being
        // written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are one more than the Properties ordinals; for example, id at ordinal
            // 0 binds at position 1.
            stmt.bindLong(1, id);
        }

        String jobId = entity.getJobId();
        if (jobId != null) {
            stmt.bindString(2, jobId);
        }
        // The NOT NULL text columns are bound without a null check. A null status, savedUri or
        // serverUrl therefore makes bindString throw instead of writing a row.
        stmt.bindString(3, entity.getStatus());
        stmt.bindString(4, entity.getSavedUri());
        // As a primitive, deviceId is always bound, and it writes 0 if it was never set.
        stmt.bindLong(5, entity.getDeviceId());
        stmt.bindString(6, entity.getServerUrl());

        Integer numberOfPages = entity.getNumberOfPages();
        if (numberOfPages != null) {
            stmt.bindLong(7, numberOfPages);
        }

        Boolean thumbnalSupported = entity.getThumbnalSupported();
        if (thumbnalSupported != null) {
            // true is stored as 1 and false as 0. readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(8, thumbnalSupported ? 1L : 0L);
        }

        String plex = entity.getPlex();
        if (plex != null) {
            stmt.bindString(9, plex);
        }

        String colorMode = entity.getColorMode();
        if (colorMode != null) {
            stmt.bindString(10, colorMode);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(11, mimeType);
        }

        String pageSize = entity.getPageSize();
        if (pageSize != null) {
            stmt.bindString(12, pageSize);
        }

        String resolution = entity.getResolution();
        if (resolution != null) {
            stmt.bindString(13, resolution);
        }

        String authToken = entity.getAuthToken();
        if (authToken != null) {
            stmt.bindString(14, authToken);
        }

        String sessionPassword = entity.getSessionPassword();
        if (sessionPassword != null) {
            stmt.bindString(15, sessionPassword);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(16, displayName);
        }

        Long downloadId = entity.getDownloadId();
        if (downloadId != null) {
            stmt.bindLong(17, downloadId);
        }

        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Stored as milliseconds since the epoch. For example, a Date 1500 ms after the epoch
            // is written as 1500.
            stmt.bindLong(18, created.getTime());
        }

        java.util.Date updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindLong(19, updated.getTime());
        }

        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(20, fileSize);
        }
    }

    @Override
    public void attachEntity(ScanRequest entity) {
        super.attachEntity(entity);
        // Runs after the base class has registered the entity, giving it this DAO's session so its
        // delete, update, refresh and getCanonDevice calls work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, and NULL maps to null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ScanRequest readEntity(Cursor cursor, int offset) {
        // offset lets the same mapping read a row that is embedded in a wider joined result.
        // Nullable columns are checked with isNull so they come back as null instead of 0 or an
        // empty value. The four NOT NULL columns are read directly.
        ScanRequest entity = new ScanRequest(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jobId
                cursor.getString(offset + 2), // status
                cursor.getString(offset + 3), // savedUri
                cursor.getLong(offset + 4), // deviceId
                cursor.getString(offset + 5), // serverUrl
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // numberOfPages
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // thumbnalSupported
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // plex
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // colorMode
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // mimeType
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // pageSize
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // resolution
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // authToken
                cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // sessionPassword
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // displayName
                cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // downloadId
                cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)), // created
                cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // updated
                cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19) // fileSize
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ScanRequest entity, int offset) {
        // Same mapping as the method above, but it overwrites each field of an existing object,
        // including its id, instead of constructing a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJobId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.getString(offset + 2));
        entity.setSavedUri(cursor.getString(offset + 3));
        entity.setDeviceId(cursor.getLong(offset + 4));
        entity.setServerUrl(cursor.getString(offset + 5));
        entity.setNumberOfPages(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setThumbnalSupported(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPlex(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setColorMode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMimeType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPageSize(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setResolution(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setAuthToken(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSessionPassword(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDisplayName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDownloadId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setCreated(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setUpdated(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        entity.setFileSize(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(ScanRequest entity, long rowId) {
        // Because "_id" is INTEGER PRIMARY KEY, the SQLite row id returned by the insert is the
        // key, and it is written back onto the entity.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ScanRequest entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean isEntityUpdateable() {
        // true permits update() on rows of this table.
        return true;
    }

    public String getSelectDeep() {
        // The SQL is built on first use, and this needs daoSession to list the device columns. The
        // result has the form SELECT T.<request columns>,T0.<device columns> FROM SCAN_REQUEST T
        // LEFT JOIN CANON_DEVICE T0 ON T.'DEVICE_ID'=T0.'_id', followed by a trailing space.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCanonDeviceDao().getAllColumns());
            builder.append(" FROM SCAN_REQUEST T");
            // A LEFT JOIN keeps request rows whose device row is missing. In those rows every T0
            // column is NULL.
            builder.append(" LEFT JOIN CANON_DEVICE T0 ON T.'DEVICE_ID'=T0.'_id'");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    public ScanRequest loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the request from the first columns of the row, starting at offset 0.
        ScanRequest entity = loadCurrent(cursor, 0, lock);
        // The request columns come first in getSelectDeep, so the device columns begin right after
        // them. With 20 request columns, the device columns start at index 20.
        int offset = getAllColumns().length;

        // A device is only set when one was read. setCanonDevice throws on null, so a row with no
        // matching device leaves the relation to be resolved later by getCanonDevice.
        CanonDevice canonDevice = loadCurrentOther(daoSession.getCanonDeviceDao(), cursor, offset);
        if (canonDevice != null) {
            entity.setCanonDevice(canonDevice);
        }

        return entity;
    }

    public ScanRequest loadDeep(Long key) {
        // The lookup below builds its WHERE clause from the primary-key columns and binds exactly
        // one value, so the table must have a single-column key.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test with a placeholder for each key column, here only T's "_id".
        // The placeholder is filled from keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();

        // rawQuery takes its arguments as strings, so a key of 42 is passed as "42".
        String[] keyArray = new String[] {
                key.toString()
        };
        Cursor cursor = db.rawQuery(sql, keyArray);

        try {
            // No row gives null. More than one row throws IllegalStateException, which reports the
            // count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passing true lets the base class take the identity-scope lock for this single read.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including a return of null and the exception.
            cursor.close();
        }
    }

    /**
     * Reads all available rows from the given cursor and returns a list of new ScanRequest objects.
     */
    public List<ScanRequest> loadAllDeepFromCursor(Cursor cursor) {
        // The count presizes the list and the identity scope for the number of rows about to be
        // read.
        int count = cursor.getCount();
        List<ScanRequest> list = new ArrayList<ScanRequest>(count);

        if (cursor.moveToFirst()) {
            // Copying to a local keeps the lock and both unlock calls on the same scope object.
            IdentityScope<Long, ScanRequest> identityScope = this.identityScope;
            if (identityScope != null) {
                // lock() is paired with unlock(): unlock() runs once after the loop, or before rethrowing if a
                // row fails, so no exit path skips it.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            boolean moveToNext;
            do {
                try {
                    // Passes false because the scope, if there is one, is already locked for the
                    // whole loop.
                    list.add(loadCurrentDeep(cursor, false));
                    moveToNext = cursor.moveToNext();
                } catch (Throwable th) {
                    if (identityScope != null) {
                        identityScope.unlock();
                    }
                    // Rethrows the original failure after releasing the lock. The cursor is left
                    // to the caller to close.
                    throw th;
                }
            } while (moveToNext);
            if (identityScope != null) {
                identityScope.unlock();
            }
        }
        // An empty cursor skips the loop and the lock and returns an empty list.
        return list;
    }

    public List<ScanRequest> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even when reading a row throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }


    /**
     * A raw-style query where you can pass any WHERE clause and arguments.
     */
    public List<ScanRequest> queryDeep(String where, String... selectionArg) {
        // The clause is appended directly after the trailing space of the SELECT, so it should
        // begin with a keyword such as WHERE, and its ? placeholders are filled from selectionArg.
        // An empty clause returns every request together with its device.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
