/*
 * Turns internal values into text for display or lookup, each through static methods with no
 * shared state. Status labels come from paired string-array resources, URLs are cut at their last
 * slash or dot, and byte counts are reduced by repeated division by 1024 until a nonzero unit is
 * found.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.content.Context;

import com.fenrovex.cusa.meapmobile.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains methods to help convert values from internal Java to display values for the
 * user.
 *
 */
public class StringUtils {
    public static Map<String, String> createPrintStatusLabelMap(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String[] codes = context.getResources().getStringArray(R.array.print_status_codes);
        String[] labels = context.getResources().getStringArray(R.array.print_status_labels);
        // Codes and labels are paired by index, so the labels array must be at least as long as
        // the codes array; a repeated code keeps its last label.
        for(int i = 0; i < codes.length; i++) {
            map.put(codes[i], labels[i]);
        }
        return map;
    }
    
    public static Map<String, String> createScanStatusLabelMap(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String[] codes = context.getResources().getStringArray(R.array.scan_status_codes);
        String[] labels = context.getResources().getStringArray(R.array.scan_status_labels);
        for(int i = 0; i < codes.length; i++) {
            map.put(codes[i], labels[i]);
        }
        return map;
    }
    
    public static String convertURLToID(String url) {
        if (url != null) {
            // Returns the text after the last slash, so "x/jobs/42" gives "42" and a trailing
            // slash gives ""; a null or slash-free URL gives null.
            int endIndex = url.lastIndexOf('/');
            if(endIndex != -1) {
                return url.substring(endIndex + 1);
            }
        }
        return null;
    }
    
    /**
    * Formats a byte count using the largest of GB, MB or KB that is at least 1, or bytes otherwise.
    */
    public static String createSizeString(long size) {
        String label = "";
        
        long converted = getFileSizeGB(size);
        
        if(converted == 0) {
            label = "MB";
            converted = getFileSizeMB(size);
        }
        else {
            label = "GB";
        }
        // Division truncates: 3,000,000 gives 0 GB, then 2929 / 1024 = 2, so the result is "2 MB".
        if(converted == 0) {
            label = "KB";
            converted = getFileSizeKB(size);
        }
        // When even the KB count is 0, as for 500, the size is left unchanged and the result is
        // "500 B".
        if(converted == 0) {
            label = "B";
        }
        else {
            size = converted;
        }
        
        return new Long(size).toString() + " " + label;
    }
    private static long getFileSizeKB(long size) {
        long KiloByte = 1024;
        return (size/KiloByte);
    }
 
    private static long getFileSizeMB(long size) {
        return (getFileSizeKB(size)/1024);
    }
 
    private static long getFileSizeGB(long size) {
        return (getFileSizeMB(size)/1024);
    }
    
    /**
     * Utility method for getting the file's extension from the URL
     * @param url
     * @return return's the file's extension, or null if none is found
     */
    public static String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        // Query text is already gone, so "file.PDF?x=1" yields ".PDF" and then "pdf".
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            // Cuts the extension at an encoded character, so "a.Doc%20v2" gives "doc".
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase().substring(1);
        }
    }
}
