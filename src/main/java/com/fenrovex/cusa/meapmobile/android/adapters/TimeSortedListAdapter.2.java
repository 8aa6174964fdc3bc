package com.fenrovex.cusa.meapmobile.android.adapters;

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

/**
 * Groups are the four time buckets in fixed order. Only non-empty buckets are shown, so a group
 * position counts non-empty buckets and is not the bucket index.
 */
public abstract class TimeSortedListAdapter<T> extends BaseExpandableListAdapter {

    private Context context;
    private String[] groups ;
    private List<List<T>> children = new ArrayList<List<T>>();

    public TimeSortedListAdapter(Context context) {
        // There are exactly four buckets, matching the indices used in add. getGroup reads
        // R.array.job_time_periods by bucket index, so that array needs at least four labels in
        // the same order.
        children.add(new ArrayList<T>());
        children.add(new ArrayList<T>());
        children.add(new ArrayList<T>());
        children.add(new ArrayList<T>());
        String[] period = context.getResources().getStringArray(R.array.job_time_periods);
        this.groups = period;
        this.context = context;
    }

    public abstract Date getTime(T o);

    // Buckets: 0 = today, 1 = within 7 days, 2 = within 30 days, 3 = older
    public void add(T o)
    {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        Calendar compareDay = Calendar.getInstance();
        compareDay.setTime(getTime(o));

        // Bucket 3 is the default. It is kept for any date outside the current calendar year,
        // including the last days of the previous year.
        List<T> list = children.get(3);
        if  (compareDay.get(Calendar.YEAR) == today.get(Calendar.YEAR))
        {
            int day = compareDay.get(Calendar.DAY_OF_YEAR);
            int currentDay = today.get(Calendar.DAY_OF_YEAR);

            if (currentDay == day)
            {
                list = children.get(0);
            }
            else
            {
                // This is a day-of-year difference within one year. For example, day 40 against
                // today 45 gives 5, which is bucket 1. Day 10 gives 35, which stays in bucket 3.
                int diff = currentDay - day;
                if (diff <= 7)
                {
                    list = children.get(1);
                }
                else if (diff <= 30)
                {
                    list = children.get(2);
                }
            }
        }

        list.add(o);
    }

    public void clear()
    {
        for (int i = 0; i < this.children.size(); i++) {
            List<T> childList = this.children.get(i);

            childList.clear();
        }
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        List<T> list =  null ;
        int count = 0 ;
        // Empty buckets are skipped so positions agree with getGroupCount. The result is null when
        // groupPosition is past the last non-empty bucket.
        for (int i = 0; i < this.children.size(); i++) {
            list = this.children.get(i);
            if  ( list.size() > 0 )
            {
                if (count == groupPosition)
                {
                    T object = list.get(childPosition);
                    return object;
                }
                ++count ;
            }
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0 ;
        for (int i = 0; i < this.children.size(); i++) {
            List<T> list = this.children.get(i);
            if  ( list.size() > 0 )
            {
                if ( count == groupPosition)
                    return list.size();
                ++count ;
            }
        }
        return 0;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public Object getGroup(int groupPosition) {

        int count = 0 ;
        for (int i = 0; i < this.children.size(); i++) {
            List<T> list = this.children.get(i);
            if  ( list.size() > 0 )
            {
                if ( count == groupPosition)
                    return groups[i];
                ++count ;
            }
        }
        // When groupPosition matches no non-empty bucket, the result is the number 0 rather than a
        // label.
        return 0;
    }

    @Override
    public int getGroupCount() {
        int count = 0 ;
        for ( int i = 0 ; i < this.children.size() ; ++i )
        {
            List<T> list = children.get(i);
            if (list.size() > 0) ++count;
        }
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A given convertView is reused. A new row is inflated only when it is null.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.time_sorted_list_group_item, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.timeTextView);
        if (textView != null) textView.setText(getGroup(groupPosition).toString());
        ImageView imageView = (ImageView)view.findViewById(R.id.groupIndicator);
        if (imageView != null) imageView.setImageResource(isExpanded ?
                R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
