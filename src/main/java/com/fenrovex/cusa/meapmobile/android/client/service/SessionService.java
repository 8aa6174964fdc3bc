/*
 * Opens the shared database when the service is created, builds a DAO session and obtains the
 * user, domain and domain-mapping DAOs. The helper is closed on destroy. Clients that bind receive
 * SessionBinder, whose getService returns this instance so they can use its public database and
 * DAO fields directly.
 */
package com.fenrovex.cusa.meapmobile.android.client.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound service that opens the session-related DAOs.
 */
public class SessionService extends Service {

    /**
     * It is static, so one map is shared by every instance of the service and outlives any single
     * instance; it starts out empty.
     */
    private static final Map<String, SessionCredentials> sessionCredentials = new HashMap<String, SessionCredentials>();

    /**
     * One binder per instance, and every client that binds gets the same one.
     */
    public final IBinder binder = new SessionBinder();

    public DaoMaster.DevOpenHelper dbHelper;
    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public SQLiteDatabase database;

    @Override
    public IBinder onBind(Intent arg) {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.dbHelper = new DaoMaster.DevOpenHelper(this, "meap-mobile-db", null);
        // The database is opened once per service lifetime, in onCreate, rather than on each bind.
        this.database = this.dbHelper.getWritableDatabase();
        this.daoMaster = new DaoMaster(this.database);
        this.daoSession = this.daoMaster.newSession();

        // Get the objects we need:
        this.daoSession.getUserDao();
        // The returned DAOs are discarded here; the calls only make the session create them.
        this.daoSession.getDomainDao();
        this.daoSession.getDomainMappingDao();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.dbHelper !=null) {
            this.dbHelper.close();
        }
    }

    /**
     * Clients hold the binding, which keeps the service running while they are bound.
     */
    public class SessionBinder extends Binder {
        /**
         * It returns the outer service object itself, so callers in the same process use its
         * fields directly.
         */
        public SessionService getService() {
            return SessionService.this;
        }
    }

}
