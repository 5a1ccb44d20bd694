/*
 * Adapts a list of FeedSection objects to an ExpandableListView, with each section as a group row
 * showing its name and each of its feeds as a child row showing the feed's name. Group and child
 * rows both go through row(), which reuses the recycled view or inflates a stock platform layout,
 * then sets the text. The list is stored as given and read on every call, so the counts and rows
 * follow whatever the list holds at that moment. Ids are plain positions and are declared
 * unstable.
 */
package controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import model.FeedSection;

// The drawer's contents: one group per section, one child per feed of that section
public class ExpandableNavAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<FeedSection> sections;

    /**
     * sections may be null, and then getGroupCount reports 0 groups.
     */
    public ExpandableNavAdapter(LayoutInflater inflater, List<FeedSection> sections) {
        this.inflater = inflater;
        this.sections = sections;
    }

    @Override
    public int getGroupCount() {
        // Empty until a config has been parsed
        return sections == null ? 0 : sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Randomise has no feeds, so no children
        if(sections.get(groupPosition).getFeeds() == null)
            return 0;
        return sections.get(groupPosition).getFeeds().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).getFeeds().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The child id is only the child's position, so children of different groups share ids.
     * hasStableIds returning false tells the list not to rely on ids across data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, convertView, parent, sections.get(groupPosition).getName());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1, convertView, parent, sections.get(groupPosition).getFeeds().get(childPosition).getName());
    }

    /**
     * Every feed row accepts taps, so the list delivers child clicks for all of them.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The cast assumes that the root view of both stock layouts is a TextView, whether it is
     * recycled or newly inflated with attachToRoot false.
     */
    private View row(int layout, View convertView, ViewGroup parent, String text) {
        TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        row.setText(text);
        return row;
    }
}
