/*
 * Static helpers that build strings and log messages, plus one arithmetic helper and one that
 * attaches a spinner selection listener; none of them keeps state.
 */
package app.util;

import android.util.Log;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.fragments.JobOptionsFragment;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

	/**
	 * Shifts value by lowerBound, scales it, then adds offset: value 5, lowerBound 2, scaleFactor
	 * 3 and offset 1 give (5 - 2) * 3 + 1 = 10.
	 */
	public static float scaleOffset(float value, float lowerBound, float scaleFactor, float offset) {
		return (((value - lowerBound) * scaleFactor) + offset);
	} // scaleOffset()

	/**
	 * capacity only sizes the builder up front; a longer result still grows it.
	 */
	public static String concatWithCapacity(int capacity, String s1, String s2, String s3) {
		return (new StringBuilder(capacity).append(s1).append(s2).append(s3).toString());
	} // concatWithCapacity()

	/**
	 * Appends to the caller's builder, so sb keeps the fragment text afterwards; label is used as
	 * the log tag.
	 */
	public static void logFragment(StringBuilder sb, Fragment fragment, String label) {
		sb.append(fragment);
		Log.d(label, sb.toString());
	} // logFragment()

	public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
		// Also changes sb, adding a space and then the view, adapter, layout manager and context
		// as text.
		return (sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext()).toString());
	} // appendExceptionLabel()

	public static String concatInt(String s, int i) {
		return (s + i);
	} // concatInt()

	public static String concatFragment(String s1, Fragment fragment, String s2) {
		return (s1 + fragment + s2);
	} // concatFragment()

	public static String concatTwo(String s1, String s2) {
		return(s1 + s2);
	} // concatTwo()

	public static String concatThree(String s1, String s2, String s3) {
		return(s1 + s2 + s3);
	} // concatThree()

	public static String appendParserPosition(XmlPullParser xpp, StringBuilder sb, String append) {
		return(sb.append(xpp.getPositionDescription()).append(append).toString());
	} // appendParserPosition()

	public static StringBuilder startBuilder(String str) {
		return (new StringBuilder().append(str));
	} // startBuilder()

	public static void setSpinnerListener(
		JobOptionsFragment jobPSFragment,
		Spinner spinner, String prefName,
		CanonDevice canonDevice
	) {
		// SpinnerSelectionListener is an inner class, so each listener made here is bound to
		// jobPSFragment.
		spinner.setOnItemSelectedListener(
			jobPSFragment.new SpinnerSelectionListener(
				spinner,
				prefName,
				canonDevice
			) // new SpinnerSelectionListener()
		); // setOnItemSelectedListener()
	} // setSpinnerListener()
} // class StringUtils
