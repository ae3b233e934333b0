/*
 * Inflates fragment_issue_resorts_list, whose single root view is a RecyclerView, and exposes it
 * both as the root and as resortsList. No child IDs are looked up, so the only failure is a root
 * of another type.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import net.netzindianer.lr.R;

public final class IssueResortsListBinding {
  private final RecyclerView root;

  public final RecyclerView resortsList;

  private IssueResortsListBinding(RecyclerView root, RecyclerView resortsList) {
    this.root = root;
    this.resortsList = resortsList;
  }

  public RecyclerView getRoot() {
    return root;
  }

  public static IssueResortsListBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent gives layout params; attachToRoot is false, so attaching is decided by
    // attachToParent alone.
    View rootView = inflater.inflate(R.layout.fragment_issue_resorts_list, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    Objects.requireNonNull(rootView, "rootView");

    // The list is the root itself, so this cast replaces any findViewById and throws
    // ClassCastException if the layout root changes type.
    RecyclerView resortsList = (RecyclerView) rootView;

    return new IssueResortsListBinding(resortsList, resortsList);
  }
}
