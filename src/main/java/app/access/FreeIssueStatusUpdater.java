/*
 * Runnable that records access to a free issue: it computes the date and day count for the
 * requested product and issue, adds an item through a model builder and saves it. When the saved
 * item is synced and notification was requested, it starts the issue download. The status event
 * follows in every outcome.
 */
package app.access;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

class FreeIssueStatusUpdater implements Runnable
{
 final boolean notifyOnSuccess;
 final PayLibAccessManager.FreeIssueRequest request;

 FreeIssueStatusUpdater(
    PayLibAccessManager.FreeIssueRequest request,
    boolean notifyOnSuccess
 )
 {
  this.request = request;
  this.notifyOnSuccess = notifyOnSuccess;
 }

 @Override
 public void run()
 {
  boolean success;
  try
  {
   DateAndDays when = App.get().getAccessManager().calcDateAndDays( request.product, request.issue.getDate(), request.issue );
   AccessModelBuilder builder = App.get().getAccessManager().getAccessModel().createModelBuilder();
   AccessItem item = builder.createItem( request.product, when, request.issue, "" );
   builder.save();
   success = item.sync;
   if ( success && notifyOnSuccess )
    App.get().getIssueOpener()
     .downloadIssue( request.issue, this );
  }
  catch ( Throwable e )
  {
   // ignored, the status event is posted in any case
  }
  EventPoster.post( "evFreeIssueStatusUpdate", request );
 }

}
