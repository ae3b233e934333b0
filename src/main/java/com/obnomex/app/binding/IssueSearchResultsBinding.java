/*
 * Inflates fragment_issue_search_results, a LinearLayoutCompat holding a results-count text and a
 * results list. inflate optionally adds the root to the parent, then requires results_count_text
 * and search_results_list in that order. The first missing ID is reported in a
 * NullPointerException through its resource name.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

public final class IssueSearchResultsBinding {
  private final LinearLayoutCompat root;

  public final TextView resultsCountText;

  public final RecyclerView searchResultsList;

  private IssueSearchResultsBinding(LinearLayoutCompat root, TextView resultsCountText,
      RecyclerView searchResultsList) {
    this.root = root;
    this.resultsCountText = resultsCountText;
    this.searchResultsList = searchResultsList;
  }

  public LinearLayoutCompat getRoot() {
    return root;
  }

  public static IssueSearchResultsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params; adding the view is left to
    // the attachToParent branch.
    View rootView = inflater.inflate(R.layout.fragment_issue_search_results, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(rootView);
    }
    int id;
    missingId: {
      // Checked first, so if both views are missing the message names results_count_text.
      id = R.id.results_count_text;
      TextView resultsCountText = rootView.findViewById(id);
      if (resultsCountText == null) {
        break missingId;
      }

      id = R.id.search_results_list;
      RecyclerView searchResultsList = rootView.findViewById(id);
      if (searchResultsList == null) {
        break missingId;
      }

      // The cast to LinearLayoutCompat throws ClassCastException if the layout root is another
      // type.
      return new IssueSearchResultsBinding((LinearLayoutCompat) rootView, resultsCountText,
          searchResultsList);
    }
    // id still holds whichever of the two lookups failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
