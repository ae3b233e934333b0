/*
 * Shows two groups of three option views for the filter held in builder. The first group sets
 * builder.filter.option and the second sets builder.filter.contentType, each to 1, 2 or 3 for
 * index 0, 1 or 2. Fragment arguments can hide the second view of the first group and can show or
 * hide the whole second group.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.types.ProductTypes;
import com.obnomex.uilib.OptionGroup;
import net.netzindianer.lr.R;

public class FilterOptionsFragment extends TmgsFilterDialogFragment implements OptionGroup.OnOptionSelectedListener
{
	protected OptionGroup statusGroup;
	protected OptionGroup typeGroup;

	protected View boughtIssuesView;
	protected View issuesTypeContainer;
	
	protected boolean showModeOptions = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

		boughtIssuesView = view.findViewById(R.id.tmgs_filter_opt_bought_issues);

		issuesTypeContainer = view.findViewById(R.id.tmgs_filter_opt_issues_type_container);

		// The initial selection comes from ProductTypes.ordinal of the current filter value.
		statusGroup = new OptionGroup(ProductTypes.ordinal(filter.option), 
																					view.findViewById(R.id.tmgs_filter_opt_all_issues),
																					boughtIssuesView, 
																					view.findViewById(R.id.tmgs_filter_opt_downloaded_issues)
							  );

		statusGroup.setListener(this);

		typeGroup = new OptionGroup(ProductTypes.ordinal(filter.contentType), 
																					view.findViewById(R.id.tmgs_filter_opt_issues_type_all_issues),
																					view.findViewById(R.id.tmgs_filter_opt_issues_type_pdf_issues), 
																					view.findViewById(R.id.tmgs_filter_opt_issues_type_html_issues)
							  );

		typeGroup.setListener(this);

		// Without arguments, the second view stays visible and the second group stays hidden.
		if (getArguments() != null)
		{
			if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false))
				boughtIssuesView.setVisibility(View.GONE);

			showModeOptions = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
		}

		if (showModeOptions)
			issuesTypeContainer.setVisibility(View.VISIBLE);
		else issuesTypeContainer.setVisibility(View.GONE);

		return view;
	}

	@Override
	public boolean onOptionSelected(OptionGroup g, int idx, int id)
	{
		if (g == statusGroup)
		{
			// An index outside 0 to 2 leaves option unchanged.
			switch (idx)
			{
				case 0:
					builder.filter.option = 1;
					break;

				case 1:
					builder.filter.option = 2;
					break;

				case 2:
					builder.filter.option = 3;
					break;
			}

			// A choice in the first group closes the dialog only when the second group is hidden,
			// so with both groups shown the user can set both before leaving.
			if (!showModeOptions) dismiss();
		}
		else if (g == typeGroup)
		{
			switch (idx)
			{
				case 0:
					builder.filter.contentType = 1;
					break;

				case 1:
					builder.filter.contentType = 2;
					break;

				case 2:
					builder.filter.contentType = 3;
					break;
			}
		}

		return true;
	}
}
