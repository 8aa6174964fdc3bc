/*
 * Sorts items into four age buckets by the date a subclass supplies, and shows each non-empty
 * bucket as a group of an expandable list. Items are appended through add, which picks the bucket
 * by comparing calendar year and day of year with the current date. Group positions count only
 * non-empty buckets, so each group lookup walks the buckets to map a visible position to a bucket
 * index. Subclasses supply the date and the child rows, while this class draws the group headers.
 */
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

public abstract class TimeSortedListAdapter<T>  extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Always holds exactly four lists, indexed 0 to 3 from the newest bucket to the oldest; add
     * and the lookup loops depend on all four being present.
     */
    private List<List<T>> children = new ArrayList<List<T>>();
    private String[] groups;

    /**
     * The period label array is indexed in parallel with the buckets, so it needs at least four
     * entries.
     */
    public TimeSortedListAdapter(Context context) {
        this.children.add(new ArrayList<T>());
        this.children.add(new ArrayList<T>());
        this.children.add(new ArrayList<T>());
        this.children.add(new ArrayList<T>());

        groups = context.getResources().getStringArray(R.array.job_time_periods);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * add calls this once per item to choose that item's bucket.
     */
    public abstract Date getTime(T object);

    @Override
    public int getGroupCount() {
        // Counts only the non-empty buckets, for example bucket sizes [0,3,0,2] give 2 groups.
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            if(children.get(i).size() > 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            List<T> list = children.get(i);
            if(list.size() > 0) {
                if (count == groupPosition) {
                    return list.size();
                } else {
                    count++;
                }
            }
        }
        // A position past the last non-empty bucket reports no children.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            List<T> list = children.get(i);
            if(list.size() > 0) {
                if (count == groupPosition) {
                    return groups[i];
                } else {
                    count++;
                }
            }
        }
        // A position that is out of range returns the Integer 0, which getGroupView would show as
        // the text "0".
        return 0;
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        int count = 0;
        for (int i = 0; i < children.size(); i++) {
            List<T> list = children.get(i);
            if(list.size() > 0) {
                if (count == groupPosition) {
                    // childPosition is not checked here, so a bad index throws from List.get.
                    return list.get(childPosition);
                } else {
                    count++;
                }
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, and otherwise inflates the group layout
        // without a parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.time_sorted_list_group_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.timeTextView);
        // The null checks let a group layout leave out either the label or the indicator.
        if(textView != null) {
            textView.setText(getGroup(groupPosition).toString());
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.groupIndicator);
        if(imageView != null) {
            imageView.setImageResource(isExpanded ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
        }
        return convertView;
    }

    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void add(T object) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        Calendar other = Calendar.getInstance();
        other.setTime(this.getTime(object));

        // Anything not placed below stays in bucket 3, including every date before the previous
        // calendar year.
        List<T> list = this.children.get(3);
        int years = today.get(Calendar.YEAR) - other.get(Calendar.YEAR);
        if (years == 0 || years == 1) {
            // Compares day of year, e.g. today day 100: day 95 gives 5, bucket 1; day 80 gives 20,
            // bucket 2; day 60 gives 40, bucket 3. A day of the previous year counts back across
            // the turn of the year: today day 2, day 365 of a 365-day year gives 2 - 0 = 2.
            int diffDays = today.get(Calendar.DAY_OF_YEAR) - (other.get(Calendar.DAY_OF_YEAR) - years * other.getActualMaximum(Calendar.DAY_OF_YEAR));
            // In the same year, a date later than today gives a negative difference and therefore
            // lands in bucket 1.
            if (diffDays == 0) {
                list = this.children.get(0);
            } else if (diffDays <= 7) {
                list = this.children.get(1);
            } else if (diffDays <= 30) {
                list = this.children.get(2);
            }
        }
        // Items in a bucket keep the order of the add calls; nothing here sorts them or notifies
        // list observers.
        list.add(object);
    }

    /**
     * Empties each bucket but keeps all four lists, so the fixed bucket indexes stay valid.
     */
    public void clear() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).clear();
        }
    }
}
