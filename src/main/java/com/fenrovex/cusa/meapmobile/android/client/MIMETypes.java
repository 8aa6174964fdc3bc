/*
 * Maps between MIME type strings and file extensions for the MEAPmobile client. Vendor +json types
 * name the service resources, and standard types name documents and images. getExtension turns a
 * MIME type into a dotted extension, and resolveMIMEType turns a bare extension back into a MIME
 * type. The two mappings are not inverses: resolveMIMEType folds several extensions into one type
 * and falls back to PDF, while getExtension rejects any type it does not list.
 */
package com.fenrovex.cusa.meapmobile.android.client;

/**
 * Centralized location for sharing the JSON mime types used with RESTful application servers
 * hosting meap mobile solutions.  Using the constants in this file makes reading the source
 * code that interacts with MEAPmobile web services less fragile.
 */

public class MIMETypes {
	
	/**
	 * Vendor JSON types, each naming one kind of resource sent to or received from the server.
	 */
	public static final String MIME_SESSION = "meapmobile/session+json";
	public static final String MIME_DEVICE_CAPABILITIES = "meapmobile/devicecapabilities+json";
	public static final String MIME_PUSH_NOTIFICATIONS = "meapmobile/pushnotifications+json";
	public static final String MIME_PUSH_NOTIFICATION_INFORMATION = "meapmobile/pushnotificationinformation+json";
	public static final String MIME_SCAN_JOB_LIST = "meapmobile/scanjobs+json";
	public static final String MIME_PRINT_JOB_LIST = "meapmobile/printjobs+json";
	public static final String MIME_PRINT_JOB = "meapmobile/printjob+json";
	public static final String MIME_SCAN_JOB = "meapmobile/scanjob+json";
	
	public static final String MIME_PDF = "application/pdf";
	public static final String MIME_TIFF = "image/tiff";
	public static final String MIME_JPG = "image/jpg";
	public static final String MIME_PLAIN_TEXT = "text/plain";
	public static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	public static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
	public static final String MIME_XPS = "application/vnd.ms-xpsdocument";
    /**
     * Both MIME_JPG and MIME_JPEG give ".jpg" from getExtension.
     */
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_TAR = "application/tar";
	/**
	 * Alias of MIME_JPG, so page previews get ".jpg" from getExtension.
	 */
	public static final String MIME_PAGE_PREVIEW = MIME_JPG;

    /**
     * Matching ignores case, so "APPLICATION/PDF" gives ".pdf". A null argument matches nothing
     * and, like any unlisted type such as "image/png", reaches the IllegalArgumentException.
     */
    public static String getExtension (String mimetype) {
        if (MIME_PDF.equalsIgnoreCase(mimetype)) {
            return ".pdf";
        } else if (MIME_PLAIN_TEXT.equalsIgnoreCase(mimetype)) {
            return ".txt";
        } else if (MIME_TIFF.equalsIgnoreCase(mimetype)){
            return ".tiff";
        } else if (MIME_JPG.equalsIgnoreCase(mimetype) || MIME_JPEG.equalsIgnoreCase(mimetype)) {
            return ".jpg";
        } else if (MIME_DOCX.equalsIgnoreCase(mimetype)) {
            return ".docx";
        } else if (MIME_PPTX.equalsIgnoreCase(mimetype)) {
            return ".pptx";
        } else if (MIME_XPS.equalsIgnoreCase(mimetype)) {
            return ".xps";
        } else if (MIME_TAR.equalsIgnoreCase(mimetype)) {
            return ".tar";
        } else {
            throw new IllegalArgumentException("Don't know this MIME type");
        }
    }
    /**
     * Expects an extension without the dot: "pdf" matches, but ".pdf" falls through to the PDF
     * default only by chance, and ".txt" also gives PDF.
     */
    public static String resolveMIMEType (String extension) {
      // Null gives an empty string rather than the PDF default used for unknown extensions.
      if(extension == null){
        return "";
      }
      switch(extension.toUpperCase()){
        case "PDF":     return MIME_PDF;
        case "TXT":     return MIME_PLAIN_TEXT;
        case "TIFF":    return MIME_TIFF;
        case "JPG":
        // PNG maps to image/jpg, so "png" turned into a type and back through getExtension becomes
        // ".jpg".
        case "PNG":     return MIME_JPG;
        case "DOC":     
        // DOC and PPT share the DOCX and PPTX types.
        case "DOCX":    return MIME_DOCX;
        case "JPEG":    return MIME_JPEG;
        case "PPT":
        case "PPTX":    return MIME_PPTX;
        case "XPS":     return MIME_XPS;
        case "TAR":     return MIME_TAR;
        // Any unlisted extension, including the empty string, yields the PDF type.
        default:        return MIME_PDF;
      }
    }
}
