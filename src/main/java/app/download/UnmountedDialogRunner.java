package app.download;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import net.netzindianer.lr.R;

/**
 ***************************************************************************************************
 * <p/>
 * # Notice: Shows the dialog of an unmounted storage: the message, a button closing the app and,
 * for the primary storage, a button offering another storage
 * <p/>
 ***************************************************************************************************
 */
class UnmountedDialogRunner implements Runnable {
  /**
   * UnmountedDialogRunner - Members
   */
  final Activity activity;
  final String message;
  final String closeText;
  final String changeStorageText;

  /**
   * UnmountedDialogRunner - Constructor
   *
   * @param activity Activity - activity showing the dialog
   * @param message String - message of the dialog
   * @param closeText String - text of the close button
   * @param changeStorageText String - text of the change storage button, null for none
   */
  UnmountedDialogRunner(
      final Activity activity,
      final String message,
      final String closeText,
      final String changeStorageText) {

    this.activity = activity;
    this.message = message;
    this.closeText = closeText;
    this.changeStorageText = changeStorageText;
  }

  @Override
  public void run() {
    // Every unmounted event asks for the dialog; one showing dialog is enough.
    if (activity.isFinishing() || (StorageManager.dialog != null && StorageManager.dialog.isShowing()))
      return;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(closeText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finishAffinity();
      }
    });

    if (changeStorageText != null) {
      builder.setNeutralButton(changeStorageText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          StorageManager.getInstance().new StorageOptionsDialog(activity).show(activity);
        }
      });
    }

    StorageManager.dialog = builder.create();
    StorageManager.dialog.setCanceledOnTouchOutside(false);
    StorageManager.dialog.show();
  }
}
