/*
 * Maps CapabilityMapping objects to and from rows of the CAPABILITY_MAPPING table for greenDAO's
 * AbstractDao, writing them through bindValues and rebuilding them through the readEntity methods.
 * Only the id may be null; DEVICE_ID and CAPABILITY_ID are NOT NULL columns, backed by primitive
 * long fields that are always bound and are read without a null check.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CAPABILITY_MAPPING".
*/
public class CapabilityMappingDao extends AbstractDao<CapabilityMapping, Long> {

    public static final String TABLENAME = "CAPABILITY_MAPPING";

    /**
     * Properties of entity CapabilityMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public final static Property CapabilityId = new Property(2, long.class, "capabilityId", false, "CAPABILITY_ID");
    };


    public CapabilityMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The two id columns have no constraint beyond NOT NULL, so the same device and capability
        // pair can be stored more than once.
        db.execSQL("CREATE TABLE " + constraint + "'CAPABILITY_MAPPING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DEVICE_ID' INTEGER NOT NULL ," + // 1: deviceId
                "'CAPABILITY_ID' INTEGER NOT NULL );"); // 2: capabilityId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CAPABILITY_MAPPING'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, CapabilityMapping entity) {
        // Resets every parameter to NULL, so a null id skipped below reaches SQLite as NULL and
        // gets a fresh key, rather than one bound for an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // A primitive long is never null, so a mapping whose device id was never set is stored
        // with device id 0.
        stmt.bindLong(2, entity.getDeviceId());
        stmt.bindLong(3, entity.getCapabilityId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CapabilityMapping readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward in the order id, deviceId, capabilityId, so at
        // offset 3 in a joined row the device id comes from column 4.
        CapabilityMapping entity = new CapabilityMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // deviceId
            cursor.getLong(offset + 2) // capabilityId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CapabilityMapping entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.getLong(offset + 1));
        entity.setCapabilityId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(CapabilityMapping entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so aliases the row id, which lets the id returned by
        // the insert become the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CapabilityMapping entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean isEntityUpdateable() {
        return true;
    }

}
