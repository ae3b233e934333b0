/*
 * Tracks the app's external storage directories, picks a default and a user-chosen primary volume,
 * stores the choice in the app preferences, and moves or deletes downloaded data when the primary
 * changes. The StorageManager singleton caches the default and primary volumes, while
 * getAllVolumes builds fresh volumes by pairing each files directory with the cache directory that
 * has the same parent. When checked with pCheckState, the volume getters post unmount events, and
 * a StorageWatcher turns those into dialogs for its activity. A MigrationTask first asks for a
 * mode, then stops downloads and PDF tasks, runs a FileOperation copy or delete in the background,
 * and reports progress to a MigrationProgressDialog through the event bus. It ends with a result
 * alert.
 */
package app.download;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOperation;
import com.obnomex.util.StringUtils;

import app.appid.callback.DownloadManager;
import app.appid.callback.ZipDownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;

import net.netzindianer.lr.R;

/**
 * Lazily created singleton. The default volume is resolved when the singleton is built, and both
 * cached volumes then stay in memory for the life of the instance.
 */
public class StorageManager {
	
	protected static StorageManager instance;
	
	protected static MigrationTask migrationTask;

	/**
	 * Cache for the primary volume, filled either by the lookup in getPrimaryVolume or by
	 * setPrimaryVolume. Once set, getPrimaryVolume returns it without matching the saved path
	 * again.
	 */
	protected StorageVolume primaryVolume;
	
	/**
	 * Default volume cached by the first getDefaultVolume call that gets past the state check. It
	 * is never rebuilt afterwards.
	 */
	protected StorageVolume defaultVolume;
	
	protected StorageManager() {
		// Passes false so that building the singleton never posts an unmount event. It only fills
		// the defaultVolume cache.
		this.getDefaultVolume(false);
	}
	
	/**
	 * Each activity gets its own watcher, which refers to the activity only weakly.
	 */
	public static StorageWatcher createWatcher(Activity pActivity) {
		return new StorageWatcher(pActivity);
	}
	
	public static StorageManager getInstance() {
		if(instance == null)
			instance = new StorageManager();
		
		return instance;
	}
	
	/**
	 * Will return StorageVolume objects for all external files directories of the app.
	 * Will create a new object for each availeable storage (not cached)
	 */
	public StorageVolume[] getAllVolumes(boolean pCheckMounted){
		// Entries in both arrays can be null for storage that is not available right now. The
		// cache matching below therefore null-checks every cache entry.
		File[] nCacheDirs =  ContextCompat.getExternalCacheDirs(App.get());
		File[] nFilesDirs =  ContextCompat.getExternalFilesDirs(App.get(), null);
		
		// One result per files directory. Cache directories are matched separately because their
		// order is not assumed to follow the files directories.
		StorageVolume[] nReturn = new StorageVolume[nFilesDirs.length];
		// With pCheckMounted set, this posts the main-storage-unmounted event when external
		// storage is not in the MEDIA_MOUNTED state.
		StorageVolume nDefaultStorage = getDefaultVolume(pCheckMounted);
		
		File nDefault = null;
		nDefault = nDefaultStorage.directory;
		
		for(int i = 0;i<nFilesDirs.length;i++){
			String nLabelToSet = null;
			
			// The entry equal to the default volume's directory reuses the default label, so the
			// same storage is named the same everywhere. Every other entry gets the numbered
			// sdcard label; for example, the entry at index 1 is formatted with argument 1.
			if(nDefault!= null && nDefault.equals(nFilesDirs[i]))
				nLabelToSet = nDefaultStorage.label;
			else
				nLabelToSet =App.get().getString(R.string.p4pstorageExternalSdcardName, i).trim();
			
			nReturn[i] = new StorageVolume(nFilesDirs[i], nLabelToSet);
			//this step is crucial! we have to match our cache folder to the actual
			//folder we have for files.
			//iterate all available cache dirs until the parent file matches the
			//parent file of our file dir.
			File nStorageDir = nReturn[i].directory==null?null:nReturn[i].directory.getParentFile();
			if(nStorageDir==null)//no storage dir, fall back to the default cache dir
				nReturn[i].cacheDir = getDefaultVolume(false).cacheDir;
			else{
				// Picks the first cache directory whose parent equals the files directory's
				// parent. For example, a files dir and a cache dir under the same app folder share
				// that folder as parent. If none matches, cacheDir stays null.
				for(int y = 0;y<nCacheDirs.length;y++){
					File nCacheDir = nCacheDirs[y];
					if(nCacheDir!= null && nCacheDir.getParentFile()!= null && nCacheDir.getParentFile().equals(nStorageDir)){
						nReturn[i].cacheDir = nCacheDir;
						break;
					}
				}
			}
		}
		
		return nReturn;
	}
	
	/**
	 * With pCheckState, any state other than MEDIA_MOUNTED posts the main-storage event and
	 * returns null, even when a volume is already cached. Without it, the cached volume is
	 * returned, or built on the first call.
	 */
	public StorageVolume getDefaultVolume(boolean pCheckState){
		if(pCheckState){
			boolean nUnmounted = false;
			String nState = null;
			nState = Environment.getExternalStorageState();
			
			// Every state other than MEDIA_MOUNTED counts as unmounted here, including a read-only
			// mount.
			if(!nState.equals(Environment.MEDIA_MOUNTED)){
				EventPoster.post("evP4PStorageMainStorageUnmounted", null);
				nUnmounted = true;
			}
			
			if(nUnmounted)
				return null;
		}
		
		StorageVolume nReturn = defaultVolume;
		if(nReturn!= null)
			return nReturn;
		
		// getExternalFilesDir can return null when storage is unavailable. A volume with a null
		// directory reports itself as neither mounted nor writable.
		File nStorageDir = App.get().getExternalFilesDir(null);
		File nCacheDir = App.get().getExternalCacheDir();
		
		// Removable primary storage gets the sdcard label formatted with index 0. Non-removable
		// storage gets the internal label.
		String nLabel =	Environment.isExternalStorageRemovable()?
					App.get().getString(R.string.p4pstorageExternalSdcardName, 0).trim():
					App.get().getString(R.string.p4pstorageInternalSdcardName);		
		
		nReturn = new StorageVolume(nStorageDir , nLabel);
		
		defaultVolume = nReturn;
		nReturn.cacheDir = nCacheDir;
		
		return nReturn;
	}
	
	/**
	 * Without a saved path, the primary volume is simply the default volume, with the same state
	 * check. Otherwise the saved path is checked and then resolved against the current volumes.
	 */
	public StorageVolume getPrimaryVolume(boolean pCheckState){
		String nPrimStorPath = App.get().getAppPreferences().getString("prefP4PStoragePrimaryStoragePath", null);
		if(nPrimStorPath== null)
			return getDefaultVolume(pCheckState);
		
		File nPrimStorFile = new File(nPrimStorPath);
		
		boolean nUnmounted = false;
		
		if(pCheckState){
			// Checks the storage state of the saved path itself, not of the cached volume. This
			// way a removed card is noticed even while primaryVolume is still cached.
			if(!EnvironmentCompat.getStorageState(nPrimStorFile).equals(Environment.MEDIA_MOUNTED))
			{
				EventPoster.post("evP4PStoragePrimaryStorageUnmounted", null);
				nUnmounted = true;
			}
					
			if(nUnmounted)
				return null;
		}
		
		// Looks up the volume only while the cache is empty. It picks the mounted volume whose
		// directory equals the saved path. If nothing matches, the method returns null and the
		// next call searches again.
		if(primaryVolume == null){
			StorageVolume[] nVolumes = getAllVolumes(pCheckState);
			for(StorageVolume nVol:nVolumes){
				if(nVol!= null && nVol.isMounted() && nVol.directory.equals(nPrimStorFile)){
					primaryVolume = nVol;
					break;
				}
			}
		}
		
		return primaryVolume;
	}
	
	/**
	 * Rejects null, unmounted or unwritable volumes and leaves the old choice in place. The path
	 * is saved with commit, so it is written before the method returns; doInBackground relies on
	 * this when it switches volumes.
	 */
	public boolean setPrimaryVolume(StorageVolume pPrimaryVolume){
		if(pPrimaryVolume== null || !pPrimaryVolume.isMounted()|| !pPrimaryVolume.isWritable())
			return false;
		
		primaryVolume = pPrimaryVolume;
		final String nPath = pPrimaryVolume.directory.getPath();		
		App.get().getAppPreferences().edit().putString("prefP4PStoragePrimaryStoragePath",
				nPath).commit();
		return true;
	}
	
	/**
	 * Checks the default volume first and the primary volume second, both with state checks. Each
	 * failing state check posts its own unmount event, which a started StorageWatcher shows as a
	 * dialog.
	 */
	public static boolean isPrimaryStorageUsable(){
		StorageManager nInit = StorageManager.getInstance();
		StorageVolume nDefaultVolume = nInit.getDefaultVolume(true);
		
		if(nDefaultVolume== null || !nDefaultVolume.isMounted() || !nDefaultVolume.isWritable())
			return false;
		
		StorageVolume nPrimaryVolume = StorageManager.getInstance().getPrimaryVolume(true);
		
		if(nPrimaryVolume== null || !nPrimaryVolume.isMounted() || !nPrimaryVolume.isWritable())
			return false;
		
		return true;
	}
	
	/**
	 * Turns storage-unmounted events into dialogs for one activity. Events are handled only
	 * between onStart and onStop.
	 */
	public static class StorageWatcher implements EventListener {
		protected WeakReference<Activity> mActivity;
		protected boolean mStarted;
		protected String mCustomMainMsgText;
		protected String mCustomPrimaryMsgText;
		protected String mCustomChangeStorageText;
		protected String mCustomCloseBtnText;
		
		/**
		 * Weak reference, so the watcher does not keep a finished activity alive. Each handler
		 * re-reads it and gives up if it has been cleared.
		 */
		protected StorageWatcher(Activity pActivity) {
			mActivity = new WeakReference<Activity>(pActivity);
		}
		
		public void onStart() {
			// The flag is set and the listeners are registered before the usability check. Events
			// posted during isPrimaryStorageUsable are therefore already shown by this watcher.
			mStarted = true;
			EventPoster.register("evP4PStorageMainStorageUnmounted", this);
			EventPoster.register("evP4PStoragePrimaryStorageUnmounted", this);
			// Both branches end by posting evAppInitDone when a current app context exists. The
			// usable branch re-initializes the download manager only when it is a
			// ZipDownloadManager, and then closes any open storage dialog.
			if(StorageManager.isPrimaryStorageUsable()){
				//it's usable, we also need to know what primary storage to use
				if(DownloadManager.getInstance() instanceof ZipDownloadManager){
					//init the zip download manager with our new storage on top.
					StorageVolume nVolume = StorageManager.getInstance().getPrimaryVolume(true);
					// Passes the primary volume that was just confirmed as mounted and writable,
					// so downloads go to the chosen storage.
					DownloadManager.initFor(App.get().getApplicationContext(),
							nVolume);
					
					AppContext aC = App.get().getCurrentAppContext();
					if(aC != null)
						EventPoster.post("evAppInitDone", aC);
				}
				
				//there may be a dialog to dismiss.
				
				if(dialog!= null)
					dialog.dismiss();
			}else{
				//the primary storage is not usable
				DownloadManager.initFor(App.get().getApplicationContext(),
						null);
				
				AppContext aC = App.get().getCurrentAppContext();
				if(aC != null)
					EventPoster.post("evAppInitDone", aC);
			}
		}
		
		/**
		 * Only clears the flag. The listeners stay registered, and uiEvent returns false while the
		 * watcher is stopped.
		 */
		public void onStop() {
			mStarted = false;
		}
		
		/**
		 * The custom main message (of type "evP4PStorageMainStorageUnmounted") that is shown to the user, if storage is not available.
		 * If not set, the default string is used.
		 */
		public void setmCustomMainMsgText(String pCustomMainMsgText) {
			mCustomMainMsgText = pCustomMainMsgText;
		}
		
		/**
		 * The custom main message (of type "evP4PStoragePrimaryStorageUnmounted") that is shown to the user, if storage is not available.
		 * If not set, the default string is used.
		 */
		public void setmCustomPrimaryMsgText(String pCustomPrimaryMsgText) {
			mCustomPrimaryMsgText = pCustomPrimaryMsgText;
		}
		
		/**
		 * The custom change storage text, if you need to differentiate this from the default.
		 * If this text is not set, the default R.string is used.
		 */
		public void setmCustomChangeStorageText(String pCustomChangeStorageText) {
			mCustomChangeStorageText = pCustomChangeStorageText;
		}
		
		/**
		 * The custom close app text, if you need to differentiate this from the default. If not set, the default is used.
		 */
		public void setmCustomCloseBtnText(String pCustomCloseBtnText) {
			mCustomCloseBtnText = pCustomCloseBtnText;
		}
		
		@Override
		public boolean uiEvent(String pAction, Object pData) {
			if(!mStarted)
				return false;
			
			if(pAction.equals("evP4PStorageMainStorageUnmounted")){
				Activity nActivity = null;
				nActivity = mActivity.get();
	
				if(nActivity== null)
					return false;
	
				final String nMain;
				
				if(mCustomMainMsgText== null)
					nMain = nActivity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
				else
					nMain = mCustomMainMsgText;
	
				final String nClose;
				if(mCustomCloseBtnText== null)
					nClose = nActivity.getString(R.string.p4pstorageUnmountedCloseTheApp);
				else
					nClose = mCustomCloseBtnText;
				// The main-storage dialog gets a null change-storage text. The primary-storage
				// dialog below passes nMove as well.
				nActivity.runOnUiThread(new UnmountedDialogRunner(nActivity, nMain, nClose, null));
				
			}else
			if(pAction.equals("evP4PStoragePrimaryStorageUnmounted")){
				Activity nActivity = null;
				nActivity = mActivity.get();
	
				if(nActivity== null)
					return false;
	
				final String nPrimary;
				
				if(mCustomPrimaryMsgText== null)
					nPrimary = nActivity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
				else
					nPrimary = mCustomPrimaryMsgText;
	
				final String nClose;
				if(mCustomCloseBtnText== null)
					nClose = nActivity.getString(R.string.p4pstorageUnmountedCloseTheApp);
				else
					nClose = mCustomCloseBtnText;
	
				final String nMove;
				if(mCustomChangeStorageText== null)
					nMove = nActivity.getString(R.string.p4pstorageUnmountedChangeStorage);
				else
					nMove = mCustomChangeStorageText;
				nActivity.runOnUiThread(new UnmountedDialogRunner(nActivity, nPrimary, nClose, nMove));	
			}
			return mStarted;
		}
	}
	
	/**
	 * Shared dialog reference that StorageWatcher.onStart dismisses when the primary storage is
	 * usable again.
	 */
	static AlertDialog dialog;
	
	/**
	 * Inner class, so it reads volumes through the enclosing StorageManager. Its positive button
	 * stays disabled until a volume other than the current primary is checked.
	 */
	public class StorageOptionsDialog implements DialogInterface.OnShowListener,RadioGroup.OnCheckedChangeListener
	{
		protected Context context;
		protected View view;
		protected AlertDialog dialog;
		protected Button positiveButton;
		protected RadioGroup radioGroup;
		protected StorageVolume originalVolume;
		protected StorageVolume selectedVolume;
		
		public StorageOptionsDialog(Context c)
		{
			this.context = c;
			
			// Inflates with a throwaway FrameLayout parent so the layout parameters resolve,
			// without attaching the view to that parent.
			this.view = LayoutInflater.from(context).inflate(R.layout.p4pstorage_manager_options_dialog,
					new FrameLayout(context), false);
			
			// Tags the view with this object, so code that has only the view can reach the dialog.
			this.view.setTag(this);
			
			this.radioGroup = (RadioGroup)this.view.findViewById(R.id.p4pstorageDialogRadioGroup);
			
			// Read without a state check, so opening this dialog never posts an unmount event. The
			// value may be null when no saved path matches.
			this.originalVolume = StorageManager.this.getPrimaryVolume(false);
			
			this.selectedVolume = this.originalVolume;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for(int i=0;i<group.getChildCount();i++)
			{
				RadioButton rButton = (RadioButton)group.getChildAt(i);
				
				if(rButton.isChecked())
					this.selectedVolume = (StorageVolume)rButton.getTag();
			}
			if(this.originalVolume!= null && this.originalVolume.equals(
					this.selectedVolume))
			{
				this.positiveButton.setEnabled(false);
			}else
			this.positiveButton.setEnabled(true);
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// The button only exists once the dialog is shown, so it is fetched here. It starts
			// disabled because the current primary is what is checked at first.
			this.positiveButton = this.dialog.getButton(
					DialogInterface.BUTTON_POSITIVE);
			
			this.positiveButton.setEnabled(false);
		}

		/**
		 * Lists the mounted, writable volumes with the current primary checked. Confirming starts
		 * the migration to the checked volume; cancelling checks the storage again.
		 */
		public void show(Activity pActivity) {
			// Lists only volumes that are mounted and writable at this moment. If none qualifies,
			// the radio group stays empty.
			for(StorageVolume nVol:StorageManager.this.getAllVolumes(false)){
				if(nVol== null || !nVol.isMounted() || !nVol.isWritable())
					continue;
				RadioButton rButton = new RadioButton(context);
				rButton.setText(nVol.label);
				rButton.setTag(nVol);
				this.radioGroup.addView(rButton);
				// equals compares directories only, so a freshly built volume still matches the
				// cached original and starts checked.
				rButton.setChecked(nVol.equals(this.originalVolume));
			}
			// Registered after the initial check, since positiveButton only exists once shown.
			this.radioGroup.setOnCheckedChangeListener(this);

			AlertDialog.Builder nBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);
			nBuilder.setTitle(R.string.p4pstorageChooseMigrationMode);
			nBuilder.setView(this.view);
			nBuilder.setPositiveButton(R.string.p4pstorageUnmountedChangeStorage,
					new MigrationDialogListener(StorageManager.this, pActivity, this));
			nBuilder.setNegativeButton(R.string.p4pstorageMigrationCancelOpt,
					new ClearDialogListener(StorageManager.this));
			// Not cancelable, so the dialog closes only through its two buttons.
			nBuilder.setCancelable(false);

			this.dialog = nBuilder.create();
			this.dialog.setOnShowListener(this);
			this.dialog.show();
		}
	}

	/**
	 * Holds a description of a device storage.
	 *
	 */
	public class StorageVolume{
		File directory;
		File cacheDir;
		String label;
		
		protected StorageVolume(File pDirectory, String pLabel) {
			this.directory = pDirectory;
			this.label = pLabel;
		}
		
		public File getDirectory() {
			return directory;
		}
		
		/**
		 * @return the available bytes on this storage, or -1 if they could not be determined
		 */
		public long getAvailableSpace() {
			// Available bytes are available blocks times block size; for example, 1,000 blocks of
			// 4,096 bytes give 4,096,000. A null directory or any StatFs failure lands in the
			// catch and yields -1.
			try{
				StatFs stat = new StatFs(directory.getAbsolutePath());
				long blockSize = stat.getBlockSizeLong();
				long availableBlocks = stat.getAvailableBlocksLong();
				return availableBlocks * blockSize;
	        } catch (Throwable pThrowable) {
	        	return -1;
	        }
		}
		
		/**
		 * Requires both read and write access to the directory. A null directory is never
		 * writable.
		 */
		public boolean isWritable() {
			if(directory== null)
				return false;
			if(directory.canRead() && directory.canWrite())
				return true;
			return false;
		}
		
		/**
		 * @return true if the storage state of the directory is {@link Environment#MEDIA_MOUNTED}
		 */
		public boolean isMounted() {
			if(directory== null)
				return false;
			return EnvironmentCompat.getStorageState(directory).equals(Environment.MEDIA_MOUNTED);
		}
		
		@Override
		public boolean equals(Object pObject) {
			if(this== pObject) {
				return true;
			}
			if(pObject== null) {
				return false;
			}
			// Requires the exact class, so a subclass instance is never equal to a StorageVolume.
			if(StorageVolume.class!= pObject.getClass()) {
				return false;
			}
			StorageVolume other = (StorageVolume) pObject;
			if((directory== null ||
					other.directory== null)) {
				return false;//assume that, if neither is set, the objects are not eqal.
			}else if(!directory .equals(other.directory)) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Matches equals by hashing only the directory, with 0 for a null directory.
			int result = 1;
			result = directory== null?0:directory.hashCode();
			return result;
		}
	}
	
	/**
	 * Progress dialog for a migration, built as soon as it is constructed. The positive slot holds
	 * the cancel option when cancellable is set, and clicking it cancels the task's file
	 * operation.
	 */
	static class MigrationProgressDialog implements DialogInterface.OnClickListener,
			DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
		protected MigrationTask task;
		protected AlertDialog dialog;
		protected Button positiveButton;
		protected String message;
		protected boolean cancellable;
		protected TextView fileCountView;
		protected TextView descriptionView;
		protected ProgressBar progressBar;
		
		protected MigrationProgressDialog(MigrationTask pTask, String pMsg, boolean pCan) {
			task = pTask;
			message = pMsg;
			cancellable = pCan;
			buildDialog();
		}
		
		protected void buildDialog() {

			// Built from the task's current activity. setupProgressDialog creates this dialog only
			// after finding that activity non-null.
			final View nDialogView =  LayoutInflater.from(task.getActivity())
					.inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(task.getActivity()), false);

			descriptionView = (TextView)nDialogView.findViewById(R.id.p4pstorageMigrationDialogDescription);
			descriptionView.setText(message);

			progressBar = (ProgressBar)nDialogView.findViewById(R.id.p4pstorageMigrationDialogProgress);
			fileCountView = (TextView)nDialogView.findViewById(R.id.p4pstorageMigrationDialogFiles);

			final AlertDialog.Builder nBuilder = new AlertDialog.Builder(task.getActivity(), R.style.AppTheme_Dialog);
			nBuilder.setView(nDialogView);
			nBuilder.setTitle(R.string.p4pstorageMigrationScreenTitle);
			// Neither back nor an outside touch closes the dialog. It closes only through the
			// cancel button or through code.
			nBuilder.setCancelable(false);

			if(cancellable)
				nBuilder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);

			nBuilder.setOnDismissListener(this);

			dialog = nBuilder.create();
			dialog.setOnShowListener(this);
			dialog.setCanceledOnTouchOutside(false);
		}

		public void updateFileCount(int pFile, int pTotoal) {
			fileCountView.setText(fileCountView.getContext().getString(R.string.p4pstorageMigrationProgressFile,
					pFile, pTotoal));
		}

		/**
		 * Sets max before progress so the new value is not clamped to the old max. For example,
		 * 512 of 1,024 shows the bar half full. This also switches the bar back from
		 * indeterminate.
		 */
		public void updateProgress2(int pProgress, int pMax) {
			progressBar.setMax(pMax);
			progressBar.setProgress(pProgress);
			progressBar.setIndeterminate(false);

			if(progressBar.getVisibility()!= View.VISIBLE){
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Can be called on every status event. It shows the dialog only when it is not already
		 * visible, and rebuilds it if the dialog is missing.
		 */
		public void show2() {
			if(dialog!= null){
				if(!dialog.isShowing())
					dialog.show();
			}else{
				buildDialog();
				dialog.show();
			}
		}

		public void showIndeterminate() {
			progressBar.setIndeterminate(true);
			if(progressBar.getVisibility()!= View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button is the cancel option, so it cancels the running file operation.
			if(which==DialogInterface.BUTTON_POSITIVE) {
				task.cancelAllChanges();
			}
		}

		@Override
		public void onShow(DialogInterface pDialog) {
			// Stored so uiEvent can enable or disable the cancel button during the delete phase.
			positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		}

		@Override
		public void onDismiss(DialogInterface pDialog) {
			//no-op
		}

	}
	
	/**
	 * Migrates the app data from the old primary storage volume to the new one.
	 */
	public static class MigrationTask extends P4PAsyncTask<StorageManager.MigrationMode, Integer, StorageManager.MigrationResult> implements EventListener, Application.ActivityLifecycleCallbacks {

		/**
		 * Sentinel progress values for updateProgress. Any other value is treated as a real
		 * progress step.
		 */
		public static final int INDETERMINATE_PROGRESS = 0;
		public static final int HIDE_PROGRESS = -1;
		
		public static final int MAX_PROGRESS = 10_000;
		/**
		 * 10 × 1024 × 1024 = 10,485,760 bytes that must stay free on the target after the copy.
		 */
		private static final long TARGET_STORAGE_SIZE_MARGIN = 10 * 1024* 1024;

		protected StorageVolume mOld;
		protected StorageVolume mNew;
		private WeakReference<Activity> mActivity;
		protected MigrationProgressDialog mProgressDialog;
		/**
		 * Last file status received. onActivityResumed replays it to rebuild the dialog in the new
		 * activity.
		 */
		protected FileOperation.StatusUpdate mFOP;
		protected FileOperation mFileOp;

		protected long mMigrationDataSize = 0;
		protected int mMigrationFilesCount = 0;

		/**
		 * Set on the UI thread in onPostExecute and read in uiEvent. Once it is set, further
		 * status events are ignored.
		 */
		protected volatile MigrationResult mMigrationStatus = null;

		private long mLastProgressUpdate = 0; 
		
		protected Activity getActivity() {
			return mActivity.get();
		}
		
		/**
		 * Updates the task's progress, but doesn't call {@link #publishProgress(Object...)} unless at least 50 ms have elapsed from the last call.
		 */
		private void updateProgress(final int pProgress, final int pTotal){
			// Sentinels always publish. Real steps are throttled to one every 50 ms or more; for
			// example, calls at 1,000 and 1,060 ms publish, and one at 1,030 ms is dropped.
			if(pProgress == INDETERMINATE_PROGRESS || pProgress == HIDE_PROGRESS)
				publishProgress(pProgress);
			else {
				final long now = System.currentTimeMillis();
				
				if(now - mLastProgressUpdate > 50) {
					publishProgress(pProgress, pTotal);
					mLastProgressUpdate = now;
				}
			}
		}
		
		/**
		 * Sets the text on the UI thread and does nothing without an activity. It writes to
		 * mProgressDialog, which must already exist when the runnable runs.
		 */
		private void updateProgressMessage(final String nMessage){
			final Activity nActivity = getActivity();
			if(nActivity== null)
				return;
			nActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.descriptionView.setText(nMessage);
					
				}
			});
		}

		/**
		 * Exceptions are swallowed, including the case where no file operation has been created
		 * yet.
		 */
		public synchronized void cancelAllChanges() {
			try{
				mFileOp.cancel(true);
			}catch(Throwable t){
				//no-op
			}
		}

		protected String getFormattedMsg(int pString) {
			return getFormattedMsg(App.get().getString(pString));
		}
		
		protected String getFormattedMsg(String pFormat) {
			// Formats the arguments in a fixed order: old label, new label, formatted data size,
			// and file count. Size and count stay 0 until prepare has run, so earlier messages
			// show zeros.
			return String.format(pFormat, mOld.label, mNew.label, StringUtils.formatSize(mMigrationDataSize), mMigrationFilesCount);
		}
		
		/**
		 * Must run before the task executes. The fields are set before the mode dialog reads the
		 * labels, and the lifecycle callbacks registered here are removed in onPostExecute.
		 */
		protected void initMigration(Activity pActivity, StorageVolume pOld, StorageVolume pNew) {
			mOld = pOld;
			mNew = pNew;
			mActivity = new WeakReference<>(pActivity);
			App.get().registerActivityLifecycleCallbacks(this);

			p4pStorageOnInitPrimaryStorageMigration(pOld, pNew);
		}

		@Override
		protected void onPreExecute() {
			//no-op
		}
		
		@Override
		protected StorageManager.MigrationResult doInBackground(MigrationMode... params){	
			// Only the first mode is used.
			MigrationMode mode = params[0];
			// The primary volume is switched before any file is touched. If the switch fails,
			// nothing is copied or deleted.
			if(!StorageManager.getInstance().setPrimaryVolume(mNew))
				return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
			
			StorageManager.MigrationResult result = p4pStorageRunPrimaryStorageDataMigration(mOld,mNew,mode);
			// Cancel and low-space results restore the old primary. Success results re-initialize
			// the download manager on the new volume's downloads folder and announce the change.
			switch(result){
				case NEW_STORAGE_COULD_NOT_BE_SELECTED:{
					//no-op
					break;
				}
				case CANCELED_CLEAN:
				case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:{
					StorageManager.getInstance().setPrimaryVolume(mOld);
					break;
				}
				case CANCELED_DIRTY:{//canceled dirty: re-set the primary
					StorageManager.getInstance().setPrimaryVolume(mOld);
					break;
				}
				case MOVE_OK:
				case DELETE_OK:
				case LEAVE_OK:{
					//update our DownloadManager.
					DownloadManager.init(App.get().getApplicationContext(),
							App.get().getStorageProvider().getDownloadsIn(
									mNew.directory));
					
					EventPoster.post("evP4PStoragePrimaryStorageChanged", mNew);
					break;
				}
			}
			return result;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... params){
			final int nProgress = params[0];
			try{
				if(nProgress == HIDE_PROGRESS){
					mProgressDialog.progressBar.setVisibility(View.GONE);
				}else if(nProgress == INDETERMINATE_PROGRESS){
					mProgressDialog.showIndeterminate();
				}else{
					final int nTotal = params[1];
					mProgressDialog.updateProgress2(nProgress, nTotal);	
				}
			}catch(Throwable t){
				//no-op
			}
		}
		

		@Override
		protected void onPostExecute(StorageManager.MigrationResult migrationStatus){
			App.get().unregisterActivityLifecycleCallbacks(this);
			mMigrationStatus = migrationStatus;
			//open an alert dialog to show the result.
			p4pStorageOnPrimaryStorageMigrationDone(mOld,mNew,mMigrationStatus);
		}

		@Override
		public void onActivityCreated(Activity pActivity, Bundle pBundle) {
			//no-op
		}

		@Override
		public void onActivityStarted(Activity pActivity) {
			//no-op
		}

		@Override
		public void onActivityResumed(Activity pActivity) {
			// Any resumed activity becomes the host. mFOP is cleared first, so the replayed event
			// builds a fresh StatusUpdate from the saved arguments and shows a dialog in the new
			// activity.
			mActivity = new WeakReference<Activity>(pActivity);
			if(mFOP!= null) {
				Object[] nFOPArgs = mFOP.args;
				mFOP = null;
				uiEvent("eventFileCopyStatuUpdate",nFOPArgs);
			}
		}

		@Override
		public void onActivityPaused(Activity pActivity) {
			//no-op
		}

		@Override
		public void onActivityStopped(Activity pActivity) {
			// Reacts only when the host activity stops. It dismisses the dialog and drops the
			// reference, so status updates are skipped until another activity resumes.
			if(pActivity == mActivity.get()){
				if(mProgressDialog!= null && mProgressDialog.dialog!= null && mProgressDialog.dialog.isShowing()) {
					mProgressDialog.dialog.dismiss();
				}
				//don't keep the stopped activity
				mActivity.clear();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity pActivity, Bundle pOutBundle) {
			//no-op
		}

		@Override
		public void onActivityDestroyed(Activity pActivity) {
			//no-op
		}
		
		/**
		 * A missing or unmounted old volume skips the question and leaves old data untouched.
		 * Otherwise the choice dialog is posted to the main looper so it is built on the UI
		 * thread.
		 */
		public void p4pStorageOnInitPrimaryStorageMigration(final StorageVolume pOld, final StorageVolume pNew) {
			StorageVolume nOldLoc = pOld;
			if(nOldLoc== null|| !nOldLoc.isMounted()) {
				proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder nBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
					nBuilder.setTitle(App.get().getString(R.string.p4pstorageChooseMigrationMode));
					nBuilder.setMessage(Html.fromHtml(String.format(App.get().getString(R.string.p4pstorageChooseMigrationModeDescription),
							pOld.label, pNew.label)));

					// Positive means move, neutral means delete, and negative means leave. Each
					// option starts the migration before closing the dialog.
					nBuilder.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface pDialog, int pWhich) {
							proceedWithMigration(MigrationMode.MOVE_OLD_TO_NEW);
							pDialog.dismiss();
						}
					});
					
					nBuilder.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface pDialog, int pWhich) {
							proceedWithMigration(MigrationMode.DELETE_OLD);
							pDialog.dismiss();				
						}
					});
					
					nBuilder.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface pDialog, int pWhich) {
							proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);	
							pDialog.dismiss();						
						}
					});
					nBuilder.create().show();	
				}
			});
			
		}

		/**
		 * Without a host activity, neither the alert nor evAppInitDone is sent. Otherwise
		 * evAppInitDone is posted right away, without waiting for the alert to be closed.
		 */
		public void p4pStorageOnPrimaryStorageMigrationDone(final StorageVolume pOld, final StorageVolume pNew,
				final MigrationResult pResult) {
			Activity nActivity = getActivity();
			if(nActivity== null) {
				return;
			}else {
				nActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(mProgressDialog!= null && mProgressDialog.dialog!= null && mProgressDialog.dialog.isShowing()) {
							mProgressDialog.dialog.dismiss();
						}
						AlertDialog.Builder nAlertBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
						
						nAlertBuilder.setCancelable(false);
						switch (pResult) {
						case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:{
							nAlertBuilder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
							break;
						}
						case NEW_STORAGE_COULD_NOT_BE_SELECTED:{
							nAlertBuilder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
							break;
						}
						case MOVE_OK:{
							nAlertBuilder.setTitle(R.string.p4pstorageSuccessDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
							break;
						}
						case DELETE_OK:{
							nAlertBuilder.setTitle(R.string.p4pstorageSuccessDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
							break;
						}
						case LEAVE_OK:{
							nAlertBuilder.setTitle(R.string.p4pstorageSuccessDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
							break;
						}
						case CANCELED_CLEAN:{
							nAlertBuilder.setTitle(R.string.p4pstorageCanceledDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
							break;
						}
						case CANCELED_DIRTY:{
							nAlertBuilder.setTitle(R.string.p4pstorageCanceledDialogTitle);
							nAlertBuilder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
							break;
						}
						}
						
						// The Ok button only closes the alert.
						nAlertBuilder.setPositiveButton("Ok", null);

						Dialog nDialog = nAlertBuilder.create();
						nDialog.setCanceledOnTouchOutside(false);
						nDialog.show();
					}
				});
				
				EventPoster.post("evAppInitDone", App.get().getCurrentAppContext());
			}
		}

		/**
		 * Runs on the background thread, and pTotal carries the mode. The leave mode returns at
		 * once without touching any files.
		 */
		public MigrationResult p4pStorageRunPrimaryStorageDataMigration(StorageVolume pOld, StorageVolume pNew,
				StorageManager.MigrationMode pTotal) {
			if(pTotal == StorageManager.MigrationMode.LEAVE_OLD_UNTOUCHED)
				return MigrationResult.LEAVE_OK;

			updateProgress(INDETERMINATE_PROGRESS, 0);

			updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

			if(pTotal == StorageManager.MigrationMode.MOVE_OLD_TO_NEW){
				long nFreeSpace;
				
				//copy
				//detect data
				File f1 = App.get().getStorageProvider().getDownloadsIn(pOld.directory);
				// Both folders are resolved through the storage provider, so only the downloads
				// folder inside each volume is copied.
				File f2 = App.get().getStorageProvider().getDownloadsIn(pNew.directory);
					
				//The target file must exist.
				f2.mkdirs();
				
				mFileOp  = FileOperation.createCopy(f1,
						f2);
				
				//copy all files and surface the progress to the updateProgress() method.
				EventPoster.register("eventFileCopyStatuUpdate", this);
				
				//reserve some space for us to run the app, not only for the files
				nFreeSpace = mNew.getAvailableSpace() - TARGET_STORAGE_SIZE_MARGIN;
				
				// Size and count are recorded right after prepare, so that every result message
				// can show them.
				boolean nCheckOk = mFileOp.prepare();
				
				mMigrationDataSize = mFileOp.getTotalSize();
				mMigrationFilesCount = mFileOp.getFileCount();
				
				// A cancel during prepare maps to a clean or dirty result. A cancel with any other
				// status falls through to the low-space check.
				if(!nCheckOk&&mFileOp.isCanceled()){
					//canceled
					if(mFileOp.getStatus() == FileOperation.Status.CANCELED){
						return MigrationResult.CANCELED_CLEAN;
					}else if(mFileOp.getStatus() == FileOperation.Status.CANCELED_DIRTY){
						return MigrationResult.CANCELED_DIRTY;
					}
				}
				// A failed prepare, or a total larger than the budget, is reported as low space;
				// for example, 600 MiB of data against a 490 MiB budget. The copy never starts in
				// either case.
				if(!nCheckOk || nFreeSpace < mFileOp.getTotalSize()) {
					return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
				}

				mFileOp.start(false);
				
				// The outcome is read right after start returns.
				boolean nRet = mFileOp.isSuccess();
				
				if(nRet)
					return MigrationResult.MOVE_OK;
				
				//canceled
				if(mFileOp.getStatus() == FileOperation.Status.CANCELED)
					return MigrationResult.CANCELED_CLEAN;
				else if(mFileOp.getStatus() == FileOperation.Status.CANCELED_DIRTY)
					return MigrationResult.CANCELED_DIRTY;
				
				// Any failure that is not a cancel is reported as low space.
				return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
				
			}else if(pTotal == StorageManager.MigrationMode.DELETE_OLD){
				//Delete old files to delete space. new storage only gets used for its caches.
				File f1 = App.get().getStorageProvider().getDownloadsIn(pOld.directory);

				// The delete branch has no space check. Only the old downloads folder is removed,
				// and the new volume stays empty.
				mFileOp  = FileOperation.createDelete(f1);

				EventPoster.register("eventFileCopyStatuUpdate", this);
				
				if(!mFileOp.prepare()&&mFileOp.isCanceled()){
					//canceled
					if(mFileOp.getStatus() == FileOperation.Status.CANCELED)
						return MigrationResult.CANCELED_CLEAN;
					else if(mFileOp.getStatus() == FileOperation.Status.CANCELED_DIRTY)
						return MigrationResult.CANCELED_DIRTY;
				}
				
				mMigrationDataSize = mFileOp.getTotalSize();
				mMigrationFilesCount = mFileOp.getFileCount();
				mFileOp.start(true);

				boolean nCopyResult = mFileOp.isSuccess();

				if(nCopyResult)
					return MigrationResult.DELETE_OK;
				
				if(mFileOp.getStatus() == FileOperation.Status.CANCELED)
					return MigrationResult.CANCELED_CLEAN;
				else if(mFileOp.getStatus() == FileOperation.Status.CANCELED_DIRTY)
					return MigrationResult.CANCELED_DIRTY;
			}
			// Reached by the leave mode and by a delete that neither succeeded nor ended in a
			// cancel status.
			return MigrationResult.LEAVE_OK;
		}
	
		/**
		 * Move and delete show a cancellable progress dialog, while leave shows none. Downloads
		 * and PDF tasks are stopped before the task is queued, so they are not running when files
		 * start to move.
		 */
		protected void proceedWithMigration(MigrationMode pMode) {
			switch(pMode){
				case MOVE_OLD_TO_NEW:{
					setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
					
					break;
				}
				case DELETE_OLD:{
					setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
					break;
				}
			}
			
			//cancel all running pdf tasks
			Context nContext = App.get();
			// Any failure starting the PDF service is ignored, and the migration continues.
			try{
				Intent nIntent = new Intent(nContext.getApplicationContext(), PdfPPDService.class);
				nIntent.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
				nIntent.putExtra("ppdFlagCancel", true);
				nContext.startService(nIntent);
			}catch(Throwable t){
				//no-op
			}
	
			DownloadManager.getInstance().stopAll();
			
			EventPoster.post("evP4PStoragePrimaryStorageWillChange", this);
			executeOnZipDownloadExecutor(pMode);
		}
		
		/**
		 * Each call replaces mProgressDialog with a new dialog. Nothing happens when there is no
		 * activity.
		 */
		protected void setupProgressDialog(final String pMessage, final boolean pCancellable) {
			Activity nActivity = getActivity();
			if(nActivity== null)
				return;
			nActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog = new MigrationProgressDialog(MigrationTask.this, pMessage, pCancellable);
					mProgressDialog.show2();				
				}
			});
		}
		
		@Override
		public boolean uiEvent(final String pAction, Object pData) {
			if(pAction.equals("eventFileCopyStatuUpdate")){
				//get progress update, write progress update.
				if(mMigrationStatus!= null)
					return false;

				if(getActivity() == null)
					return true;

				// The first event creates the StatusUpdate from its own data. Every event, the
				// first included, is then applied through update.
				if(mFOP == null)
					mFOP = new FileOperation.StatusUpdate((Object[])pData);

				if(!mFOP.update((Object[])pData)) {
					return false;
				}

				switch(mFOP.phase){
					case COLLECTING:{
						mProgressDialog.show2();
						if(mFOP.phaseChanged){
							//Indeterminate progress
							mProgressDialog.showIndeterminate();
						}

						// While files are being collected, the count is shown as total of total.
						mProgressDialog.updateFileCount(mFOP.totalFiles,
								mFOP.totalFiles);
						return true;
					}
					case COPYING:{
						mProgressDialog.show2();
						if(mFOP.phaseChanged){
							updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
						}
						mProgressDialog.updateFileCount(mFOP.processedFiles,
								mFOP.totalFiles);

						// Sizes are shown in KiB (>>10) so that large byte counts fit in an int;
						// for example, 3,221,225,472 bytes become 3,145,728.
						mProgressDialog.updateProgress2((int)(mFOP.processedSize>>10),
								(int)(mFOP.totalSize >>10));

						return true;
					}
					case DELETE_ALL:{

						mProgressDialog.show2();
						if(mFOP.phaseChanged) {
							updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
							// Cancel stays enabled in the delete phase only when the operation
							// itself is a delete. A delete phase inside a copy disables it.
							mProgressDialog.positiveButton.setEnabled(mFOP.operation.getType() == FileOperation.Type.DELETE);
						}
						mProgressDialog.updateFileCount(mFOP.processedFiles,
								mFOP.totalFiles);
						mProgressDialog.updateProgress2((int)(mFOP.processedSize>>10),
								(int)(mFOP.totalSize>>10));
						return true;
					}
					case RETRYING_PRIVILIGED:{
						if(mFOP.phaseChanged){
							setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false);
						}
						// Shows the remaining count: with 40 files and 10 processed, it shows 30
						// of 40.
						mProgressDialog.updateFileCount(mFOP.totalFiles-mFOP.processedFiles,
								mFOP.totalFiles);
						mProgressDialog.updateProgress2(mFOP.totalFiles-mFOP.processedFiles,
								mFOP.totalFiles);
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Chosen in the mode dialog and passed to the task as its only parameter.
	 */
	enum MigrationMode{
		LEAVE_OLD_UNTOUCHED,
		MOVE_OLD_TO_NEW,
		DELETE_OLD
	}
	
	/**
	 * Returned by doInBackground. It decides whether the old primary is restored and which result
	 * text the alert shows.
	 */
	enum MigrationResult{
		MOVE_OK,
		DELETE_OK,
		LEAVE_OK,
		NEW_STORAGE_COULD_NOT_BE_SELECTED,
		MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
		CANCELED_CLEAN,
		CANCELED_DIRTY
	}
}
