/*
 * Base DialogFragment with helpers for dismiss buttons, keyboard hiding, UI-mode queries, and
 * showing or hiding views by id or by reference. onCreateDialog builds a Dialog whose back key
 * first asks handleBackPressed, so subclasses can consume it by returning true. The mode queries
 * and getP4PBaseActivity assume the host activity is a P4PBaseActivity. The keyboard and dismiss
 * helpers swallow every Throwable, so a missing view or a detached fragment leaves them silently
 * doing nothing.
 */
package com.obnomex.p4p.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class P4PDialogFragment extends DialogFragment {
  /**
   * One shared listener dismisses this fragment; addDismissBtn can attach it to any number of
   * buttons.
   */
  private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      P4PDialogFragment.this.dismiss();
    }
  };

  /**
   * If the id is not under rootView, findViewById yields null and the resulting
   * NullPointerException is swallowed, so no listener is set.
   */
  public void addDismissBtn(View rootView, @IdRes int closeBtnVid) {
    try {
      rootView.findViewById(closeBtnVid).setOnClickListener(mDismissFragmentOnClickHandler);
    } catch (Throwable ignore) {

    }
  }

  /**
   * True only while resumed and not being removed, so event handlers can check it before acting on
   * the UI during teardown.
   */
  public boolean canHandleUIEvent() {
    return isResumed() && !isRemoving();
  }

  public P4PBaseActivity getP4PBaseActivity() {
    return (P4PBaseActivity) getActivity();
  }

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

  public boolean handleBackPressed() {
    return false;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Passing getTheme() applies any theme chosen with setStyle.
    return new Dialog(getActivity(), getTheme()){
      @Override
      public void onBackPressed() {
        // A true result consumes the key; false falls through to Dialog's default back handling,
        // which cancels a cancelable dialog.
        if (handleBackPressed()) {
          return;
        }

        super.onBackPressed();
      }
    };
  }

  /**
   * Returns false when the parent or the view is missing. A one-id call such as viewGONE(root, id)
   * binds here rather than to the varargs overload, because Java prefers fixed arity.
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
   * Unlike the one-id form, ids with no view are skipped and the result is still true; false means
   * only a null parent or no ids.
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
   * Acts on views already held and skips null entries; returns false only for a null or empty
   * array.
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
