/*
 * Image helpers built on PDFjet and Android bitmaps. One path turns every file ending in ".jpg" in
 * a directory into a PDF, one Letter portrait page per image, scaled and placed at a fixed margin.
 * Another cuts a bitmap into fixed-size tiles saved as JPEG files, and a third re-encodes a
 * decodable image stream as JPEG bytes. The methods share no state besides the margin constants.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class ImageUtils {
		
	/**
	 * The position, in PDF units, at which each image is placed on its page.
	 */
	private final static int Y_MARGIN = 30;
	private final static int X_MARGIN = 30;
    
    public static File createPDFFromImageDirectory(String head, String fileName, double scale) throws Exception {
    	return createPDFFromImageDirectory(new File(head), fileName, scale);
    }
    
    /**
     * Writes the PDF to fileName, overwriting it, and returns a File for the same path. The suffix
     * filter is case-sensitive, so ".JPG" files are skipped, and page order follows listFiles,
     * which does not guarantee any order.
     */
    public static File createPDFFromImageDirectory(File head, String fileName, double scale) throws Exception {
        FileOutputStream out = null;

        if(!head.exists() || !head.isDirectory()) {
        	throw new IllegalArgumentException("Provided location does not exist or is not a directory!");
        }
        
        try {
		    out = new FileOutputStream(fileName);
		    
		    int pageNum = 1;
		    
		    PDF document = new PDF(out);
		    
		    // Process all JPEG files in the directory, and add each to the PDF on its own page.
		    for(File imageFile : head.listFiles((FileFilter) new SuffixFileFilter(".jpg"))) {
		    	Log.i("ImageUtils", "Processing PDF page " + pageNum++);
		    	
	            BufferedInputStream in = new BufferedInputStream(new FileInputStream(imageFile));
	            Image pdfImage = new Image(document, in, ImageType.JPG);
	            in.close();
	            
	            // Scale the image size.
	            // Both sides are multiplied, e.g. scale 0.5 turns a 1000x800 image into 500x400.
	            pdfImage.scaleBy(scale);
	            
	            // scaleBy is the only resizing, so an image that is still larger than the page
	            // after scaling is not fitted to it.
	            Page page = new Page(document, Letter.PORTRAIT);
	            pdfImage.setPosition(X_MARGIN, Y_MARGIN);
	            pdfImage.drawOn(page);
		    }	
		    
		    document.flush();
		} finally {
		    // Closing in finally releases the output file even when reading an image fails.
		    if(out != null) {
		    	out.close();
		    }
		}

        return new File(fileName);
    }
    
    /**
     * Tiles are splitX wide and splitY high, and both must be positive. A 1000x700 bitmap with
     * 300x300 tiles gives counts 3 and 2, so rows 0 to 2 and columns 0 to 3 are visited; the last
     * column is 100 wide and the last row 100 high. Files are named image-row-column.jpg in
     * outputPath, which is created if missing.
     */
    public static File splitImages(int splitX, int splitY, Bitmap bitmap, String outputPath) throws Exception {
    	
    	int imageWidth = bitmap.getWidth();
    	int imageHeight = bitmap.getHeight();
    	
    	int fileCountWidth = imageWidth/splitX;
    	int fileCountHeight = imageHeight/splitY;
    	
    	File output = new File(outputPath);
    	
    	if(!output.exists()) {
    		if(!output.mkdirs()) {
    			throw new Exception("Cannot create destination directory " + outputPath);
    		}
    	}
    	
    	for(int i = 0; i <= fileCountHeight; i++) {
    		for(int j = 0; j <= fileCountWidth; j++) {
    			int startX = j*splitX;
    			int startY = i*splitY;
    			int endX = splitX;
    			int endY = splitY;
    			
    			// When a side divides evenly, for example width 900 with 300-wide tiles, the extra
    			// column starts at 900 and gets width 0, which the check below skips.
    			if(startX + splitX > bitmap.getWidth()) {
    				endX = bitmap.getWidth() - startX;
    			}
    			if(startY + splitY > bitmap.getHeight()) {
    				endY = bitmap.getHeight() - startY;
    			}
    			
    			Log.i("ImageUtils", "Next tile starts from " + startX + "," + startY + ", and goes " + endX + "," + endY);
    			
    			// Skip empty tiles at the edges
    			if(endX < 1 || endY < 1) {
    				continue;
    			}
    			
    			Bitmap crop = Bitmap.createBitmap(bitmap, startX, startY, endX, endY);
    			FileOutputStream tileOut = new FileOutputStream(output.getPath() + "/image-" + i + "-" + j + ".jpg");
    			crop.compress(Bitmap.CompressFormat.JPEG, 100, tileOut);
    			tileOut.close();
    			crop.recycle();
    		}
    	}
    	
    	// Counts every file in the directory, including any that were there before the call.
    	Log.i("ImageUtils", "Split bitmap into " + output.listFiles().length + " files.");
    	
    	return output;    	
    }
    
    /**
     * Decodes the whole stream, which must hold an image BitmapFactory can read, and re-encodes it
     * as JPEG at quality 100. The stream is not closed here, and the bitmap is recycled before the
     * bytes are returned.
     */
    public static ByteArrayOutputStream convertToJpeg(InputStream in) {
    	Bitmap bm = BitmapFactory.decodeStream(in);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	bm.recycle();
    	return baos;
    }
}
