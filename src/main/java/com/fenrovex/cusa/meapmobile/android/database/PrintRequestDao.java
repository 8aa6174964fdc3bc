/*
 * Maps PrintRequest objects to and from PRINT_REQUEST rows for greenDAO's AbstractDao. bindValues
 * writes an entity into an insert or update statement, the readEntity methods rebuild one from a
 * cursor row, and attachEntity gives each managed entity this DAO's session so that its device
 * link can load. Dates are stored as epoch milliseconds and isSeen as 1 or 0. The Properties
 * ordinals, createTable's column order, the cursor offsets and the bind indexes minus one share
 * one order, so any column change must touch each of them.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PRINT_REQUEST".
 */
public class PrintRequestDao extends AbstractDao<PrintRequest, Long> {

    public static final String TABLENAME = "PRINT_REQUEST";

    /**
     * Properties of entity PrintRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's cursor offset and is one less than its bind index; Plex
         * is ordinal 6, so it is read at offset + 6 and bound at index 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property JobId = new Property(1, String.class, "jobId", false, "JOB_ID");
        public final static Property Status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property ContentUri = new Property(3, String.class, "contentUri", false, "CONTENT_URI");
        public final static Property DeviceId = new Property(4, long.class, "deviceId", false, "DEVICE_ID");
        public final static Property NumberOfCopies = new Property(5, Integer.class, "numberOfCopies", false, "NUMBER_OF_COPIES");
        public final static Property Plex = new Property(6, String.class, "plex", false, "PLEX");
        public final static Property ColorMode = new Property(7, String.class, "colorMode", false, "COLOR_MODE");
        public final static Property PageOrdering = new Property(8, String.class, "pageOrdering", false, "PAGE_ORDERING");
        public final static Property HolePunchMode = new Property(9, String.class, "holePunchMode", false, "HOLE_PUNCH_MODE");
        public final static Property StapleMode = new Property(10, String.class, "stapleMode", false, "STAPLE_MODE");
        public final static Property AuthToken = new Property(11, String.class, "authToken", false, "AUTH_TOKEN");
        public final static Property SessionPassword = new Property(12, String.class, "sessionPassword", false, "SESSION_PASSWORD");
        public final static Property DisplayName = new Property(13, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Created = new Property(14, java.util.Date.class, "created", false, "CREATED");
        public final static Property Updated = new Property(15, java.util.Date.class, "updated", false, "UPDATED");
        public final static Property IsSeen = new Property(16, Boolean.class, "isSeen", false, "IS_SEEN");
    }

    /**
     * Kept so that attachEntity can pass it to each entity for resolving the device link.
     */
    private DaoSession daoSession;


    public PrintRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space separates the clause from the quoted table name.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // STATUS, CONTENT_URI and DEVICE_ID are NOT NULL, so an insert without them fails. CREATED
        // and UPDATED hold milliseconds, and IS_SEEN holds 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'PRINT_REQUEST' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'JOB_ID' TEXT," + // 1: jobId
                "'STATUS' TEXT NOT NULL ," + // 2: status
                "'CONTENT_URI' TEXT NOT NULL ," + // 3: contentUri
                "'DEVICE_ID' INTEGER NOT NULL ," + // 4: deviceId
                "'NUMBER_OF_COPIES' INTEGER," + // 5: numberOfCopies
                "'PLEX' TEXT," + // 6: plex
                "'COLOR_MODE' TEXT," + // 7: colorMode
                "'PAGE_ORDERING' TEXT," + // 8: pageOrdering
                "'HOLE_PUNCH_MODE' TEXT," + // 9: holePunchMode
                "'STAPLE_MODE' TEXT," + // 10: stapleMode
                "'AUTH_TOKEN' TEXT," + // 11: authToken
                "'SESSION_PASSWORD' TEXT," + // 12: sessionPassword
                "'DISPLAY_NAME' TEXT," + // 13: displayName
                "'CREATED' INTEGER," + // 14: created
                "'UPDATED' INTEGER," + // 15: updated
                "'IS_SEEN' INTEGER);"); // 16: isSeen
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRINT_REQUEST'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, PrintRequest entity) {
        // Resetting every parameter to NULL lets each null field below be skipped and still be
        // written as NULL, rather than keep a value bound for a previous entity on a reused
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the key for SQLite to choose, since _id is an INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }

        String jobId = entity.getJobId();
        if (jobId != null) {
            stmt.bindString(2, jobId);
        }
        // Bound without a null check. Android's bindString rejects null with an
        // IllegalArgumentException, so status and contentUri must be set before an insert or
        // update.
        stmt.bindString(3, entity.getStatus());
        stmt.bindString(4, entity.getContentUri());
        // deviceId is a primitive, so a request whose device was never set is bound to device 0.
        stmt.bindLong(5, entity.getDeviceId());

        Integer numberOfCopies = entity.getNumberOfCopies();
        if (numberOfCopies != null) {
            // The Integer is unboxed and widened to long for binding; 3 copies are stored as 3.
            stmt.bindLong(6, numberOfCopies);
        }

        String plex = entity.getPlex();
        if (plex != null) {
            stmt.bindString(7, plex);
        }

        String colorMode = entity.getColorMode();
        if (colorMode != null) {
            stmt.bindString(8, colorMode);
        }

        String pageOrdering = entity.getPageOrdering();
        if (pageOrdering != null) {
            stmt.bindString(9, pageOrdering);
        }

        String holePunchMode = entity.getHolePunchMode();
        if (holePunchMode != null) {
            stmt.bindString(10, holePunchMode);
        }

        String stapleMode = entity.getStapleMode();
        if (stapleMode != null) {
            stmt.bindString(11, stapleMode);
        }

        String authToken = entity.getAuthToken();
        if (authToken != null) {
            stmt.bindString(12, authToken);
        }

        String sessionPassword = entity.getSessionPassword();
        if (sessionPassword != null) {
            stmt.bindString(13, sessionPassword);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(14, displayName);
        }

        java.util.Date created = entity.getCreated();
        if (created != null) {
            // Stored as milliseconds since the epoch, which readEntity turns back into a Date with
            // the same value.
            stmt.bindLong(15, created.getTime());
        }

        java.util.Date updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindLong(16, updated.getTime());
        }

        Boolean isSeen = entity.getIsSeen();
        if (isSeen != null) {
            // true is stored as 1 and false as 0; a null flag leaves the column NULL.
            stmt.bindLong(17, isSeen ? 1L : 0L);
        }
    }

    @Override
    public void attachEntity(PrintRequest entity) {
        // The base class registers the entity with the DAO first. Only then does the entity
        // receive the session that getCanonDevice needs to load its device.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column of this entity: 0 for a plain query, larger when these
        // columns follow others in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PrintRequest readEntity(Cursor cursor, int offset) {
        // status, contentUri and deviceId are read without an isNull check because their columns
        // are NOT NULL. Every other column maps NULL to a null field, not to 0 or false.
        PrintRequest entity = new PrintRequest(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // jobId
                cursor.getString(offset + 2), // status
                cursor.getString(offset + 3), // contentUri
                cursor.getLong(offset + 4), // deviceId
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // numberOfCopies
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // plex
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // colorMode
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pageOrdering
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // holePunchMode
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // stapleMode
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // authToken
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // sessionPassword
                cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // displayName
                cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // created
                cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // updated
                cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0 // isSeen
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, PrintRequest entity, int offset) {
        // Overwrites every field of an existing object in place, using the same offsets and
        // conversions as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJobId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.getString(offset + 2));
        entity.setContentUri(cursor.getString(offset + 3));
        entity.setDeviceId(cursor.getLong(offset + 4));
        entity.setNumberOfCopies(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setPlex(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setColorMode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPageOrdering(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setHolePunchMode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStapleMode(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAuthToken(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSessionPassword(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDisplayName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreated(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setUpdated(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        // Any stored value other than 0 reads back as true, so 1 gives true and 0 gives false.
        entity.setIsSeen(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long updateKeyAfterInsert(PrintRequest entity, long rowId) {
        // _id aliases the SQLite row id, so the id returned by the insert becomes the entity's
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(PrintRequest entity) {
        // A null entity gives a null key instead of an exception.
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
        return true;
    }

}
