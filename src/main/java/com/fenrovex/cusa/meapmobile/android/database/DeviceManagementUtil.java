/*
 * Deletes finished print jobs from the PRINT_REQUEST table by matching their STATUS against a
 * fixed list of end states, either for all devices or for one device id. Both methods run raw SQL
 * through the database of the session's PrintRequestDao and then clear the session's identity
 * scopes, so cached PrintRequest objects are not served after their rows are gone.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.AbstractDao;

public class DeviceManagementUtil {

    public static void deleteAllJobHistory(DaoSession daoSession)
    {
        AbstractDao printRequestDao = daoSession.getPrintRequestDao();

        String[] vals = new String[] {
                "canceled",
                "error",
                "sent_to_port",
                "failed_to_create",
                "completed"
        };
        // The delete goes straight to SQLite, so the DAO's identity scope does not see it, and the
        // clear on the next line is what keeps later loads consistent.
        printRequestDao.getDatabase().delete("PRINT_REQUEST", "STATUS=? OR STATUS=? OR STATUS=? OR STATUS=? OR STATUS=? OR STATUS=?", vals);
        daoSession.clear();
    }

    public static void deleteJobHistory(long deviceId, DaoSession daoSession)
    {
        AbstractDao printRequestDao = daoSession.getPrintRequestDao();
        // Selection arguments are strings and are bound in order, so the device id is converted
        // first and must stay first, matching the DEVICE_ID placeholder that comes before the
        // status placeholders.
        String[] vals = new String[] {
                new Long(deviceId).toString(),
                "canceled",
                "error",
                "sent_to_port",
                "failed_to_create",
                "completed"
        };
        printRequestDao.getDatabase().delete("PRINT_REQUEST",
                "DEVICE_ID=? AND (STATUS=? OR STATUS=? OR STATUS=? OR STATUS=? OR STATUS=? OR STATUS=?)", vals);
        daoSession.clear();
    }
}
