/*
 * Inflates the activity_pdf_reader layout and collects typed references to its views, including
 * two nested bindings. inflate checks each required ID in order inside a labeled block: the drawer
 * container, mini player, cut-mode overlay, progress bar include, thumbs button, toolbar and view
 * pager. The progress include is bound through PpdProgressBinding and the toolbar through
 * PdfReaderToolbarBinding, so views inside those includes are checked as well. The first view that
 * cannot be found ends the block, and its resource name goes into a NullPointerException.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.button.MaterialButton;
import com.obnomex.util.gui.FixedViewPager;

import net.netzindianer.lr.R;

public final class ActivityPdfReaderBinding {
  /**
   * Same object as drawerLayout; the root of this layout is the drawer itself.
   */
  private final DrawerLayout root;

  public final DrawerLayout drawerLayout;

  public final View cutModeOverlay;

  public final MaterialButton thumbsButton;

  /**
   * Nested binding whose buttons and title were already checked by PdfReaderToolbarBinding.bind.
   */
  public final PdfReaderToolbarBinding toolbar;

  public final FixedViewPager viewPager;

  private ActivityPdfReaderBinding(DrawerLayout root, FragmentContainerView drawerContainer,
      DrawerLayout drawerLayout, FragmentContainerView miniPlayer, View cutModeOverlay,
      PpdProgressBinding pdfReaderInclPPDBar, MaterialButton thumbsButton,
      PdfReaderToolbarBinding toolbar, FixedViewPager viewPager) {
    this.root = root;
    this.drawerLayout = drawerLayout;
    this.cutModeOverlay = cutModeOverlay;
    this.thumbsButton = thumbsButton;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  public DrawerLayout getRoot() {
    return root;
  }

  public static ActivityPdfReaderBinding inflate(LayoutInflater inflater) {
    // Null parent and attachToRoot false: the root is returned unattached and without parent
    // layout params.
    View rootView = inflater.inflate(R.layout.activity_pdf_reader, null, false);
    int id;
    missingId: {
      id = R.id.drawer_container;
      FragmentContainerView drawerContainer = rootView.findViewById(id);
      if (drawerContainer == null) {
        break missingId;
      }

      // Cast instead of lookup because the root is the drawer; a root of another type throws
      // ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.mini_player;
      FragmentContainerView miniPlayer = rootView.findViewById(id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.pdfReaderCutModeOverlay;
      View cutModeOverlay = rootView.findViewById(id);
      if (cutModeOverlay == null) {
        break missingId;
      }

      id = R.id.pdfReaderInclPPDBar;
      View pdfReaderInclPPDBar = rootView.findViewById(id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      // PpdProgressBinding.bind checks ppdProgressBar and ppdProgressTextView inside this include
      // and throws its own NullPointerException naming whichever of them is missing.
      PpdProgressBinding binding_pdfReaderInclPPDBar = PpdProgressBinding.bind(pdfReaderInclPPDBar);

      id = R.id.thumbs_button;
      MaterialButton thumbsButton = rootView.findViewById(id);
      if (thumbsButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // PdfReaderToolbarBinding.bind requires all four toolbar views, so a missing toolbar button
      // fails here, before view_pager is looked up.
      PdfReaderToolbarBinding binding_toolbar = PdfReaderToolbarBinding.bind(toolbar);

      id = R.id.view_pager;
      FixedViewPager viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      // drawerLayout fills both the root and the drawer parameter, since they are one view.
      return new ActivityPdfReaderBinding(drawerLayout, drawerContainer, drawerLayout,
          miniPlayer, cutModeOverlay, binding_pdfReaderInclPPDBar, thumbsButton, binding_toolbar, viewPager);
    }
    // id still holds the ID whose lookup failed, because each step assigns id before calling
    // findViewById.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
