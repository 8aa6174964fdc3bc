/*
 * Maps Domain entities to the DOMAIN table for greenDAO, using an integer primary key _id and a
 * text NAME column. bindValues writes an entity into a prepared statement by column position.
 * readKey and readEntity read from a cursor starting at a given column offset and either build a
 * new entity or fill an existing one. After an insert, updateKeyAfterInsert stores SQLite's row id
 * in the entity. The static createTable and dropTable run the table's DDL and can be told to
 * tolerate an existing or absent table.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DOMAIN".
*/
public class DomainDao extends AbstractDao<Domain, Long> {

    public static final String TABLENAME = "DOMAIN";

    /**
     * Properties of entity Domain.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinals 0 and 1 match the cursor offsets used below and are one less than the
         * statement bind indexes; the id property is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    }


    public DomainDao(DaoConfig config) {
        // With no session, the DAO's entities are not attached to any DaoSession.
        super(config, null);
    }
    
    public DomainDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true adds IF NOT EXISTS, so creating the schema again on an existing database
        // does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DOMAIN' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOMAIN'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Domain entity) {
        // Clearing first matters because the statement is reused: a null field is simply not
        // bound, so it goes in as NULL, and a null id lets SQLite assign the INTEGER PRIMARY KEY
        // itself.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same reader work when Domain columns follow other columns in a
        // joined query; with offset 3, the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Domain readEntity(Cursor cursor, int offset) {
        Domain entity = new Domain( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Domain entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Domain entity, long rowId) {
        // In this table _id is the INTEGER PRIMARY KEY, which SQLite makes the same value as the
        // row id, so the row id is the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Domain entity) {
        // A null entity gives a null key rather than throwing.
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
