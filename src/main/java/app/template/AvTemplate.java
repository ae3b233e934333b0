/*
 * Reads an HTML template from `baseDir`, preferring index.html and falling back to template.html.
 * It replaces the base URL marker and records every `{{name}}` placeholder as a `TemplateBlock`.
 * `loadToWebView` fetches or builds a `TemplatePage` per article in `pageCache`. The page fills
 * each placeholder from the article's attributes, then appends a font-size style taken from
 * `fontSizes`. The resulting HTML is loaded into the `WebView`. The most recently applied font
 * index is kept on the template so new pages start with it.
 */
package app.template;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvTemplate {

	static final private String TAG = "a";
	private String baseUrl;
	protected String html;
	protected List<TemplateBlock> blocks;
	protected File imageDir;
	protected File baseDir;
	protected String imageBaseUrl;
	protected File templateFile;
	protected Pattern placeholderPattern = null;
	/**
	 * Keyed by the article object itself, so each article's filled HTML is built once and reused
	 * on later loads.
	 */
	protected HashMap<Object, TemplatePage> pageCache;
	protected String[] fontSizes;
	protected int fontSizeIndex = 0;

	public AvTemplate(File baseDir, File imageDir,
			String[] fontSizeStrings, int fontSize) {
		pageCache = new HashMap<Object, TemplatePage>();

		this.baseDir = baseDir;
		// The trailing slash here matches the slash that the marker replacement below removes.
		baseUrl = "file://" + this.baseDir.getAbsolutePath() + "/";
		templateFile = new File(this.baseDir, "index.html");
		if (!templateFile.exists()) {
			templateFile = new File(this.baseDir, "template.html");
		}
		this.imageDir = imageDir;
		imageBaseUrl = "file://" + this.imageDir.getAbsolutePath() + "/";
		fontSizes = fontSizeStrings;
		fontSizeIndex = fontSize;

		html = StringUtils.readFileToString(templateFile);
		html = html.replace("{{AV_TEMPLATE_BASE_URL}}/", baseUrl);
		
		if(placeholderPattern == null) {
			// Matches a double-braced name containing no '<', '>', '{' or '}'. A placeholder that
			// appears twice yields two blocks, and the first block's replacement already covers
			// both occurrences.
			placeholderPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
		}
		Matcher placeholderMatcher = placeholderPattern.matcher(html);
		List<TemplateBlock> blockList = new ArrayList<TemplateBlock>();
		while (placeholderMatcher.find()) {
			blockList.add(this.new TemplateBlock(placeholderMatcher));
		}
		blocks = blockList;
	}

	public File getImageDir() {
		return imageDir;
	}

	/**
	 * Entry Point, generates TemplatePage with renderedHtml
	 */
	public TemplatePage loadToWebView(PdfMedia.ArticleItem dataSource,
			WebView webView, int fontSizeIndex) {
		try {
			Objects.requireNonNull(dataSource);
			TemplatePage page = pageCache.get(dataSource);
			if (page == null) {
				page = new TemplatePage(dataSource);
				pageCache.put(dataSource, page);
			}
			// A cached page re-renders only if the requested index differs from its last one.
			page.setFontSize(fontSizeIndex);

			// Relative URLs in the page resolve against the template directory when
			// `exitRequested` is set, and against the image directory otherwise.
			String baseUrl = PdfArticleViewActivity.exitRequested ? this.baseUrl
					: imageBaseUrl;
			if (webView != null) {
				webView.loadDataWithBaseURL(baseUrl, page.renderedHtml, "text/html",
						"utf-8", null);
			}
			return page;
		} catch (Throwable t) {
			// Any failure, including a null article or a font index outside `fontSizes`, is
			// logged, and the method returns null.
			Log.d(TAG, "loadToWebView ERROR", t);
		}
		return null;
	}

	/**
	 * A Block represents the selected basic information for a Placeholder:
	 * jsonKey:	name of placeholder in json
	 * htmlKey:	{{jsonKey}}
	 * htmlBlockRegex: {{jsonKey}}  //in regex variant
	 */
	class TemplateBlock {

		String jsonKey;
		String htmlKey;
		String htmlBlockRegex;

		TemplateBlock(Matcher matcher) {
			MatchResult mr = matcher.toMatchResult();
			htmlKey = mr.group();
			// Removes two braces from each end, so "{{title}}" gives the key "title".
			jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
			// The key is inserted unquoted into the regex. "title" gives "\{\{title\}\}", which is
			// used to erase the placeholder when no value exists.
			htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
		}

		@Override
		public String toString() {
			return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey
				+ ", htmlBlockRegex=" + htmlBlockRegex + "]";
		}
	}
	
	public interface TemplateDataSource {
	}

	/**
	 * a) loads blockvalues into templateHtml from article
	 * b) (re)renders templateHtml to renderedHtml with fontsize
	 */
	public class TemplatePage {
		public String templateHtml;
		public String renderedHtml;
		protected int currentFontSizeIndex = -1;

		public TemplatePage(PdfMedia.ArticleItem dataSource) {
			// Starts from the template after base-URL substitution. Each block then rewrites this
			// page's own copy.
			templateHtml = html;
			for (int i = 0; i < blocks.size(); i++) {
				TemplateBlock block = blocks.get(i);
				String key = block.jsonKey;
				String value = dataSource.getAttribute(key);

				if (block.htmlKey.equals("{{image}}")) {
					if(value == null || value.isEmpty()) {
						// With no image value, the whole img element whose src is the image
						// placeholder is removed, including an optional closing tag, rather than
						// leaving an empty src.
						templateHtml = templateHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");						
					} else {
						// Absolute web URLs and data URIs are inserted as they are. Any other
						// value is treated as a file name inside `imageDir`.
						if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:image")) {
							templateHtml = templateHtml.replace(block.htmlKey, value);
						} else {
							// local file
							File f = new File(imageDir, value);
							if (f.exists()) {
								String url = "file://"+ f.getAbsolutePath();
								templateHtml = templateHtml.replace(block.htmlKey, url);
							} else {
								templateHtml = templateHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");								
							}
						}
					}
				}
				else if (value == null) {
					// A null attribute erases the placeholder. An empty string is inserted as
					// empty text by the branch below.
					templateHtml = templateHtml.replaceAll(block.htmlBlockRegex,
							"");
				} else {
					templateHtml = templateHtml.replace(block.htmlKey, value);
				}
			}
			// Renders with the template's last font index. `loadToWebView` then applies the
			// requested one.
			setFontSize(fontSizeIndex);
		}

		public void setFontSize(int fontSizeIndex) {
			if (this.currentFontSizeIndex == fontSizeIndex && renderedHtml != null) {
				return ;
			}
			// Each render starts again from `templateHtml`, so styles never pile up. If the
			// template has no "</html>", no style is added. With `fontSizes[1]` equal to "18px",
			// the output ends with a style setting html font-size to 18px.
			String rendered = templateHtml.replace("</html>",
				String.format(
					"<style type='text/css'>html { font-size:%1$s; }</style></html>",
					fontSizes[fontSizeIndex]));
			renderedHtml = rendered;
			this.currentFontSizeIndex = fontSizeIndex;
			// Remembered on the template so that pages created later start from the same size.
			AvTemplate.this.fontSizeIndex = fontSizeIndex;
		}
	}
}
