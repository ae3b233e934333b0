/*
 * Base activity that passes push-open and notification intents to their handlers on create, on a
 * new intent and on start, and ties a storage watcher to the start and stop callbacks. It finishes
 * at once when the session reports that the app is exiting. It also offers checks for whether UI
 * events can still be handled and whether the smartphone or the tablet layout applies.
 */
package com.obnomex.p4p.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.download.StorageManager;
import app.push.PushEventManager;
import lib.common.permissions.SyncLock;

import com.obnomex.paylib.PayProvider;

import java.util.Objects;

import net.netzindianer.lr.R;

public class P4PBaseActivity extends AppCompatActivity {

    protected StorageManager.StorageWatcher mStorageMonitor;

    public boolean canHandleUIEvent() {
        // Returns false once the activity is finishing or destroyed, so callbacks can skip UI
        // work.
        if (isDestroyed() || isFinishing()) {
            return false;
        }
        return true;
    }

    public boolean isSmartphoneUi() {
        // Read from a boolean resource; isTabletUi is always its negation.
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PayProvider.getInstance() != null) {
            Objects.requireNonNull(PayProvider.getInstance());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate does not return after finish, so the watcher below is still created and onStart
        // and onStop do not meet a null mStorageMonitor.
        if (App.getInstance().getSession().isExiting()) {
            finish();
        }

        /* handle the push intent */
        PushEventManager.get().processPushOpen(this, getIntent());
        // Relies on the main-process init of App; the notification dispatcher is null elsewhere.
        App.getInstance().getNotificationDispatcher().handleIntent(getIntent());

        // One watcher for each activity instance, started in onStart and stopped in onStop.
        mStorageMonitor = StorageManager.createWatcher(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushEventManager.get().processPushOpen(this, intent);
        App.getInstance().getNotificationDispatcher().handleIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestId, String[] permissionList, int[] grantResults) {
        // The empty block waits until no other thread holds the lock before the result is passed
        // on.
        synchronized (SyncLock.getLock()) {
        }
        super.onRequestPermissionsResult(permissionRequestId, permissionList, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartStorageMonitor();


        /* handle the push intent */
        PushEventManager.get().processPushOpen(this, getIntent());
        // The current intent is passed again on every start, so the handlers can see the same
        // intent more than once; after onNewIntent, getIntent still returns the original intent
        // unless setIntent was called.
        App.getInstance().getNotificationDispatcher().handleIntent(getIntent());
    }

    /**
     * Subclasses can override this and onStopStorageMonitor to change when the watcher runs,
     * keeping the two calls paired.
     */
    protected void onStartStorageMonitor() {
        mStorageMonitor.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopStorageMonitor();
    }

    protected void onStopStorageMonitor() {
        mStorageMonitor.onStop();
    }
}
