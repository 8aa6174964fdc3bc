/*
 * Maps rows of the NETWORK table to Network objects for greenDAO. createTable and dropTable manage
 * the schema, bindValues writes the four fields into statement slots 1 to 4, and the two
 * readEntity forms rebuild them from a cursor starting at a given column offset. Every column,
 * including the id, may be NULL, so each field is null-checked both when it is bound and when it
 * is read.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "NETWORK".
*/
public class NetworkDao extends AbstractDao<Network, Long> {

    public static final String TABLENAME = "NETWORK";

    /**
     * Properties of entity Network.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Ssid = new Property(2, String.class, "ssid", false, "SSID");
        public final static Property KeyType = new Property(3, String.class, "keyType", false, "KEY_TYPE");
    };


    /**
     * Without a session this DAO works standalone; it keeps no session field of its own.
     */
    public NetworkDao(DaoConfig config) {
        super(config, null);
    }
    
    public NetworkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'NETWORK'
        // (...)", so running it against an existing table is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'NETWORK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'KEY' TEXT," + // 1: key
                "'SSID' TEXT," + // 2: ssid
                "'KEY_TYPE' TEXT);"); // 3: keyType
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NETWORK'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, Network entity) {
        // Clearing first matters because a skipped slot must read as NULL; without it a null field
        // would silently keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Android's bindString throws on a null argument, so a null field is left unbound and
        // stored as SQL NULL.
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(3, ssid);
        }
 
        String keyType = entity.getKeyType();
        if (keyType != null) {
            stmt.bindString(4, keyType);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Network readEntity(Cursor cursor, int offset) {
        // The isNull checks map SQL NULL back to Java null; for the id, getLong alone would not
        // return null.
        Network entity = new Network( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ssid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // keyType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Network entity, int offset) {
        // Fills an existing instance in place, reading the same offsets as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSsid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKeyType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Network entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so aliases the rowid, which makes the inserted rowId
        // the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Network entity) {
        // A null entity yields a null key rather than throwing.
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
