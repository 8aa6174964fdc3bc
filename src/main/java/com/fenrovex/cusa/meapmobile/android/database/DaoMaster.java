/*
 * Ties the generated DAOs of this package into one SQLite database at schema version 16; the same
 * nine DAO classes are created, dropped and registered, so a new DAO has to be added to all three
 * lists. SQLiteOpenHelper subclasses open the file, and the DaoMaster built over it hands out
 * DaoSessions that share its DAO configuration.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 16): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so raising it makes an existing database run onUpgrade the next
     * time it is opened.
     */
    public static final int SCHEMA_VERSION = 16;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        CapabilityDao.createTable(db, ifNotExists);
        DomainDao.createTable(db, ifNotExists);
        NetworkDao.createTable(db, ifNotExists);
        CanonDeviceDao.createTable(db, ifNotExists);
        PrintRequestDao.createTable(db, ifNotExists);
        ScanRequestDao.createTable(db, ifNotExists);
        CapabilityMappingDao.createTable(db, ifNotExists);
        DomainMappingDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        CapabilityDao.dropTable(db, ifExists);
        DomainDao.dropTable(db, ifExists);
        NetworkDao.dropTable(db, ifExists);
        CanonDeviceDao.dropTable(db, ifExists);
        PrintRequestDao.dropTable(db, ifExists);
        ScanRequestDao.dropTable(db, ifExists);
        CapabilityMappingDao.dropTable(db, ifExists);
        DomainMappingDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
    }
    
    /**
     * Handles creation only; onUpgrade stays abstract from SQLiteOpenHelper, so each concrete
     * helper must decide how to migrate.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means the tables are created without an IF NOT EXISTS guard, which suits
            // onCreate, called only for a database with no stored version.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper{
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every row in every table is lost; the capability catalogue comes back only when
            // CapabilityMappingHelper.init next finds it empty.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Tables are dropped with IF EXISTS, so a table the old version never had does not
            // stop the upgrade.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registers each DAO's configuration in daoConfigMap, which every session built below
     * receives.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CapabilityDao.class);
        registerDaoClass(DomainDao.class);
        registerDaoClass(NetworkDao.class);
        registerDaoClass(CanonDeviceDao.class);
        registerDaoClass(PrintRequestDao.class);
        registerDaoClass(ScanRequestDao.class);
        registerDaoClass(CapabilityMappingDao.class);
        registerDaoClass(DomainMappingDao.class);
        registerDaoClass(UserDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session identity scope: entities loaded through one session are cached and reused by
        // key, which is why CapabilityMappingHelper.deleteCapabilities clears the session after
        // its raw delete.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
