/*
 * Maps Capability objects to and from rows of the CAPABILITY table for greenDAO's AbstractDao. The
 * static methods create and drop the table, bindValues writes an entity into an insert or update
 * statement, and the readEntity methods rebuild one from a cursor. The Properties ordinals, the
 * column order in createTable, the cursor offsets and the bind indexes minus one all follow the
 * order id, name, category, function, so adding or moving a column means changing every one of
 * these places together.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CAPABILITY".
*/
public class CapabilityDao extends AbstractDao<Capability, Long> {

    public static final String TABLENAME = "CAPABILITY";

    /**
     * Properties of entity Capability.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Category = new Property(2, String.class, "category", false, "CATEGORY");
        public final static Property Function = new Property(3, String.class, "function", false, "FUNCTION");
    };


    public CapabilityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the quoted table name; with an empty
        // string the statement fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CAPABILITY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'CATEGORY' TEXT," + // 2: category
                "'FUNCTION' TEXT);"); // 3: function
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CAPABILITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Capability entity) {
        // Clearing sets every parameter to NULL, so a field skipped below for being null is
        // written as NULL instead of keeping a value bound for a previous entity on a reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1 and ordinals at 0, so id binds at 1 and function at 4. A
            // null id stays NULL, and SQLite then picks the key.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(3, category);
        }
 
        String function = entity.getFunction();
        if (function != null) {
            stmt.bindString(4, function);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first cursor column of this entity: 0 for a plain query, larger when these
        // columns follow others in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Capability readEntity(Cursor cursor, int offset) {
        Capability entity = new Capability( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // category
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // function
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Capability entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFunction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Capability entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and so holds the SQLite row id, which lets the id returned
        // by the insert become the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Capability entity) {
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
