/*
 * Base for an externally checked subscription that is re-verified remotely, cached on disk and
 * tolerated offline for limited windows. checkStatus calls the subclass's fetchStatus up to three
 * times. Depending on the result it records a validation time, deletes the stored state or starts
 * a grace period. needsCheck and isInGracePeriod read those two timestamps to decide whether to
 * check again and whether access still holds. load and save keep the timestamps and the subclass
 * data in a per-id file opened with the access-model password; subclasses must read their extra
 * data in the order they write it.
 */
package app.groups;

import app.access.DocAccessChecker;

import com.obnomex.app.externalabo.ExternalAboSession;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

public abstract class ExternalAbo implements DocAccessChecker
 {
    public enum AboStatus
    {
        VALID,
        INVALID,
        FAILED_TO_CHECK,
    };

    /**
     * Time of the last VALID check; null when never validated, and stored as 0 on disk.
     */
    protected Date                       validatedAt = null;
	/**
	 * Start of the grace window that opens when a validation can no longer be confirmed; null
	 * while none is running.
	 */
	protected Date                       graceStartedAt = null;
	/**
	 * Set when created logged in and cleared after the first successful check, so the tracker can
	 * tell a fresh login from a repeat validation. While it is set, an INVALID result reports no
	 * logout.
	 */
	private boolean                      pendingLoginTracking;
	private int                          id;
	private boolean                      active;

	public ExternalAbo(
			int id,
			boolean loggedIn )
	{
		// Negative ids are rejected; the id also names the storage file.
		if ( id >= 0 )
		{
			this.id = id;
			this.active = loggedIn;
			this.pendingLoginTracking = loggedIn;
		}
		else
		{
			throw new IllegalArgumentException( "supplied id must be >= 0!" );
		}
	}


	abstract protected AboStatus fetchStatus();


	abstract protected String getProductId();


	abstract protected Date getValidUntil();


	abstract protected boolean readExtra( DataInput input ) throws IOException;


	abstract protected boolean writeExtra( DataOutput output ) throws IOException;


	private File getStorageFile()
	{
		return new File( App.get().getStorageProvider().getFilesFolder(),
		                 "extabo-" + this.id );
	}


	/**
	 * Checks validity (blocking), with up to three attempts.
	 *
	 * @return {@link ExternalAbo.AboStatus} indicating the external abo's status
	 */

	public AboStatus checkStatus()
	{
		AboStatus status = AboStatus.FAILED_TO_CHECK;
		// Makes up to three attempts; a thrown exception counts as FAILED_TO_CHECK, and the loop
		// stops at the first VALID or INVALID. It also sleeps after the third failure, so with the
		// default 5000 ms a fully failing check blocks for about 15 seconds.
		for ( int i = 0; i < 3; ++i )
		{
			try
			{
				status = fetchStatus();
			}
			catch ( Throwable t )
			{
			}
			if ( status != AboStatus.FAILED_TO_CHECK )
			{
				break;
			}
			try
			{
				Thread.sleep( getRetryDelay() );
			}
			catch ( Throwable t )
			{
			}
		}

		switch ( status )
		{
			case VALID:
			{
				// A successful check clears any grace period and persists the new validation time
				// before tracking.
				this.validatedAt = this.currentTime();
				this.graceStartedAt = null;
				this.save();

				final JSONArray issueIds = new JSONArray();
				try
				{
					// Collects the ids of groups whose current issue this subscription unlocks,
					// for the login tracking call. Any failure here leaves the list partial
					// instead of aborting the check.
					for ( Group group : App.get().getCurrentAppContext().getPageConfig().getGroups() )
					{
						Issue currentIssue = group.currentIssue;
						if ( ((ExternalAboSession)this).hasDocAccess(
						        currentIssue ) )
						{
							issueIds.put( group.id );
						}
					}
				}
				catch ( Throwable t )
				{
				}
				final Date validUntil = this.getValidUntil();
				final String productId = this.getProductId();
				App.get().getAppTracker().trackExternalAboLogin(
				        this.pendingLoginTracking,
				        issueIds,
				        validUntil,
				        productId );
				this.pendingLoginTracking = false;

				break;
			}

			case INVALID:
			{
				// An invalid subscription loses its stored state and its registration with the
				// access manager.
				this.getStorageFile().delete();
				App.get().getAccessManager().removeExternalAbo(
				        this );
				if ( !this.pendingLoginTracking )
				{
					App.get().getAppTracker().trackExternalAboLogout(
					        false );
				}
				break;
			}

			case FAILED_TO_CHECK:
			{
				// Starts the grace window only on the first failed check after a validation; later
				// failures keep the original start.
				if ( this.validatedAt != null &&
				     this.graceStartedAt == null )
				{
					this.graceStartedAt = this.currentTime();
					this.save();
				}
				break;
			}

			default:
			{
				break;
			}
		}

		return status;
	}


	protected Date currentTime()
	{
		return App.get().getTruncatedDate();
	}


	public int getId()
	{
		return this.id;
	}


	public boolean isEnabled()
	{
		return this.active;
	}


	/**
	 * Starts the grace period if none has started yet.
	 *
	 * @return <code>true</code> if the last validation was less than a day ago or the grace period started less than a week ago, <code>false</code> else.
	 */

	public boolean isInGracePeriod()
	{
		// Example with validation at time 0 and no grace yet: at 20 hours the first test returns
		// true. At 30 hours the grace period starts there and the method returns true, and it
		// stays true until 30 + 168 hours. A clock behind the stored time makes a difference
		// negative, which fails the range tests.
		if ( this.validatedAt != null )
		{
			long sinceValidation = this.currentTime()
			        .getTime() - this.validatedAt.getTime();

			if ( sinceValidation >= 0 &&
			     sinceValidation < 86400000L )
			{
				return true;
			}

			// This method has a side effect: the first call after the one-day window opens the
			// grace period and saves it.
			if ( this.graceStartedAt == null )
			{
				this.graceStartedAt = this.currentTime();
				this.save();
				return true;
			}

			long sinceGrace = this.currentTime()
			        .getTime() - this.graceStartedAt.getTime();
			if ( sinceGrace >= 0 &&
			     sinceGrace < 604800000L )
			{
				return true;
			}
		}

		return false;
	}


	public int getRetryDelay()
	{
		return 5000;
	}


	public final boolean load()
	{
		final File file = this.getStorageFile();

		// Reads in the order save writes: validation time, grace start, then subclass data. Any
		// error, including a missing file, returns false and leaves the fields already read in
		// place.
		try (DataInputStream dis = new DataInputStream( FileUtils.openInputStream(
		        file,
		        App.get().getAppConfig()
		                .getAccessModelPassword().getBytes() ) ))
		{
			long validatedAtMillis = dis.readLong();
			// Zero on disk stands for null, matching save.
			if ( validatedAtMillis == 0 )
			{
				this.validatedAt = null;
			}
			else
			{
				this.validatedAt = new Date( validatedAtMillis );
			}

			long graceStartedAtMillis = dis.readLong();
			if ( graceStartedAtMillis == 0 )
			{
				this.graceStartedAt = null;
			}
			else
			{
				this.graceStartedAt = new Date( graceStartedAtMillis );
			}

			readExtra( dis );
			return true;
		}
		catch ( Throwable t )
		{
			return false;
		}
	}


	public void logout()
	{
		// Unlike the INVALID path, an explicit logout always reports to the tracker.
		this.getStorageFile()
		        .delete();
		App.get().getAccessManager()
		        .removeExternalAbo( this );
		App.get().getAppTracker().trackExternalAboLogout( true );
	}


	/**
	 * @return true unless the last successful {@link ExternalAbo#checkStatus()} call was at most a day ago and no grace period has started.
	 */

	public boolean needsCheck()
	{
		boolean result = true;
		// Unlike isInGracePeriod, this boundary is inclusive, so exactly 86400000 ms after
		// validation still needs no check. Any running grace period forces a check.
		if ( this.validatedAt != null &&
		     this.graceStartedAt == null )
		{
			long sinceValidation = this.currentTime()
			        .getTime() - this.validatedAt.getTime();

			if ( sinceValidation >= 0 &&
			     sinceValidation <= 86400000L )
			{
				result = false;
			}
		}
		return result;
	}


	public void setActive( final boolean active )
	{
		this.active = active;
	}


	public final boolean save()
	{
		final File file = this.getStorageFile();

		try (DataOutputStream dos = new DataOutputStream( FileUtils.openOutputStream(
		        file,
		        App.get().getAppConfig()
		                .getAccessModelPassword().getBytes() ) ))
		{
			// Null dates are written as 0 so that load restores them as null.
			dos.writeLong( this.validatedAt == null
			        ? 0
			        : this.validatedAt.getTime() );
			dos.writeLong( this.graceStartedAt != null
			        ? this.graceStartedAt.getTime()
			        : 0 );
			this.writeExtra( dos );
			dos.flush();
			return true;
		}
		catch ( Throwable t )
		{
			return false;
		}
	}


	@Override
	public String toString()
	{
		return "";
	}
}
