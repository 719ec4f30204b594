/*
 * Feeds an ExpandableListView from a list of group records and a map from each group record to its
 * rows. Group headers show the day of the group record's timestamp through ExportHelper.formatDay;
 * rows show one record's bpm, time, status label and note. The adapter keeps the given list and
 * map themselves, so changes the caller makes to them show once the list is told its data changed.
 */
package app.core;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garteno.heartrate.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The history list: one group per day, headed by its date, and one row per record of that day.
 */
public class ExpandableRecordAdapter extends BaseExpandableListAdapter {
    public final FragmentActivity activity;
    public final List<HeartRateRecord> parentList;
    public final HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList;
    public final ExportHelper formatter;

    public ExpandableRecordAdapter(FragmentActivity activity, List<HeartRateRecord> parentList,
                                   HashMap<HeartRateRecord, List<HeartRateRecord>> childMapList) {
        this.activity = activity;
        this.parentList = parentList;
        this.childMapList = childMapList;
        // Built from the activity alone, for its day and status formatting.
        this.formatter = new ExportHelper(activity);
    }

    @Override
    public int getGroupCount() {
        return parentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group record must be a key of childMapList; a missing key makes get return null
        // and this call throw.
        return childMapList.get(parentList.get(groupPosition)).size();
    }

    @Override
    public HeartRateRecord getGroup(int groupPosition) {
        return parentList.get(groupPosition);
    }

    @Override
    public HeartRateRecord getChild(int groupPosition, int childPosition) {
        return childMapList.get(parentList.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are just positions, so they shift when groups are added or removed;
        // hasStableIds returning false says so.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.history_group_row, parent, false);
        }
        TextView title = convertView.findViewById(R.id.history_group_title);
        title.setText(formatter.formatDay(getGroup(groupPosition).getTimestamp()));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row keeps the old record's texts until each one is set below, so all four are
        // always written.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.history_child_row, parent, false);
        }
        // The time follows the device's 12- or 24-hour setting through DateFormat.getTimeFormat.
        HeartRateRecord record = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.history_row_bpm)).setText(String.valueOf(record.getHeartRate()));
        ((TextView) convertView.findViewById(R.id.history_row_time))
                .setText(DateFormat.getTimeFormat(activity).format(new Date(record.getTimestamp())));
        ((TextView) convertView.findViewById(R.id.history_row_status)).setText(formatter.getStatusLabel(record.getType()));
        ((TextView) convertView.findViewById(R.id.history_row_note)).setText(record.getNote());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets a tap on a row reach the list's child-click listener.
        return true;
    }
}
