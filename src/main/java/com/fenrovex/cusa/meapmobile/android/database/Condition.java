/*
 * Holds ready-made greenDAO where-conditions over the print and scan request tables: fixed status
 * matches, non-null job id checks and age checks on the Updated column. The age checks compare
 * against a cutoff built at call time from a timeout kept in default shared preferences, so they
 * must be rebuilt for each query rather than stored.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;

public class Condition {

    /**
     * Each string must equal the stored status exactly; eq is plain equality, so a different
     * spelling matches nothing.
     */
    public static final WhereCondition PRINT_CANCELLED = PrintRequestDao.Properties.Status.eq("canceled");
    public static final WhereCondition PRINT_COMPLETED = PrintRequestDao.Properties.Status.eq("completed");
    public static final WhereCondition PRINT_ERROR     = PrintRequestDao.Properties.Status.eq("error");
    public static final WhereCondition PRINT_PORT      = PrintRequestDao.Properties.Status.eq("sent_to_port");
    public static final WhereCondition PRINT_FAILED_CREATE = PrintRequestDao.Properties.Status.eq("failed_to_create");
    public static final WhereCondition PRINT_WAITING   = PrintRequestDao.Properties.Status.eq("waiting");
    public static final WhereCondition PRINT_PRINTING  = PrintRequestDao.Properties.Status.eq("printing");
    public static final WhereCondition PRINT_HOLDING   = PrintRequestDao.Properties.Status.eq("holding");
    public static final WhereCondition PRINT_CREATED   = PrintRequestDao.Properties.Status.eq("created");
    public static final WhereCondition PRINT_RECOVERABLE = PrintRequestDao.Properties.Status.eq("error_recoverable");
    /**
     * Matches rows whose JobId column is not SQL NULL.
     */
    public static final WhereCondition PRINT_HAS_JOB_ID = PrintRequestDao.Properties.JobId.isNotNull();

    public static final WhereCondition SCAN_CANCELLED = ScanRequestDao.Properties.Status.eq("canceled");
    public static final WhereCondition SCAN_COMPLETED = ScanRequestDao.Properties.Status.eq("completed");
    public static final WhereCondition SCAN_SCANNING  = ScanRequestDao.Properties.Status.eq("scanning");
    public static final WhereCondition SCAN_RECOVERABLE = ScanRequestDao.Properties.Status.eq("error_recoverable");
    public static final WhereCondition SCAN_HAS_JOB_ID = ScanRequestDao.Properties.JobId.isNotNull();

    /**
     * Matches rows last updated before now minus JOB_TIMEOUT milliseconds, read as a long with
     * 300000 (five minutes) as the default. Worked: at now = 1,000,000 ms with the default, the
     * cutoff is 700,000, so a row updated at 600,000 matches. Any class other than
     * PrintRequest.class, null included, gets the scan-request condition.
     */
    public static WhereCondition jobIsTimedOut(Context context, Class<?> persistentClass) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (persistentClass == PrintRequest.class) {
            return PrintRequestDao.Properties.Updated.lt(new Date(System.currentTimeMillis() - prefs.getLong("JOB_TIMEOUT", 300000)));
        } else {
            return ScanRequestDao.Properties.Updated.lt(new Date(System.currentTimeMillis() - prefs.getLong("JOB_TIMEOUT", 300000)));
        }
    }

    /**
     * Mirror of jobIsTimedOut with a strict greater-than, so a row updated exactly at the cutoff
     * matches neither condition, and neither does a row whose Updated is NULL.
     */
    public static WhereCondition jobIsNotTimedOut(Context context, Class<?> persistentClass) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (persistentClass == PrintRequest.class) {
            return PrintRequestDao.Properties.Updated.gt(new Date(System.currentTimeMillis() - prefs.getLong("JOB_TIMEOUT", 300000)));
        } else {
            return ScanRequestDao.Properties.Updated.gt(new Date(System.currentTimeMillis() - prefs.getLong("JOB_TIMEOUT", 300000)));
        }
    }

    /**
     * Strict comparison against the given date, with no preference lookup; the class choice
     * follows the same PrintRequest-or-else-scan rule.
     */
    public static WhereCondition updatedAfter(Context context, Class<?> persistentClass, Date date) {
        return (persistentClass == PrintRequest.class)
                ? PrintRequestDao.Properties.Updated.gt(date)
                : ScanRequestDao.Properties.Updated.gt(date);
    }
}
