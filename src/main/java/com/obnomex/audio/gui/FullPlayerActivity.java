/*
 * Hosts the full-screen player fragment and ties it to a media browser service whose class the
 * subclasses supply. onCreate applies the theme, builds the fragment and copies the three display
 * flags from the launching intent into its arguments. It then connects the media controller and
 * adds the fragment under the tag "fullPlayer" if none is there yet; onNewIntent copies fresh
 * flags into the fragment already in the container. onStart and onStop start and stop the
 * controller, onDestroy releases it, and the activity finishes when the controller is removed.
 */
package com.obnomex.audio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.audio.MediaControllerManager;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import net.netzindianer.lr.R;

public abstract class FullPlayerActivity extends AppCompatActivity implements MediaControllerManager.MediaControllerCallback, EventListener {

    /**
     * Boolean intent extras that updateArguments copies into the fragment's arguments; an absent
     * extra counts as false.
     */
    public static final String EXTRA_SHOW_PLAYLIST = "EXTRA_SHOW_PLAYLIST";
    public static final String EXTRA_HIDE_PLAYER = "EXTRA_HIDE_PLAYER";
    public static final String EXTRA_HIDE_ALL_ARTICLES_SECTION = "EXTRA_HIDE_ALL_ARTICLES_SECTION";

    /**
     * True only between onResume and onPause; uiEvent opens dialogs only while it is set.
     */
    private boolean mIsResumed = false;

    /**
     * Overrides nothing, so the metadata that onMediaControllerCreated forwards to it has no
     * effect here, though it is still passed to the controller connection in onCreate.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p4p_audio_activity_full_player);
        Fragment fragment = createFullPlayerFragment();
        if (fragment == null) {
            finish();
        }
        updateArguments(fragment, getIntent());
        MediaControllerManager.connectWithCallback(this, savedInstanceState, getBrowserServiceClass(), this, mPlaybackCallback);
        // After recreation the fragment manager restores the earlier fragment under this tag, so a
        // new one is added only when none is present.
        if(getSupportFragmentManager().findFragmentByTag("fullPlayer") == null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.p4p_audio_fullPlayerContainer, fragment, "fullPlayer");
            transaction.commit();
        }
    }


    /**
     * In case the fragment or layout wants to customized it has to be here, else
     * {@link FullPlayerFragment} will be added.
     */
    protected Fragment createFullPlayerFragment(){
        return new FullPlayerFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        updateArguments(fragment, intent);
    }

    private void updateArguments(Fragment fragment, Intent intent){
        if (fragment == null)
            return;

        // A fresh bundle on each call, so a flag missing from the new intent, or every flag when
        // the intent is null, is dropped instead of keeping its earlier value.
        Bundle argsBundle = new Bundle();
        if (intent != null) {
            argsBundle.putBoolean(EXTRA_SHOW_PLAYLIST, intent.getBooleanExtra(EXTRA_SHOW_PLAYLIST, false));
            argsBundle.putBoolean(EXTRA_HIDE_PLAYER, intent.getBooleanExtra(EXTRA_HIDE_PLAYER, false));
            argsBundle.putBoolean(EXTRA_HIDE_ALL_ARTICLES_SECTION, intent.getBooleanExtra(EXTRA_HIDE_ALL_ARTICLES_SECTION, false));
        }
        fragment.setArguments(argsBundle);
    }
    /**
     * @return The resId of the theme to apply to the activity at onCreate.
     */
    @Override
    public int getThemeResId() {
        return R.style.Audio_Player_Theme;
    }

    protected abstract Class<? extends BaseMediaBrowserService> getBrowserServiceClass();

    protected abstract String getApplicationId();

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        finish();
    }


    @Override
    protected void onDestroy() {
        MediaControllerManager.release(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume Back; the activity's default handling runs
        // only when it returns false.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.p4p_audio_fullPlayerContainer);
        if (fragment instanceof FullPlayerFragment && ((FullPlayerFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        MediaControllerManager.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaControllerManager.stop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(BaseMediaBrowserService.getPlayer() == null)
            finish();
        mIsResumed = true;
        MediaControllerManager.enableVolumeControl(this);
        // Registered on each resume; uiEvent ignores these events while paused or finishing.
        EventPoster.register("evAudioPlayerQueueEndedPrevious", this);
        EventPoster.register("evAudioPlayerQueueEndedNext", this);
    }

    protected boolean isResumedAux() {
        return mIsResumed;
    }

    @Override
    public boolean uiEvent(String id, Object data) {
        if (!isFinishing() && isResumedAux()) {
            if (id.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || id.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {
                QueueEndedDialogFragment playerMobileDataUsageDialog = new QueueEndedDialogFragment();
                Bundle params = new Bundle();
                // When the event carries a String, it is passed on to the dialog as the article ID
                // under bundlePlayerMobileDataUsageArticleId.
                if (data instanceof String) {
                    params.putString("bundlePlayerMobileDataUsageArticleId", (String) data);
                }
                // Only the previous-end event sets bundlePreviousItem; for the next-end event the
                // key is absent.
                if (id.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
                    params.putBoolean("bundlePreviousItem", true);
                }
                playerMobileDataUsageDialog.setArguments(params);
                playerMobileDataUsageDialog.show(getSupportFragmentManager(), "playerQueueEndedDialog");
            }
            // True is returned for any event id while resumed and not finishing, including ids
            // that open no dialog.
            return true;
        }
        return false;
    }

}
