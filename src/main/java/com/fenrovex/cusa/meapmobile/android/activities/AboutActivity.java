package com.fenrovex.cusa.meapmobile.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.eula.ToolbarActivity;

import com.fenrovex.cusa.meapmobile.android.BuildConfig;
import com.fenrovex.cusa.meapmobile.android.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class AboutActivity extends ToolbarActivity {

	public FirebaseAnalytics analytics;

	// 액티비티 생성
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics = FirebaseAnalytics.getInstance(this);

		// 버전 정보 설정
		TextView version = (TextView)findViewById(R.id.version_number);
		version.setText(BuildConfig.VERSION_NAME);

		// 저작권 정보
		TextView copyright = (TextView) findViewById(R.id.copyright);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String placeHolder = "YYYY";
		String copyrights = String.valueOf(year);
		copyright.setText(copyright.getText().toString().replace(placeHolder, copyrights));
	}

	// 레이아웃 id
	@Override
	public int getLayoutId() {
		return R.layout.activity_about;
	}

	// 버튼 이벤트
	public void onButtonPress(View v) {
		// Picks the action from the clicked view's id; help and privacy load their URI string
		// resources into one ACTION_VIEW intent, and any id outside the three cases does nothing.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The license text is two HTML string resources rendered and joined, and it is built on
		// every press whichever button was hit.
		final CharSequence EULA = TextUtils.concat(Html.fromHtml(getString(R.string.EULA1)),
				Html.fromHtml(getString(R.string.EULA2))
				);
		switch (v.getId())
		{
		case R.id.help_menu:
			intent.setData(Uri.parse(getString(R.string.help_link)));
			startActivity(intent);
			break;
		case R.id.privacy_statement:
			intent.setData(Uri.parse(getString(R.string.privacy_link)));
			startActivity(intent);
			break;
		case R.id.license_agreement:
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(EULA).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){            
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();   
			dialog.show();
			break;
		}
	}

	// 옵션 메뉴
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource.
		return true;
	}

	// 옵션 메뉴 선택시
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		switch (item.getItemId())
		{
		case R.id.help_menu:
			intent.setData(Uri.parse(getString(R.string.help_link)));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// 액티비티 재개
	@Override
	public void onResume() {
		super.onResume();

		analytics.setCurrentScreen(this, "About Screen", null);
	}

}
