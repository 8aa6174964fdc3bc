/*
 * Expandable list adapter that sorts items into four date buckets and shows only the buckets that
 * hold items. addItem places each item by comparing the date from getDate with today; the group
 * methods turn a visible group position into a bucket by counting non-empty buckets in order, so
 * positions shift whenever a bucket fills or empties.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.cusa.meapmobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class TimeSortedListAdapter<T> extends BaseExpandableListAdapter {
	/**
	 * Four buckets in fixed order: same day, within seven days, within thirty days, everything
	 * else; the constructor creates all four.
	 */
	public List<List<T>> groups;
	/**
	 * Read at the bucket index, so entries must follow the bucket order; filled from the
	 * job_time_periods array.
	 */
	public String[] groupNames;
	public Context context;

	public abstract Date getDate(T instance);


	public TimeSortedListAdapter(Context context) {
		groups = new ArrayList<>();

		groups.add(new ArrayList<T>());
		groups.add(new ArrayList<T>());
		groups.add(new ArrayList<T>());
		groups.add(new ArrayList<T>());

		groupNames = context.getResources().getStringArray(R.array.job_time_periods);

		this.context = context;
	} // TimeSortedListAdapter()

	/**
	 * Counts only non-empty buckets: with buckets 0 and 2 filled, position 1 yields groupNames[2].
	 * Out of range it returns the Integer 0.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		int c = 0;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).size() > 0) {
				if (c == groupPosition) return (groupNames[i]);
				c++;
			}
		}
		return 0;
	} // getGroup()

	@Override
	public int getGroupCount() {
		int c = 0;
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).size() > 0) c++;
		}
		return c;
	} // getGroupCount()

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	} // getGroupId()

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view  == null) {
			final LayoutInflater inflater =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.time_sorted_list_group_item, null);
		} // if view null

		final TextView mTimeCell = (TextView)view.findViewById(R.id.timeTextView);
		if (mTimeCell != null) mTimeCell.setText(getGroup(groupPosition).toString());

		final ImageView mGroupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
		if (mGroupIndicator != null)
			mGroupIndicator.setImageResource(
				isExpanded ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized
			);

		return view;
	} // getGroupView()

	/**
	 * Empties every bucket but keeps the four lists in place.
	 */
	public void clearGroups() {
		for (int i = 0; i < groups.size(); i++) {
			groups.get(i).clear();
		}
	} // clearGroups()

	public void addItem(T instance) {
		final Calendar today = Calendar.getInstance();
		today.setTime(new Date());

		final Date startDate = getDate(instance);

		final Calendar startDateCal = Calendar.getInstance();
		startDateCal.setTime(startDate);

		// Default bucket for anything not matched below, including dates two or more calendar
		// years from today.
		List<T> group = groups.get(3);
		// A date in the previous year counts its days back across the turn of the year.
		final int years = today.get(Calendar.YEAR) - startDateCal.get(Calendar.YEAR);
		if (years == 0 || years == 1) {
			// Compares calendar days, not elapsed hours. Example across the year end: 28 December
			// of a 365-day year is day 362 and today, 3 January, is day 3; startDay = 362 - 365 =
			// -3 and diff = 3 - (-3) = 6, so the item goes to bucket 1.
			int startDay = startDateCal.get(Calendar.DAY_OF_YEAR) - years * startDateCal.getActualMaximum(Calendar.DAY_OF_YEAR);
			int todayOfYear = today.get(Calendar.DAY_OF_YEAR);
			if (todayOfYear == startDay) group = groups.get(0);
			else {
				int diff = todayOfYear - startDay;
				// A diff of 1 to 7 goes to bucket 1, 8 to 30 to bucket 2, and anything over 30
				// stays in bucket 3.
				if (diff <= 7) group = groups.get(1);
				else if (diff <= 30) group = groups.get(2);
			}
		}
		group.add(instance);
	} // addItem()

	@Override
	public boolean hasStableIds() {
		return true;
	} // hasStableIds()

	@Override
	public int getChildrenCount(int groupPosition) {
		int c = 0;
		for (int i = 0; i < groups.size(); i++) {
			List<T> group = groups.get(i);
			if (group.size() > 0) {
				if (c == groupPosition) return group.size();
				c++;
			}
		}
		return 0;
	} // getChildrenCount()

	/**
	 * Uses the same visible-position mapping as getGroup and returns null when groupPosition
	 * matches no non-empty bucket.
	 */
	@Override
	public T getChild(int groupPosition, int childPosition) {
		int c = 0;
		for (int i = 0; i < groups.size(); i++) {
			List<T> group = groups.get(i);
			if (group.size() > 0) {
				if (c == groupPosition) return group.get(childPosition);
				c++;
			}
		}
		return null;
	} // getChild()

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	} // getChildId()

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	} // isChildSelectable()
} // class TimeSortedListAdapter
