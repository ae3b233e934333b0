/*
 * A zipped template download that targets a template file location instead of the shared downloads
 * folder. Its key comes from the group name, or is fixed for the default template, and up-to-date
 * checks use that file's modification time.
 */
package app.groups;

import com.obnomex.pdf.TemplateFiles;

import java.io.File;
import java.text.ParseException;

public class AvTemplateDocument extends CachedFileDownload
{

	private File file;


	public AvTemplateDocument( final String url,
			final String date ) throws ParseException
	{
		super( "avTemplate-default",
				url, date );

		this.file = TemplateFiles.getDefaultTemplate();
	}


	/**
	 * Places the download next to the template file instead of in the downloads folder.
	 */
	@Override
	public File getDirectory()
	{
		return file.getParentFile();
	}


	@Override
	public File getFile()
	{
		return file;
	}


	public AvTemplateDocument( Group group ) throws ParseException
	{
		super( "avTemplate-" + group.name,
				group.templateZipUrl,
				group.templateZipModified );
		this.file = TemplateFiles.getTemplate( group.id );
	}

}
