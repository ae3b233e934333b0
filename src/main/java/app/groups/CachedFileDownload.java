/*
 * Unpacks the zip response into the target path instead of saving it as one file. It then applies
 * the same timestamp bookkeeping as the base class, so isUpToDate works unchanged on the unpacked
 * target.
 */
package app.groups;

import com.obnomex.p4p.core.P4pHttp.Response;
import com.obnomex.p4p.core.P4pHttp.ResponseProcessor;
import com.obnomex.p4p.core.P4pHttp.UnzipProcessor;
import com.obnomex.util.FileUtils;

import java.text.ParseException;

public class CachedFileDownload extends CachedDownload
{

	protected CachedFileDownload( String key, String url, String modified )
	        throws ParseException
	{
		super( key, url, modified );
	}


	@Override
	protected ResponseProcessor createDownloadRequest()
	{
		return
		        new UnzipProcessor( getFile() )
		        {

			        @Override
			        public Response processResponse( Response resp )
			        {
				        super.processResponse(
			        			resp );

				        if ( resp != null && resp.isComplete() )
				        {
					        // Success is reported only once the modified time is stamped on the
					        // target, because isUpToDate compares against that stamp.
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
						// Here the leftover target may be a directory of unpacked entries, so
						// either kind gets its time reset to zero to force a fresh download.
						if ( ( getFile().isDirectory() || getFile().isFile() ) && getFile().exists() )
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


}
