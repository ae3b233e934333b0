/*
 * Base Fragment with the same helpers as P4PDialogFragment for UI-state checks, keyboard hiding,
 * UI-mode queries and showing or hiding views, plus runOnUiThread. The mode queries cast the host
 * activity to P4PBaseActivity, so the fragment must be attached to one. hideKeyboard instead
 * swallows every Throwable and does nothing when the fragment is detached.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

public class P4PFragment extends Fragment {

  /**
   * Checked before touching the UI: returns false after onPause or once removal has begun.
   */
  public boolean canHandleUIEvent() {
    return isResumed() && !isRemoving();
  }

  public P4PBaseActivity getP4PBaseActivity() {
    return (P4PBaseActivity) getActivity();
  }

  /**
   * getActivity() is null when the fragment is detached; the catch turns that, and a null
   * inputField, into a no-op.
   */
  public void hideKeyboard(View inputField) {
    try {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(inputField.getApplicationWindowToken(), 0);
    } catch (Throwable ignore) {

    }
  }

  public boolean isSmartphoneUi() {
    return getP4PBaseActivity().isSmartphoneUi();
  }

  public boolean isTabletUi() {
    return getP4PBaseActivity().isTabletUi();
  }

  /**
   * Posts to the root view's message queue, which runs on the main thread. getView() is null
   * before onCreateView and after onDestroyView, so call this only while the view exists.
   */
  public void runOnUiThread(Runnable r) {
    getView().post(r);
  }

  public boolean handleBackPressed() {
    return false;
  }

  /**
   * Single-id calls bind here rather than to the varargs overload; a missing view returns false.
   */
  public final boolean viewGONE(View parentView, @IdRes int viewId) {
    if (parentView == null) {
      return false;
    }

    final View view = parentView.findViewById(viewId);

    if (view == null) {
      return false;
    }

    view.setVisibility(View.GONE);
    return true;
  }

  public final boolean viewINVISIBLE(View parentView, @IdRes int viewId) {
    if (parentView == null) {
      return false;
    }

    final View view = parentView.findViewById(viewId);

    if (view == null) {
      return false;
    }

    view.setVisibility(View.INVISIBLE);
    return true;
  }

  public final boolean viewVISIBLE(View parentView, @IdRes int viewId) {
    if (parentView == null) {
      return false;
    }

    final View view = parentView.findViewById(viewId);

    if (view == null) {
      return false;
    }

    view.setVisibility(View.VISIBLE);
    return true;
  }

  /**
   * Missing views are skipped and true is still returned: for ids {a, b} where only a exists, a is
   * hidden and the result is true.
   */
  public final boolean viewGONE(View parentView, @IdRes int... viewIds) {
    if (parentView == null || viewIds == null || viewIds.length == 0) {
      return false;
    }

    for (int i = 0; i < viewIds.length; ++i) {
      View view = parentView.findViewById(viewIds[i]);

      if (view != null) {
        view.setVisibility(View.GONE);
      }
    }

    return true;
  }

  public final boolean viewINVISIBLE(View parentView, @IdRes int... viewIds) {
    if (parentView == null || viewIds == null || viewIds.length == 0) {
      return false;
    }

    for (int i = 0; i < viewIds.length; ++i) {
      View view = parentView.findViewById(viewIds[i]);

      if (view != null) {
        view.setVisibility(View.INVISIBLE);
      }
    }

    return true;
  }

  public final boolean viewVISIBLE(View parentView, @IdRes int... viewIds) {
    if (parentView == null || viewIds == null || viewIds.length == 0) {
      return false;
    }

    for (int i = 0; i < viewIds.length; ++i) {
      View view = parentView.findViewById(viewIds[i]);

      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }
    }

    return true;
  }

  /**
   * Null entries are skipped; only a null or empty array returns false.
   */
  public final boolean viewGONE(View... views) {
    if (views == null || views.length == 0) {
      return false;
    }

    for (int i = 0; i < views.length; ++i) {
      View view = views[i];

      if (view != null) {
        view.setVisibility(View.GONE);
      }
    }

    return true;
  }

  /**
   * INVISIBLE keeps the views' layout space, unlike GONE, which collapses it.
   */
  public final boolean viewINVISIBLE(View... views) {
    if (views == null || views.length == 0) {
      return false;
    }

    for (int i = 0; i < views.length; ++i) {
      View view = views[i];

      if (view != null) {
        view.setVisibility(View.INVISIBLE);
      }
    }

    return true;
  }

  public final boolean viewVISIBLE(View... views) {
    if (views == null || views.length == 0) {
      return false;
    }

    for (int i = 0; i < views.length; ++i) {
      View view = views[i];

      if (view != null) {
        view.setVisibility(View.VISIBLE);
      }
    }

    return true;
  }
}
