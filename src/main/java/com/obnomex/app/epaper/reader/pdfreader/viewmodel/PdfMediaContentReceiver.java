package com.obnomex.app.epaper.reader.pdfreader.viewmodel;

import androidx.lifecycle.ViewModelKt;

import com.obnomex.audio.content.P4PAudioContentReceiver;

import java.util.List;

import kotlinx.coroutines.d_2;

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
        // Runs in the view model's scope, so pending work is cancelled once the view model is
        // cleared.
        d_2.q(ViewModelKt.getViewModelScope(viewModel), null, null, new PdfMediaViewModel.AudioContentJob(viewModel, data, null), 3, null);

    }
}
