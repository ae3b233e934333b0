/*
 * Lets the user edit a filter passed in its arguments through a builder, then posts the outcome as
 * an event when dismissed.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.uilib.BaseDialogFragment;

import java.util.Objects;

import net.netzindianer.lr.R;

public class TmgsFilterDialogFragment extends BaseDialogFragment {

    protected TMGSFilter filter;
    protected TMGSFilter.Builder builder;

    @Override
    public final boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onCreate(final Bundle b) {
        super.onCreate(b);

        // The filter argument is required; requireNonNull makes creation fail at once when it is
        // absent.
        filter = getArguments().getParcelable("FILTER_OBJ");
        Objects.requireNonNull(filter);

        builder = new TMGSFilter.Builder(filter);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        TMGSFilter ret_val = null;
        // The event carries null when the edited filter equals the original, and the built filter
        // otherwise, under the event name taken from the arguments.
        if (!builder.filter.equals(builder.original)) {
            ret_val = builder.build();
        }

        EventPoster.post(getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), ret_val);

    }
}
