/*
 * Keeps a per-device record of print and scan capabilities in two tables: a fixed catalogue of
 * capability rows, each a name within a category and a function, and mapping rows that link a
 * device id to catalogue ids. update seeds the catalogue through init when it is empty, wipes the
 * device's mappings, then resolves each reported value with getCapabilityId and inserts a mapping
 * for each match; unknown values are logged and dropped. Reads go the other way: getCapabilities
 * joins the mapping rows back to the catalogue for one category and function, and
 * getAllCapabilities gathers eleven such lists into one map. Every method works through the
 * DaoSession it is handed and keeps no state of its own.
 */
package com.fenrovex.cusa.meapmobile.android.database;

import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.DeviceCapabilities;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.PrinterCapabilities;
import com.fenrovex.cusa.meapmobile.android.client.devicecapabilities.ScannerCapabilities;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper that provides some utility functions to class CapabilityMapping and class
 * Capability
 */
public class CapabilityMappingHelper {
    /**
     * Values of the catalogue's Function column; the same category and name exist once per
     * function, so every lookup needs both.
     */
    public static final String FUNCTION_PRINT = "print";
    public static final String FUNCTION_SCAN = "scan";
    
    /**
     * Category column values shared by print and scan rows; in getAllCapabilities they are also
     * the result keys for the print lists.
     */
    public static final String PLEXES = "plexes";
    public static final String COLOR_MODES = "colorModes";
    public static final String SUPPORTED_MIME_TYPES = "supportedMimeTypes";
    public static final String HOLE_PUNCH_MODES = "holePunchModes";
    public static final String STAPLE_MODES = "stapleModes";
    public static final String PAGE_ORDERINGS = "pageOrderings";

    /**
     * Scan-only categories; they are stored under these names and returned under the same names as
     * keys.
     */
    public static final String RESOLUTIONS = "resolutions";
    public static final String PAGE_SIZES = "pageSizes";

    /**
     * Used in this class only as keys of getAllCapabilities' result, so scan lists do not
     * overwrite print lists of the same stored category; no catalogue row carries these names.
     */
    public static final String SCAN_PLEXES = "scanPlexes";
    public static final String SCAN_COLOR_MODES = "scanColorModes";
    public static final String SCAN_FORMATS = "scanFormats";

    /**
     * Replaces the stored capability list of one device. A null printer set (a scan-only device)
     * stores no print values; the scanner set and every list are iterated directly, so none of
     * them may be null. Scan values are stored under the same category names as print values
     * (PLEXES, not SCAN_PLEXES), told apart only by function.
     */
    public static void update(DeviceCapabilities deviceCapabilities, DaoSession daoSession, long deviceId) {
        // Seeding must come before any lookup, or every getCapabilityId call would find nothing
        // and return 0, and nothing would be stored.
        init(daoSession);
        // Old mappings go first so the device ends up with exactly the reported set; a value the
        // device no longer reports disappears instead of lingering.
        deleteCapabilities(daoSession, deviceId);
        PrinterCapabilities printerCapabilities = deviceCapabilities.getPrinterCapabilities() != null
                ? deviceCapabilities.getPrinterCapabilities() : new PrinterCapabilities();
        ScannerCapabilities scannerCapabilities = deviceCapabilities.getScannerCapabilities();

        setCapabilities(daoSession, deviceId, PLEXES, FUNCTION_PRINT,
                printerCapabilities.getPlexes());
        setCapabilities(daoSession, deviceId, SUPPORTED_MIME_TYPES, FUNCTION_PRINT,
                printerCapabilities.getSupportedMimeTypes());
        setCapabilities(daoSession, deviceId, COLOR_MODES, FUNCTION_PRINT,
                printerCapabilities.getColorModes());
        setCapabilities(daoSession, deviceId, HOLE_PUNCH_MODES, FUNCTION_PRINT,
                printerCapabilities.getHolePunchModes());
        setCapabilities(daoSession, deviceId, STAPLE_MODES, FUNCTION_PRINT,
                printerCapabilities.getStapleModes());
        setCapabilities(daoSession, deviceId, PAGE_ORDERINGS, FUNCTION_PRINT,
                printerCapabilities.getPageOrderings());
        // Scan values reuse PLEXES, SUPPORTED_MIME_TYPES and COLOR_MODES with FUNCTION_SCAN, so
        // for example "image/tiff" from the scanner resolves to the scan row, not the print row,
        // and a value seeded only among print rows is dropped.
        setCapabilities(daoSession, deviceId, PLEXES, FUNCTION_SCAN,
                scannerCapabilities.getPlexes());
        setCapabilities(daoSession, deviceId, SUPPORTED_MIME_TYPES, FUNCTION_SCAN,
                scannerCapabilities.getSupportedMimeTypes());
        setCapabilities(daoSession, deviceId, RESOLUTIONS, FUNCTION_SCAN,
                scannerCapabilities.getResolutions());
        setCapabilities(daoSession, deviceId, PAGE_SIZES, FUNCTION_SCAN,
                scannerCapabilities.getPageSizes());
        setCapabilities(daoSession, deviceId, COLOR_MODES, FUNCTION_SCAN,
                scannerCapabilities.getColorModes());
    }

    /**
     * Inserts one mapping row per value that matches a catalogue row for the given category and
     * function, running one catalogue query per value. Nothing filters repeats, so a value listed
     * twice is looked up and inserted twice. A null list throws at the loop; an empty list inserts
     * nothing.
     */
    public static void setCapabilities(DaoSession daoSession, long deviceId, String category,
                                        String function, List<String> capabilities) {
        // mapping means the relation between device with capability
        AbstractDao mpdao = daoSession.getCapabilityMappingDao();
        for (String capability : capabilities) {
            // 1. Create a mapping for the device
            CapabilityMapping mp = new CapabilityMapping();
            mp.setDeviceId(deviceId);

            // 2. Look up the capability id, skip unknown capabilities
            long capabilityId = getCapabilityId(daoSession, capability, category, function);
            // getCapabilityId returns 0 for an unknown value, while init numbers its rows from 1,
            // so anything below 1 means no match; the lookup has already logged it, and the value
            // is skipped.
            if (capabilityId < 1) {
                continue;
            }
            mp.setCapabilityId(capabilityId);

            // 3. Insert new mapping
            mpdao.insert(mp);
        }
    }

    /**
     * Get capability id by capability name, category and function. The combination of the three
     * parameters uniquely identifies a capability record.
     */
    public static long getCapabilityId(DaoSession daoSession, String cap, String category,
                                       String function) {
        // All three columns must match at once; with the catalogue from init, ("duplex", PLEXES,
        // FUNCTION_SCAN) finds the row created with counter 23, while the same name and category
        // with FUNCTION_PRINT finds the row created with 1.
        QueryBuilder<Capability> qb = daoSession.getCapabilityDao().queryBuilder();
        qb.where(qb.and(CapabilityDao.Properties.Category.eq(category),
                CapabilityDao.Properties.Function.eq(function), CapabilityDao.Properties.Name.eq(cap)));
        // list() runs the query, and it runs again on the return line below, so the catalogue is
        // read twice for each hit. Zero is the not-found value that setCapabilities tests for.
        if (qb.list().size() < 1) {
            Log.e("CapabilityMappingHelper", "Can't recognize capability of name: " + cap + ", category: "
                    + category + ", function: " + function);
            return 0;
        }
        // If several rows matched, the first one returned wins.
        return qb.list().get(0).getId();
    }

    /**
     * Removes every mapping row of one device. The delete runs straight in SQL without detaching
     * cached entities, so clear() then empties the session's identity scope; otherwise mapping
     * objects already loaded through this session could still be handed out as though their rows
     * existed. The clear affects every DAO of the session, not only the mapping one.
     */
    public static void deleteCapabilities(DaoSession daoSession, long deviceId) {
        QueryBuilder<CapabilityMapping> qb = daoSession.getCapabilityMappingDao().queryBuilder();
        qb.where(CapabilityMappingDao.Properties.DeviceId.eq(deviceId));
        DeleteQuery<CapabilityMapping> dq = qb.buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
        daoSession.clear();
    }

    /**
     * Get all caps for a device
     */
    public static Map<String, List<Capability>> getAllCapabilities(DaoSession daoSession, long deviceId) {
        // Each getCapabilities call below runs init again, so building this map reads the whole
        // catalogue eleven times before the eleven join queries.
        Map<String, List<Capability>> result = new HashMap<String, List<Capability>>();

        result.put(COLOR_MODES, getCapabilities(daoSession, deviceId, COLOR_MODES, FUNCTION_PRINT));
        result.put(PLEXES, getCapabilities(daoSession, deviceId, PLEXES, FUNCTION_PRINT));
        result.put(SUPPORTED_MIME_TYPES,
                getCapabilities(daoSession, deviceId, SUPPORTED_MIME_TYPES, FUNCTION_PRINT));
        result.put(HOLE_PUNCH_MODES,
                getCapabilities(daoSession, deviceId, HOLE_PUNCH_MODES, FUNCTION_PRINT));
        result.put(PAGE_ORDERINGS,
                getCapabilities(daoSession, deviceId, PAGE_ORDERINGS, FUNCTION_PRINT));
        result.put(STAPLE_MODES,
                getCapabilities(daoSession, deviceId, STAPLE_MODES, FUNCTION_PRINT));

        // Scan lists stored under shared category names are renamed here so they do not overwrite
        // the print keys: scan SUPPORTED_MIME_TYPES becomes SCAN_FORMATS, COLOR_MODES becomes
        // SCAN_COLOR_MODES and PLEXES becomes SCAN_PLEXES.
        result.put(SCAN_FORMATS,
                getCapabilities(daoSession, deviceId, SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        result.put(SCAN_COLOR_MODES,
                getCapabilities(daoSession, deviceId, COLOR_MODES, FUNCTION_SCAN));
        result.put(RESOLUTIONS,
                getCapabilities(daoSession, deviceId, RESOLUTIONS, FUNCTION_SCAN));
        result.put(PAGE_SIZES,
                getCapabilities(daoSession, deviceId, PAGE_SIZES, FUNCTION_SCAN));
        result.put(SCAN_PLEXES,
                getCapabilities(daoSession, deviceId, PLEXES, FUNCTION_SCAN));

        return result;
    }

    /**
     * Returns the catalogue rows the device is mapped to for one category and function, or an
     * empty list when there are none; a capability mapped twice appears twice, since the join
     * yields one row per mapping.
     */
    public static List<Capability> getCapabilities(DaoSession daoSession, long deviceId,
                                                   String category, String function) {
        init(daoSession);
        // greenDAO's queryRaw places this text after a SELECT over the capability table aliased T,
        // so T is the catalogue and C the mapping table. The device id is a long and is
        // concatenated directly; function and category are bound to the two placeholders in that
        // order, so the arguments below must keep the placeholder order.
        String where = "INNER JOIN CAPABILITY_MAPPING C ON T._id=C.CAPABILITY_ID WHERE C.DEVICE_ID="
                + deviceId + " AND T.FUNCTION =? AND T.CATEGORY=?";
        return daoSession.getCapabilityDao().queryRaw(where, function, category);
    }

    /**
     * Builds a fixed print-only map with the same six keys as the print half of
     * getAllCapabilities, ignoring both parameters and never touching the database. Its ids run
     * from 1 to 20 in its own order and do not line up with init: here "simplex" gets 1, while
     * init gives it 4. It lists only "no hole punch" and "collate", where init also has "hole
     * punch" and "group".
     */
    public static Map<String, List<Capability>> mock_getAllPrintCapabilities(DaoSession daoSession, long deviceId) {
        Map<String, List<Capability>> result = new HashMap<String, List<Capability>>();
        List<Capability> colorModes = new ArrayList<Capability>();
        List<Capability> plexes = new ArrayList<Capability>();
        List<Capability> mimeTypes = new ArrayList<Capability>();
        List<Capability> holePunchModes = new ArrayList<Capability>();
        List<Capability> pageOrderings = new ArrayList<Capability>();
        List<Capability> staplesModes = new ArrayList<Capability>();
        result.put(COLOR_MODES, colorModes);
        result.put(PLEXES, plexes);
        result.put(SUPPORTED_MIME_TYPES, mimeTypes);
        result.put(HOLE_PUNCH_MODES, holePunchModes);
        result.put(PAGE_ORDERINGS, pageOrderings);
        result.put(STAPLE_MODES, staplesModes);

        // The counter gives each entry the next id in the order written: the four plexes take 1 to
        // 4, the colour modes 5 to 7 and the mime types 8 to 11.
        long startpos = 1;
        plexes.add(new Capability(startpos++, "simplex", PLEXES, "print"));
        plexes.add(new Capability(startpos++, "duplex", PLEXES, "print"));
        plexes.add(new Capability(startpos++, "duplex left edge", PLEXES, "print"));
        plexes.add(new Capability(startpos++, "duplex top edge", PLEXES, "print"));
        colorModes.add(new Capability(startpos++, "auto", COLOR_MODES, "print"));
        colorModes.add(new Capability(startpos++, "blackandwhite", COLOR_MODES, "print"));
        colorModes.add(new Capability(startpos++, "color", COLOR_MODES, "print"));
        mimeTypes.add(new Capability(startpos++, "image/jpg", SUPPORTED_MIME_TYPES, "print"));
        mimeTypes.add(new Capability(startpos++, "application/pdf", SUPPORTED_MIME_TYPES, "print"));
        mimeTypes.add(new Capability(startpos++, "text/plain", SUPPORTED_MIME_TYPES, "print"));

        mimeTypes.add(new Capability(startpos++, "image/tiff", SUPPORTED_MIME_TYPES, "print"));
        holePunchModes.add(new Capability(startpos++, "no hole punch", HOLE_PUNCH_MODES, "print"));
        pageOrderings.add(new Capability(startpos++, "collate", PAGE_ORDERINGS, "print"));
        staplesModes.add(new Capability(startpos++, "no staples", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "left(double)", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "lower left(single)", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "lower right(single)", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "right(double)", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "upper left(single)", STAPLE_MODES, "print"));
        staplesModes.add(new Capability(startpos++, "upper right(single)", STAPLE_MODES, "print"));

        return result;
    }

    /**
     * Seeds the catalogue with 22 print rows and 24 scan rows, numbered by a counter from 1 in
     * insertion order, so reordering these inserts changes which counter value each entry gets.
     */
    public static void init(DaoSession mDaoSession) {
        long startpos = 1;
        AbstractDao capabilityDao = mDaoSession.getCapabilityDao();
        // Any existing row counts as seeded, so a partly filled table is not topped up, and
        // entries added to this list reach only databases whose catalogue is still empty. The
        // check loads every row just to count them.
        if (capabilityDao.queryBuilder().list().size() != 0) {
            return;
        }

        // Print
        capabilityDao.insert(new Capability(startpos++, "duplex", PLEXES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "duplex left edge", PLEXES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "duplex top edge", PLEXES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "simplex", PLEXES, FUNCTION_PRINT));

        capabilityDao.insert(new Capability(startpos++, "auto", COLOR_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "blackandwhite", COLOR_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "color", COLOR_MODES, FUNCTION_PRINT));

        capabilityDao.insert(new Capability(startpos++, "image/jpg", SUPPORTED_MIME_TYPES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "application/pdf", SUPPORTED_MIME_TYPES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "text/plain", SUPPORTED_MIME_TYPES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "image/tiff", SUPPORTED_MIME_TYPES, FUNCTION_PRINT));

        capabilityDao.insert(new Capability(startpos++, "hole punch", HOLE_PUNCH_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "no hole punch", HOLE_PUNCH_MODES, FUNCTION_PRINT));

        capabilityDao.insert(new Capability(startpos++, "collate", PAGE_ORDERINGS, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "group", PAGE_ORDERINGS, FUNCTION_PRINT));


        capabilityDao.insert(new Capability(startpos++, "left(double)", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "lower left(single)", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "lower right(single)", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "no staples", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "right(double)", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "upper left(single)", STAPLE_MODES, FUNCTION_PRINT));
        capabilityDao.insert(new Capability(startpos++, "upper right(single)", STAPLE_MODES, FUNCTION_PRINT));
        // Scan
        capabilityDao.insert(new Capability(startpos++, "duplex", PLEXES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "duplex left edge", PLEXES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "duplex top edge", PLEXES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "simplex", PLEXES, FUNCTION_SCAN));

        capabilityDao.insert(new Capability(startpos++, "auto", COLOR_MODES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "blackandwhite", COLOR_MODES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "color", COLOR_MODES, FUNCTION_SCAN));

        capabilityDao.insert(new Capability(startpos++, "image/jpg", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "application/pdf", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "text/plain", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "image/tiff", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "application/vnd.openxmlformats-officedocument.presentationml.presentation", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "application/vnd.ms-xpsdocument", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "application/tar", SUPPORTED_MIME_TYPES, FUNCTION_SCAN));

        // Page sizes and resolutions exist only for FUNCTION_SCAN, matching update, which reads
        // them only from the scanner set.
        capabilityDao.insert(new Capability(startpos++, "auto", PAGE_SIZES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "ledger", PAGE_SIZES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "legal", PAGE_SIZES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "letter", PAGE_SIZES, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "letter-r", PAGE_SIZES, FUNCTION_SCAN));

        capabilityDao.insert(new Capability(startpos++, "200 dpi", RESOLUTIONS, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "300 dpi", RESOLUTIONS, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "400 dpi", RESOLUTIONS, FUNCTION_SCAN));
        capabilityDao.insert(new Capability(startpos++, "600 dpi", RESOLUTIONS, FUNCTION_SCAN));
    }
}
