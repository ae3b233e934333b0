/*
 * Downloads a URL once and treats the result as cached while the file's last-modified time equals
 * the modified date given at construction. createDownloadTask returns a request only when the copy
 * is stale. Its processor writes the file, stamps that date on it, and reports through the two
 * hook methods. On failure an existing file gets a zero timestamp, so the next isUpToDate check
 * fails.
 */
package app.groups;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp.FileDownloadProcessor;
import com.obnomex.p4p.core.P4pHttp.Request;
import com.obnomex.p4p.core.P4pHttp.RequestBuilder;
import com.obnomex.p4p.core.P4pHttp.Response;
import com.obnomex.p4p.core.P4pHttp.ResponseProcessor;
import com.obnomex.util.AppDateFormat;
import com.obnomex.util.FileUtils;
import com.obnomex.util.StringUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CachedDownload
{

	public final String           key;
	public final String           url;
	public final Date             modifiedDate;

	/**
	 * Expected layout of the modified string; any other layout makes the constructor throw
	 * ParseException.
	 */
	private final static SimpleDateFormat dateFormat = new AppDateFormat(
	        "yyyy-MM-dd HH:mm:ss" );


	protected CachedDownload( final String key, final String url,
	        final String modified ) throws ParseException
	{
		this.key = key;
		this.url = url;
		this.modifiedDate = dateFormat.parse( modified );
	}


	protected ResponseProcessor createDownloadRequest()
	{
		return new FileDownloadProcessor( getFile() )
		{

			@Override
			public Response processResponse( Response resp )
			{
				super.processResponse( resp );

				// Only a complete response counts. Stamping the modified time is what marks the
				// file as cached, so a failed stamp is reported as a failure.
				if ( resp != null && resp.isComplete() )
				{
					if ( FileUtils.setLastModified(
					        getFile(),
					        getModifiedMillis() ) )
					{
						onDownloadSucceeded();
					}
					else
					{
						onDownloadFailed();
					}
				}
				else
				{
					// A null or incomplete response may leave a partial file. Resetting its time
					// to zero keeps isUpToDate false, so the file is fetched again.
					if ( getFile().exists() )
					{
						onDownloadFailed();
						FileUtils
						        .setLastModified(
						                getFile(),
						                0 );
					}
					else {
						onDownloadFailed();
					}

				}
				return resp;
			}
		};
	}



	protected void onDownloadFailed()
	{
	}


	protected void onDownloadSucceeded()
	{
	}


	protected long getModifiedMillis()
	{
		// Drops the milliseconds, e.g. 1700000000789 becomes 1700000000000, so the value compared
		// in isUpToDate has whole-second precision.
		return modifiedDate
		        .getTime() / 1000
		        * 1000;
	}


	public File getDirectory()
	{
		return App.get()
		        .getStorageProvider()
		        .getDownloadsFolder();
	}


	public File getFile()
	{
		// The file name is the decimal hash of the URL, so instances with the same URL resolve to
		// the same file.
		return new File(
		        getDirectory(),
		        hashCode() + "" );
	}


	public Request createDownloadTask()
	{

		getFile();

		// Returns null for a missing or empty URL, or when the cached copy already matches;
		// callers must check for null before enqueueing.
		if ( this.url != null && this.url.length() > 0 && !isUpToDate() )
		{
			final RequestBuilder builder = App.get()
			        .getP4pHttp()
			        .getRequest( this.url );
			builder.setProcessor( createDownloadRequest() );
			return builder.build();
		}
		return null;
	}


	public String getHash()
	{
		// The hash is computed only for a current copy; a stale or missing file yields null.
		if ( this.isUpToDate() )
		{
			return StringUtils.getFileHash( this.getFile() );
		}
		return null;
	}


	@Override
	public int hashCode()
	{
		return Objects.hash( url );
	}


	public final boolean isUpToDate()
	{
		final File file = getFile();
		if ( file == null )
		{
			return false;
		}
		final boolean isFile = file.isFile();
		final boolean isDir = file.isDirectory();
		// A path that is neither a file nor a directory counts as not cached; directories pass
		// this check as well as files.
		if ( !isFile && !isDir || !file.exists() )
		{
			return false;
		}
		// Needs exact equality with the truncated date; any other time, including the zero written
		// after a failed download, means stale.
		return FileUtils.getLastModified( file ) == this.getModifiedMillis();
	}
}
