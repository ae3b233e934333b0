package app.download;

import android.content.DialogInterface;

/**
 ***************************************************************************************************
 * <p/>
 * # Notice: Button listener of a storage dialog: dismisses the dialog and notifies StorageManager
 * <p/>
 ***************************************************************************************************
 */
class ClearDialogListener implements DialogInterface.OnClickListener {

  /**
   * ClearDialogListener - Constructor
   *
   * @param context StorageManager - owner of the dialog (not used)
   */
  ClearDialogListener(StorageManager context) {
  }

  /**
   * ClearDialogListener :: Implements - DialogInterface.OnClickListener
   *
   * @param dialog The dialog that received the click
   * @param which The button that was clicked.
   */
  @Override
  public void onClick(
      final DialogInterface dialog,
      final int which) {

    // Dismisses first; the result of the storage check is discarded.
    dialog.dismiss();
    // The StorageManager passed to the constructor is ignored, so this static call is the only
    // link to it.
    StorageManager.isPrimaryStorageUsable();
  }
}
