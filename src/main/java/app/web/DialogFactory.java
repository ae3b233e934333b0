/*
 * Builds AlertDialogs from a message resource or from text through a fluent DialogBuilder, then
 * shows them on the UI thread of the app's current activity. Button and cancel callbacks are
 * ExecutorTask objects run through execute2. The builder keeps the dialog it created and reuses it
 * on each show unless the current activity has changed. As a Runnable, its run dismisses that
 * dialog.
 */
package app.web;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ExecutorTask;

import net.netzindianer.lr.R;

public class DialogFactory {


    //utility

    public DialogBuilder createFromResource(int messageRes)
    {
        // The message is resolved from resources right away, not when the dialog is shown.
        return new DialogBuilder(App.get().getString(messageRes));
    }

    public DialogBuilder createFromText(CharSequence messageText)
    {
        return new DialogBuilder(messageText);
    }



    /**
     * Setters only store values; nothing is built until show, so setters called after a show apply
     * only when the dialog is recreated.
     */
    public class DialogBuilder implements Runnable
    {

        public DialogBuilder(CharSequence message)
        {
            this.message = message;
        }

        protected ExecutorTask positiveListener;
        protected ExecutorTask negativeListener;
        protected ExecutorTask cancelListener;

        protected CharSequence message;
        protected CharSequence title;

        protected CharSequence negativeText;
        protected CharSequence positiveText;

        protected  boolean cancelable = false;


        protected AlertDialog dialog;

        protected AlertDialog create()
        {
            // Built against the current activity with the app dialog theme, so create needs a
            // current activity to exist.
            AlertDialog.Builder builder = new AlertDialog.Builder(App.get().getCurrentActivity(), R.style.AppTheme_Dialog);

            if(message != null)
            {
                builder.setMessage(message);
            }
            if(title != null)
            {
                builder.setTitle(title);
            }


            if(positiveText != null)
            {
               // Text without a listener still adds the button; pressing it just closes the
               // dialog.
               if(positiveListener!=null)
               {
                   builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i) {

                           positiveListener.execute2();

                       }
                   });
               }
               else
               {
                   builder.setPositiveButton(positiveText, null);
               }
            }


            if(negativeText != null)
            {
                if(negativeListener!=null)
                {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            negativeListener.execute2();

                        }


                    });
                }
                else
                {
                    builder.setNegativeButton(negativeText, null);
                }
            }





            // The cancel listener runs when the dialog is cancelled, for example with back, and
            // not when a button is pressed.
            if(cancelListener != null)
            {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {


                        cancelListener.execute2();

                    }
                });
            }
            else  if(cancelable)
            {
                builder.setCancelable(false);
            }

            AlertDialog dialog = builder.create();

            if(cancelable)
            {
                dialog.setCanceledOnTouchOutside(false);
            }

            return dialog;
        }


        public DialogBuilder setCancelable(boolean b)
        {
            this.cancelable = b;
            return  this;
        }


        public DialogBuilder setNegativeButton(int negativeText, ExecutorTask listener)
        {
            // getText keeps any styling in the string resource, unlike getString.
            this.negativeText =  App.get().getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setCancelListener(ExecutorTask listener)
        {
            this.cancelListener = listener;
            return this;
        }


        public DialogBuilder setPositiveButton(int positiveText, ExecutorTask listener)
        {
            // Resolves the resource, then delegates to the CharSequence overload so both share one
            // storage path.
            setPositiveButton(App.get().getText(positiveText), listener);
            return this;
        }

        public DialogBuilder setPositiveButton(CharSequence postiveText, ExecutorTask listener)
        {
            this.positiveText =  postiveText;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setTitle(int title)
        {

            this.title = App.get().getText(title);
            return this;
        }


        public void show()
        {
            Runnable showTask = new Runnable() {
                @Override
                public void run() {

                    try {

                        // A dialog belongs to the activity it was built for, so it is rebuilt on
                        // the first show or after the current activity changes; otherwise the same
                        // dialog is shown again.
                        if ((dialog == null) || (dialog.getContext() != App.get().getCurrentActivity())) {

                            dialog = create(); // recreate for the current activity

                        }

                        // Failures in create or show are printed and not thrown, so a failed
                        // dialog never stops the caller.
                        dialog.show();

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }


                }

            };

            try {
                // Runs at once when already on the UI thread, otherwise posts; a missing current
                // activity throws here and is only logged.
                App.get().getCurrentActivity().runOnUiThread(showTask);
            } catch (Throwable t) {
                App.logError("P4PLib2", "runOnUiThread EX", t);
            }

        }


        public void run()
        {
            //dismiss
            try {
                // Errors are ignored, including a dialog never shown, which is still null here.
                dialog.dismiss();
            } catch (Throwable t)
            {

            }
        }





    }
}
