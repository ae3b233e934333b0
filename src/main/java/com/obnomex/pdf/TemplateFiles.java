package com.obnomex.pdf;

import com.obnomex.p4p.core.App;

import java.io.File;

/**
 * Where the HTML templates of the article view are unpacked: one folder for the default template
 * and one per group.
 */
public class TemplateFiles {

	protected static File getTemplatesDir() {
		return new File(App.get().getFilesDir(), "avTemplates");
	}

	public static File getDefaultTemplate() {
		return new File(getTemplatesDir(), "default");
	}

	public static File getTemplate(int groupId) {
		return new File(getTemplatesDir(), Integer.toString(groupId));
	}
}
