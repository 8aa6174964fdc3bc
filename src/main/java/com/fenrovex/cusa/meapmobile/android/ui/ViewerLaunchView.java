/*
 * Shows one image button inflated from view_launch_viewer. Tapping it asks AndroidUtils to open a
 * chooser that views the stored URI, started from the stored activity.
 */
package com.fenrovex.cusa.meapmobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.util.AndroidUtils;

public class ViewerLaunchView extends LinearLayout {
	
	private ImageButton launchButton;
	private Uri uri;
	private Activity activity;
	
	public ViewerLaunchView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) getContext()
	    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_launch_viewer, null);
		
		launchButton = (ImageButton)v.findViewById(R.id.viewer_launch_button);
		// The listener reads uri and activity when the button is tapped, not at construction, so
		// setUri and setActivity must be called before the first tap.
		launchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidUtils.startActivityForUri(uri, activity);				
			}
		});
		
		this.addView(v);
	}
	
	public void setUri(Uri uri) {
		this.uri = uri;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
