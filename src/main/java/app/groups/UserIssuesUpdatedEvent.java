/*
 * Batches user-issue update events over two seconds, then starts template downloads for the user's
 * groups. The work runs only when the group count is non-zero and differs from the previous batch.
 * A change that keeps the count the same triggers nothing.
 */
package app.groups;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.ExecutorEventAccumulator;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class UserIssuesUpdatedEvent extends ExecutorEventAccumulator
{

	protected int mLastGroupsToCheckSize = 0;


	public UserIssuesUpdatedEvent()
	{
		super( App.get().getScheduledExecutor(),
				2000L,
				"evUserIssuesUpdated" );
	}


	@Override
	protected synchronized void processAccumulatedEvents(
			List<EventAccumulator.AccumulatedEvent> aggregated )
	{
		// processingStarted and processingDone bracket every exit path, including the early
		// return.
		this.processingStarted();

		List<Group> groupsToCheck = (ArrayList<Group>) App.get().getUserIssuesManager().getUserIssuesModel().listGroupInfos( null );

		boolean anyChanges = false;

		if ( groupsToCheck.size() > 0 && groupsToCheck.size() != mLastGroupsToCheckSize)
		{
			anyChanges = true;
		}
		mLastGroupsToCheckSize = groupsToCheck.size();
		if ( !anyChanges )
		{
			this.processingDone();
			return;
		}

		for(Group g: groupsToCheck)
		{
			AvTemplateDocument avTemplate = null;
			try
			{
				// Groups without template data are skipped. A malformed modified date throws in
				// the constructor; the exception is swallowed and only that group is skipped.
				if ( g.templateZipUrl != null &&
				        g.templateZipModified != null )
				{
					avTemplate = new AvTemplateDocument( g );
				}
			}
			catch ( Throwable e )
			{
			}
			if ( avTemplate != null && !avTemplate.isUpToDate() )
			{
				avTemplate.createDownloadTask().enqueue();
			}
		}
		this.processingDone();
	}
}
