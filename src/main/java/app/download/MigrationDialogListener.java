package app.download;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Objects;

/**
 ***************************************************************************************************
 * <p/>
 * # Notice: Button listener of a storage dialog: starts the migration between the chosen volumes
 * <p/>
 ***************************************************************************************************
 */
class MigrationDialogListener implements DialogInterface.OnClickListener {
  /**
   * MigrationDialogListener - Members
   */
  final StorageManager.StorageOptionsDialog info;
  final StorageManager owner;
  final Activity activity;

  /**
   * MigrationDialogListener - Constructor
   *
   * @param owner StorageManager - parent (owner) of MigrationDialogListener
   * @param act Activity - activity which issued this dialog
   * @param info StorageOptionsDialog - final migration options - helper class to store source and destination
   */
  MigrationDialogListener(
      final StorageManager owner,
      final Activity act,
      final StorageManager.StorageOptionsDialog info) {

    this.owner = owner;
    this.activity = act;
    this.info = info;
  }

  /**
   * @param dialog The dialog that received the click
   * @param which The button that was clicked.
   */
  @Override
  public void onClick(
      final DialogInterface dialog,
      final int which) {

    // The dialog closes even when no migration can be started below.
    dialog.dismiss();
    StorageManager.StorageVolume original = info.originalVolume;
    StorageManager.StorageVolume selected = info.selectedVolume;
    // Throws NullPointerException when no owner was given, before any migration starts.
    Objects.requireNonNull(owner);
    // Without the activity and both volumes the click does nothing else.
    if (this.activity != null && original != null && selected != null) {
      (StorageManager.migrationTask = new StorageManager.MigrationTask()).initMigration(this.activity, original, selected);
    }
  }
}
