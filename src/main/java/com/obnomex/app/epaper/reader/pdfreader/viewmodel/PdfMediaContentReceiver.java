/*
 * Takes audio content lists from the P4PAudioContentReceiver listener callback and hands each one
 * to PdfMediaViewModel by launching an AudioContentJob coroutine in that view model's scope.
 */
package com.obnomex.app.epaper.reader.pdfreader.viewmodel;

import androidx.lifecycle.ViewModelKt;

import com.obnomex.audio.content.P4PAudioContentReceiver;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Hands received audio content to the view model, processed in the view model's scope.
 */
public final class PdfMediaContentReceiver implements P4PAudioContentReceiver.ContentListener {
    public final PdfMediaViewModel viewModel;

    /**
     * Constructor
     * @param viewModel
     */
    public PdfMediaContentReceiver(PdfMediaViewModel viewModel) {
        super();
        this.viewModel = viewModel;
    }

    @Override
    public final void onContentReceived(final List data) {
        // Returns as soon as the job is launched, and the job runs later under viewModelScope, so
        // it is cancelled once the view model is cleared.
        BuildersKt.launch(ViewModelKt.getViewModelScope(viewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PdfMediaViewModel.AudioContentJob(viewModel, data, null));

    }
}
