/*
 * Maps rows of the DOMAIN_MAPPING table, each pairing a device id with a domain id, to
 * DomainMapping objects for greenDAO's AbstractDao. It binds fields into statements by 1-based
 * slot and reads them back by 0-based cursor offset. The plain read paths fill only the three own
 * columns. The "deep" paths build one SELECT that left-joins CANON_DEVICE and DOMAIN, then split
 * each joined row by column counts to attach the related CanonDevice and Domain. Deep loading
 * takes the joined DAOs from the DaoSession, so it needs the two-argument constructor.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "DOMAIN_MAPPING".
*/
public class DomainMappingDao extends AbstractDao<DomainMapping, Long> {

    public static final String TABLENAME = "DOMAIN_MAPPING";

    /**
     * Properties of entity DomainMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * DeviceId and DomainId are primitive long, which is why createTable declares them NOT
         * NULL and the read methods fetch them without an isNull check.
         */
        public final static Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public final static Property DomainId = new Property(2, long.class, "domainId", false, "DOMAIN_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; getSelectDeep and loadCurrentDeep
     * dereference it, so the deep methods need a DAO built with a session.
     */
    private DaoSession daoSession;


    public DomainMappingDao(DaoConfig config) {
        super(config, null);
    }
    
    public DomainMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads "CREATE TABLE IF NOT EXISTS 'DOMAIN_MAPPING'
        // (...)", so calling it on an existing table is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DOMAIN_MAPPING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DEVICE_ID' INTEGER NOT NULL ," + // 1: deviceId
                "'DOMAIN_ID' INTEGER NOT NULL );"); // 2: domainId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOMAIN_MAPPING'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, DomainMapping entity) {
        // The statement is reused between entities, so bindings are cleared first; a null id then
        // leaves slot 1 as NULL and SQLite assigns the next rowid to the INTEGER PRIMARY KEY.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Slots 2 and 3 follow the column order in createTable; changing one without the other
        // writes values into the wrong columns.
        stmt.bindLong(2, entity.getDeviceId());
        stmt.bindLong(3, entity.getDomainId());
    }

    @Override
    public void attachEntity(DomainMapping entity) {
        super.attachEntity(entity);
        // Hands the entity the session this DAO was built with, which is null for the one-argument
        // constructor.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset + 0 rather than 0, so the same reader works inside joined rows
        // whose columns do not start at index 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DomainMapping readEntity(Cursor cursor, int offset) {
        DomainMapping entity = new DomainMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // deviceId
            cursor.getLong(offset + 2) // domainId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DomainMapping entity, int offset) {
        // Overwrites an existing instance in place instead of allocating one, using the same
        // column offsets as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.getLong(offset + 1));
        entity.setDomainId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(DomainMapping entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY it aliases the SQLite rowid, so the rowId returned
        // by the insert is the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DomainMapping entity) {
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

    private String selectDeep;

    /**
     * Builds the text once and caches it in selectDeep. Column order is T, then T0, then T1, which
     * is the order loadCurrentDeep slices by. The trailing space lets callers append a clause
     * directly.
     */
    public String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCanonDeviceDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getDomainDao().getAllColumns());
            // LEFT JOIN keeps mapping rows whose device or domain row is missing; their joined
            // columns come back NULL, loadCurrentOther gives null, and the matching setter below
            // is skipped.
            builder.append(" FROM DOMAIN_MAPPING T");
            builder.append(" LEFT JOIN CANON_DEVICE T0 ON T.'DEVICE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN DOMAIN T1 ON T.'DOMAIN_ID'=T1.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    public DomainMapping loadCurrentDeep(Cursor cursor, boolean lock) {
        DomainMapping entity = loadCurrent(cursor, 0, lock);
        // This table has three columns, so CanonDevice columns start at offset 3, and Domain
        // columns start at 3 plus the CanonDevice column count.
        int offset = getAllColumns().length;

        CanonDevice canonDevice = loadCurrentOther(daoSession.getCanonDeviceDao(), cursor, offset);
        if (canonDevice != null) {
            entity.setCanonDevice(canonDevice);
        }
        offset += daoSession.getCanonDeviceDao().getAllColumns().length;

        Domain domain = loadCurrentOther(daoSession.getDomainDao(), cursor, offset);
        if (domain != null) {
            entity.setDomain(domain);
        }

        return entity;    
    }

    public DomainMapping loadDeep(Long key) {
        // The WHERE clause binds exactly one key string, so a composite primary key is rejected
        // here.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true for this single row, whereas loadAllDeepFromCursor passes false
            // because it already holds the identity-scope lock for the whole batch.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new DomainMapping objects. */
    public List<DomainMapping> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<DomainMapping> list = new ArrayList<DomainMapping>(count);
        
        // An empty cursor returns the empty list without ever taking the identity-scope lock.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // identityScope.unlock() sits in finally so it always follows lock() and reserveRoom(), even when
                // loading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * The cursor is closed in finally, so it is released even when loading a row throws.
     */
    public List<DomainMapping> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DomainMapping> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the trailing space of getSelectDeep, so it must
        // start with its own keyword such as WHERE. T, T0 and T1 all have an _id column, so
        // unqualified names like _id are ambiguous.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
