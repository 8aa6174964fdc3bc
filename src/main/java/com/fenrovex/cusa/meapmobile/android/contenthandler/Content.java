package com.fenrovex.cusa.meapmobile.android.contenthandler;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * One opened piece of content as a ContentHandler returns it: its stream and size, its type and
 * name, and the file or temp copy it is read from.
 */
@Getter
@Setter
public class Content {
  private String mimeType;
  private String displayName;
  private File file;
  private File tempFile;
  private InputStream inputStream;
  private long size;
  private Uri contentUri;
}
