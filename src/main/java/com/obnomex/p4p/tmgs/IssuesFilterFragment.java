package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.groups.Group;

import java.util.List;

import net.netzindianer.lr.R;

/**
 * Popup listing the issue groups of GROUP_IDS_ARRAY_LIST; a tap selects or deselects a group in
 * the filter, and the result goes out on dismiss like the other filter popups.
 */
public class IssuesFilterFragment extends TmgsFilterDialogFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.p4p_tmgs_filter_issues_popup, container, false);
		ViewGroup groupsContainer = (ViewGroup)view.findViewById(R.id.tmgs_filter_issues_container);

		List<Group> groups = Group.findGroups(getArguments().getIntegerArrayList("GROUP_IDS_ARRAY_LIST"));
		for (Group g : groups)
		{
			TextView groupBtn = (TextView)inflater.inflate(R.layout.p4p_tmgs_option_btn, groupsContainer, false);
			groupBtn.setText(g.getName());
			groupBtn.setTag(g.getId());
			groupBtn.setActivated(builder.filter.groupFilter.get(g.getId(), false));
			groupBtn.setOnClickListener(this);
			groupsContainer.addView(groupBtn);
		}

		return view;
	}

	@Override
	public void onClick(View v)
	{
		// Several groups can be selected, so the popup stays open until it is dismissed.
		boolean selected = !v.isActivated();
		v.setActivated(selected);
		builder.setGroupSelected((Integer)v.getTag(), selected);
	}
}
