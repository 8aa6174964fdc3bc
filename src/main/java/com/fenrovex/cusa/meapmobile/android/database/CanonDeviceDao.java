/*
 * Maps CanonDevice objects to rows of the CANON_DEVICE SQLite table on top of AbstractDao.
 * Properties, createTable, bindValues and both readEntity methods must agree on one order of 18
 * columns, from id at 0 to networkId at 17. Statement bindings use the same order shifted by one,
 * because SQLite parameters start at 1. Booleans are stored as 0/1 integers and dates as epoch
 * milliseconds, and null fields stay SQL NULL. The deep methods join each device row to its
 * NETWORK row in one query and need the DaoSession given to the two-argument constructor.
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
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "CANON_DEVICE".
*/
public class CanonDeviceDao extends AbstractDao<CanonDevice, Long> 
{
    public static final String TABLENAME = "CANON_DEVICE";
   /**
    * Properties of entity CanonDevice.<br/> Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties 
    {
               /**
                * Ordinals must match the column order in createTable and the cursor offsets in
                * readEntity; only Id is marked as the primary key and maps to _id.
                */
               public final static Property Id = new Property(0, Long.class, "id", true, "_id");
               public final static Property Location = new Property(1, String.class, "location", false, "LOCATION");
               public final static Property Name = new Property(2, String.class, "name", false, "NAME");
               public final static Property RootUrl = new Property(3, String.class, "rootUrl", false, "ROOT_URL");
               public final static Property RootUrlAlt = new Property(4, String.class, "rootUrlAlt", false, "ROOT_URL_ALT");
               public final static Property Alive = new Property(5, Boolean.class, "alive", false, "ALIVE");
               public final static Property MaxNumberOfCopies = new Property(6, Integer.class, "maxNumberOfCopies", false, "MAX_NUMBER_OF_COPIES");
               public final static Property SupportsPrint = new Property(7, Boolean.class, "supportsPrint", false, "SUPPORTS_PRINT");
               public final static Property SupportsScan = new Property(8, Boolean.class, "supportsScan", false, "SUPPORTS_SCAN");
               public final static Property Created = new Property(9, Date.class, "created", false, "CREATED");
               public final static Property Updated = new Property(10, Date.class, "updated", false, "UPDATED");
               public final static Property SecurityEnabled = new Property(11, Boolean.class, "securityEnabled", false, "SECURITY_ENABLED");
               public final static Property SupportsRemoteLogin = new Property(12, Boolean.class, "supportsRemoteLogin", false, "SUPPORTS_REMOTE_LOGIN");
               public final static Property DeviceLocked = new Property(13, Boolean.class, "deviceLocked", false, "DEVICE_LOCKED");
               public final static Property AuthToken = new Property(14, String.class, "authToken", false, "AUTH_TOKEN");
               public final static Property Password = new Property(15, String.class, "password", false, "PASSWORD");
               public final static Property ApiVersion = new Property(16, String.class, "apiVersion", false, "API_VERSION");
               public final static Property NetworkId = new Property(17, Long.class, "networkId", false, "NETWORK_ID");
    }

    /**
     * Null when the one-argument constructor is used; attachEntity then leaves entities detached,
     * and the deep methods throw NullPointerException at getNetworkDao.
     */
    public DaoSession daoSession;


    public CanonDeviceDao(DaoConfig config) 
    {
        super(config);
    }

    public CanonDeviceDao(DaoConfig config, DaoSession daoSession) 
    {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     * @param ifNotExists
     *          if true, table will be created only if it does not exist
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) 
    {
        // With ifNotExists false, a second call fails because the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so an insert with no
        // id bound gets a new row id, which updateKeyAfterInsert copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'CANON_DEVICE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOCATION' TEXT," + // 1: location
                "'NAME' TEXT," + // 2: name
                "'ROOT_URL' TEXT," + // 3: rootUrl
                "'ROOT_URL_ALT' TEXT," +
                "'ALIVE' INTEGER," +
                "'MAX_NUMBER_OF_COPIES' INTEGER," +
                "'SUPPORTS_PRINT' INTEGER," +
                "'SUPPORTS_SCAN' INTEGER," +
                "'CREATED' INTEGER," +
                "'UPDATED' INTEGER," +
                "'SECURITY_ENABLED' INTEGER," +
                "'SUPPORTS_REMOTE_LOGIN' INTEGER," +
             "'DEVICE_LOCKED' INTEGER," +
               "'AUTH_TOKEN' TEXT," +
               "'PASSWORD' TEXT," +
               "'API_VERSION' TEXT," +
                "'NETWORK_ID' INTEGER);"); // 17: networkId
    }

    /**
     * Drops the underlying database table.
     * @param ifExists
     *            if true, issues a DROP TABLE IF EXISTS statement
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) 
    {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CANON_DEVICE'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    public void attachEntity(CanonDevice entity) 
    {
        super.attachEntity(entity);
        // Hands the entity this DAO's session so its delete, update, refresh and getNetwork calls
        // work.
        entity.__setDaoSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public void bindValues(SQLiteStatement stmt, CanonDevice entity) 
    {
        // Clearing first matters because a null field skips its bind. If the statement is reused,
        // a null would otherwise keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) 
        {
            // Parameter index is the property ordinal plus one; for example, id has ordinal 0 and
            // binds at 1, and networkId has ordinal 17 and binds at 18.
            stmt.bindLong(1, id);
        }
 
        String location = entity.getLocation();
        if (location != null) 
        {
            stmt.bindString(2, location);
        }
 
        String name = entity.getName();
        if (name != null) 
        {
            stmt.bindString(3, name);
        }
 
        String rootUrl = entity.getRootUrl();
        if (rootUrl != null) 
        {
            stmt.bindString(4, rootUrl);
        }
      
        String rootUrlAlt = entity.getRootUrlAlt();
        if (rootUrlAlt != null) 
        {
            stmt.bindString(5, rootUrlAlt);
        }
      
        Boolean alive = entity.getAlive();
        if (alive != null) 
        {
           // True binds 1 and false binds 0; readEntity turns any non-zero value back into true.
           stmt.bindLong(6, alive ? 1L: 0L);
        }

        Integer maxNumberOfCopies = entity.getMaxNumberOfCopies();
        if (maxNumberOfCopies != null) 
        {
            stmt.bindLong(7, maxNumberOfCopies);
        }

        Boolean supportsPrint = entity.getSupportsPrint();
        if (supportsPrint != null) 
        {
           stmt.bindLong(8, supportsPrint ? 1L: 0L);
        }

        Boolean supportsScan = entity.getSupportsScan();
        if (supportsScan != null) 
        {
           stmt.bindLong(9, supportsScan ? 1L: 0L);
        }

        Date created = entity.getCreated();
        if (created != null) 
        {
            // Stored as milliseconds since the epoch, which readEntity turns back into a Date.
            stmt.bindLong(10, created.getTime());
        }

        Date updated = entity.getUpdated();
        if (updated != null) 
        {
            stmt.bindLong(11, updated.getTime());
        }

        Boolean securityEnabled = entity.getSecurityEnabled();
        if (securityEnabled != null) 
        {
           stmt.bindLong(12, securityEnabled ? 1L: 0L);
        }

        Boolean supportsRemoteLogin = entity.getSupportsRemoteLogin();
        if (supportsRemoteLogin != null) 
        {
           stmt.bindLong(13, supportsRemoteLogin ? 1L: 0L);
        }

        Boolean deviceLocked = entity.getDeviceLocked();
        if (deviceLocked != null) 
        {
           stmt.bindLong(14, deviceLocked ? 1L: 0L);
        }
      
        String authToken = entity.getAuthToken();
        if (authToken != null) 
        {
            stmt.bindString(15, authToken);
        }
      
        String password = entity.getPassword();
        if (password != null) 
        {
            stmt.bindString(16, password);
        }
      
        String apiVersion = entity.getApiVersion();
        if (apiVersion != null) 
        {
            stmt.bindString(17, apiVersion);
        }
      
        Long networkId = entity.getNetworkId();
        if (networkId != null) 
        {
        stmt.bindLong(18, networkId);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(CanonDevice entity) 
    {
        // A null entity yields a null key instead of throwing.
        if (entity != null) 
        {
            return entity.getId();
        } 
        else 
        {
            return null;
        }
    }

   /**
    * @inheritdoc
    */
    @Override
    public boolean isEntityUpdateable() 
    {
        return true;
    }
 
    /** @inheritdoc */
    @Override    
    public CanonDevice readEntity(Cursor cursor, int offset) 
    {
        // Offset lets the device columns start partway into a row; in the deep join they start at
        // 0 and the network columns follow them.
        CanonDevice entity = new CanonDevice( //
            cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // location
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rootUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0,
            cursor.isNull(offset + 6) ? null : Integer.valueOf(cursor.getInt(offset + 6)),
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0,
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0,
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)),
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)),
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0,
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0,
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0,
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // authToken
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // password
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // apiVersion
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // networkId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CanonDevice entity, int offset) 
    {
        // Fills an existing entity with the same column mapping as the form above; the cached
        // network and its resolved key are left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setLocation(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRootUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRootUrlAlt(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAlive(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setMaxNumberOfCopies(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSupportsPrint(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setSupportsScan(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setCreated(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setUpdated(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setSecurityEnabled(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setSupportsRemoteLogin(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setDeviceLocked(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setAuthToken(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPassword(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setApiVersion(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setNetworkId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
    }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(CanonDevice entity, long rowId) 
    {
        // rowId is the new SQLite row id, and storing it gives a freshly inserted entity its
        // primary key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) 
    {
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }    
 
    /**
     * Cached SELECT prefix that getSelectDeep builds once from both tables' column lists.
     */
    public String selectDeep;

    public String getSelectDeep() 
    {
        // Building the prefix needs daoSession, so the first deep call fails on a DAO made without
        // one.
        if (selectDeep == null) 
        {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Device columns under alias T come first and network columns under T0 follow them,
            // which is the layout loadCurrentDeep reads.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
         	
            SqlUtils.appendColumns(builder, "T0", daoSession.getNetworkDao().getAllColumns());
            builder.append(" FROM CANON_DEVICE T");
 
            // LEFT JOIN keeps devices that have no matching network; their T0 columns come back
            // NULL.
            builder.append(" LEFT JOIN NETWORK T0 ON T.'NETWORK_ID'=T0.'_id'");
            // The trailing space lets callers append a clause directly, as loadDeep and queryDeep
            // do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
   
    public CanonDevice loadCurrentDeep(Cursor cursor, boolean lock) 
    {
        CanonDevice entity = loadCurrent(cursor, 0, lock);
        // Network columns start right after this DAO's own columns; with the 18 declared
        // properties, that is offset 18.
        int offset = getAllColumns().length;

        Network network = loadCurrentOther(daoSession.getNetworkDao(), cursor, offset);
        // setNetwork also records the resolved key, so later getNetwork calls use this object
        // without a second load.
        entity.setNetwork(network);

        return entity;    
    }

    public List<CanonDevice> loadDeepAllAndCloseCursor(Cursor cursor) 
    {
        try 
        {
            // Closes the cursor even if loading throws, so the caller must not use the cursor
            // afterwards.
            return loadAllDeepFromCursor(cursor);
        } 
        finally 
        {
            cursor.close();
        }
    }
    

   /**
    * A raw-style query where you can pass any WHERE clause and arguments.
    */
    public List<CanonDevice> queryDeep(String where, String... selectionArg) 
    {
        // The where text is appended as raw SQL after the join, so it must carry its own WHERE
        // keyword and use the T and T0 aliases. selectionArg fills its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    public List<CanonDevice> loadAllDeepFromCursor(Cursor cursor) 
    {
        int count = cursor.getCount();
        List<CanonDevice> list = new ArrayList<CanonDevice>(count);
        
        // An empty cursor returns the empty list without touching the identity scope.
        if (cursor.moveToFirst()) 
        {
            if (identityScope != null) 
            {
                // The identity scope stays locked for the whole loop and is unlocked in finally,
                // even if a row throws, so lock and unlock always pair up.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try 
            {
                do 
                {
                    // Passes lock false because this loop already holds the identity scope lock.
                    list.add(loadCurrentDeep(cursor, false));
                } 
                while (cursor.moveToNext());
            } 
            finally 
            {
                if (identityScope != null) 
                {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    public CanonDevice loadDeep(Long key) 
    {
        // Requires a single-column primary key, which this table has in _id.
        assertSinglePk();
        if (key == null) 
        {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test on T's primary key column; the key is passed as text, so key 5
        // becomes the argument "5".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try 
        {
            // No row gives null, and more than one row throws (for example, two rows report "count
            // was 2"); exactly one row is loaded with lock true.
            boolean available = cursor.moveToFirst();
            if (!available) 
            {
                return null;
            } 
            else if (!cursor.isLast()) 
            {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } 
        finally 
        {
            cursor.close();
        }
    } 

}
