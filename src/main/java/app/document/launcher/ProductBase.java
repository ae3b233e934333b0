/*
 * Keeps downloaded brochures and publications on local storage and serves them back. saveDocument
 * parses a document's JSON into a Brochure or Publication, writes its HTML to index.html in a
 * folder named by id, and records the object in that type's index.json. loadIndex reads that file
 * back into an id-keyed map, which deleteDocument, getDocumentJson and the launcher use. Each
 * change reads the whole index, edits it in memory and writes the whole file again. The switch on
 * ProductTypes.ordinal picks the branch: ordinal 1 handles Brochure objects and ordinal 2 handles
 * Publication objects. Two helpers check connectivity and open a URL in a Custom Tab.
 */
package app.document.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.document.launcher.Brochure.BrochurePage;
import app.document.launcher.Brochure.BrochureResource;
import app.document.launcher.Publication.PublicationPage;
import app.document.launcher.Publication.PublicationResource;

import app.types.ProductTypes;

import de.sollazo.weekliwebwidgets.download.WISDownloader;

/**
 * Shared storage for downloaded documents. Each product type has a folder under filesDir/sollazo.
 * It holds index.json, which maps id to entry, and one folder per id with index.html, Pages and
 * Resources.
 */
public class ProductBase {

    /**
     * Builder state, set through ProductLauncher.ProductBuilder and read by its show method.
     */
    protected WebView webView;
    protected Activity activity;
    protected String region;
    protected String queryString;
    protected int productType;

    /**
     * Creates the folder and any missing parents and leaves an existing folder alone. A failed
     * mkdirs is only logged, for ordinals 1 and 2, and is never reported to the caller.
     */
    private static void ensureDirectory(String pPath, int productType) {
        File dir = new File(pPath);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                switch (ProductTypes.ordinal(productType)) {
                    case 1:
                        Log.e("WISBrochureProduct", "Directory: " + pPath + " was not created.");
                        break;
                    case 2:
                        Log.e("WISPublicationProduct", "Directory: " + pPath + " was not created.");
                        break;
                }
            }
        }
    }

    /**
     * Writes pContent in the platform default charset to pDirectory/pFilename, replacing any
     * existing file. Returns false instead of throwing when the folder is missing or the write
     * fails.
     */
    private static boolean writeFile(String pDirectory, String pFilename, String pContent) {
        File file = new File(pDirectory, pFilename);

        try {
            FileOutputStream f = new FileOutputStream(file);
            f.write(pContent.getBytes());
            f.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the document's folder, then drops its entry and rewrites index.json. The folder path
     * comes from the stored entry's id, so an id that is not in the index deletes no files but
     * still rewrites the index unchanged. A failed index write is only printed.
     */
    public static void deleteDocument(Context context, int productType, int id) {

        HashMap documentList = ProductBase.loadIndex(context, productType);

        switch (ProductTypes.ordinal(productType)) {

            case 1:
                Brochure doc = (Brochure) documentList.get(id);
                if (doc != null) {
                    WISDownloader.deleteRecursive(ProductBase.getBaseDirectory(context, productType) + "/" + doc.getId());
                }
                break;
            case 2:
                Publication publication = (Publication) documentList.get(id);
                if (publication != null) {
                    WISDownloader.deleteRecursive(ProductBase.getBaseDirectory(context, productType) + "/" + publication.getId());
                }
                break;
        }

        // The boxed int matches the Integer keys Gson produced from the index, so remove finds the
        // entry.
        documentList.remove(id);
        // Gson writes the Integer keys as JSON strings, for example "42", which loadIndex's type
        // token turns back into Integer.
        String brochureJson = new Gson().toJson(documentList);
        String localFileName = getBaseDirectory(context, productType) + "/index.json";

        try {
            FileWriter pFstream = new FileWriter(localFileName);
            pFstream.write(brochureJson);
            pFstream.flush();
            pFstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored entry for id as JSON via toJson. An id that is not in the index gives
     * null from get, and toJson then returns an empty JSONObject; only a JSONException yields
     * null.
     */
    public static JSONObject getDocumentJson(Context context, int productType, int id) {

        HashMap documentList = loadIndex(context, productType);

        Object o = null;
        o = documentList.get(id);
        JSONObject json = null;
        try {
            json = toJson(o, productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The keys match those saveDocument reads, including "coverImageURL" spelled that way, the pages
     * as a JSON array of their url and fileName. html, localUrl and resources are left out.
     */
    private static JSONObject toJson(Object o, int productType) throws JSONException {
        // A null entry, or an ordinal other than 1 or 2, leaves this object empty. On Android's
        // JSONObject, passing a null value to put removes the key, so an unset title or date is
        // simply absent.
        JSONObject json = new JSONObject();

        switch (ProductTypes.ordinal(productType)) {
            case 1:
                Brochure brochure = (Brochure) o;

                if (brochure != null) {
                    json.put("id", brochure.getId());
                    json.put("documentType", brochure.getDocumentType());
                    json.put("title", brochure.getTitle());
                    json.put("validFrom", brochure.getValidFrom());
                    json.put("validTo", brochure.getValidTo());
                    json.put("onlineFrom", brochure.getOnlineFrom());
                    json.put("onlineTo", brochure.getOnlineTo());
                    json.put("numberOfPages", brochure.getNumberOfPages());
                    json.put("distributorName", brochure.getDistributorName());
                    json.put("coverImageURL", brochure.getCoverImageUrl());
                    // Gson renders the page list as a JSON string, which is parsed back here so
                    // the array nests as a value instead of as a quoted string.
                    json.put("pages", new JSONArray(new Gson().toJson(brochure.getPages())));
                }
                break;
            case 2:
                Publication pub = (Publication) o;

                if (pub != null) {
                    json.put("id", pub.getId());
                    json.put("documentType", pub.getDocumentType());
                    json.put("title", pub.getTitle());
                    // Publications have no validFrom or validTo, so those keys never appear for
                    // ordinal 2.
                    json.put("onlineFrom", pub.getOnlineFrom());
                    json.put("onlineTo", pub.getOnlineTo());
                    json.put("numberOfPages", pub.getNumberOfPages());
                    json.put("distributorName", pub.getDistributorName());
                    json.put("coverImageURL", pub.getCoverImageUrl());
                    json.put("pages", new JSONArray(new Gson().toJson(pub.getPages())));
                }
                break;
        }
        return json;
    }

    /**
     * The type with ordinal 1 gives "<filesDir>/sollazo/brochure" and the type with ordinal 2 gives
     * "<filesDir>/sollazo/publication".
     */
    public static String getBaseDirectory(Context pParentActivity, int productType) {

        // Any ordinal other than 1 or 2 leaves this null, and the concatenation below then ends
        // the path in a folder named null.
        String product = null;
        switch (ProductTypes.ordinal(productType)) {
            case 1:
                product = "brochure";
                break;

            case 2:
                product = "publication";
                break;
        }

        // The folder is only named here, not created; saveDocument creates it through
        // ensureDirectory.
        return pParentActivity.getFilesDir().getPath() + "/sollazo/" + product;
    }

    /**
     * Reads index.json for the type into an id-keyed map whose values are Brochure or Publication,
     * according to the ordinal. A missing file, an IOException while reading or malformed JSON all
     * end in an empty map rather than null, so callers can always call get and put on the result.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap loadIndex(Context pParentActivity, int productType) {
        HashMap documentList = null;

        java.lang.reflect.Type collectionType = null;

        switch (ProductTypes.ordinal(productType)) {
            case 1:
                collectionType = new BrochureListToken().getType();
                break;
            case 2:
                collectionType = new PublicationListToken().getType();
                break;
        }

        try {
            final Gson gson = new Gson();
            final String localFileName = getBaseDirectory(pParentActivity, productType) + "/index.json";
            String fileContent = null;

            try {
                File indexFile = new File(localFileName);

                if (indexFile.exists()) {
                    FileInputStream stream = new FileInputStream(indexFile);
                    // The buffer is sized from available and filled by a single read, then decoded
                    // with the platform default charset, the same charset FileWriter uses when
                    // saveDocument and deleteDocument write this file.
                    int size = stream.available();
                    byte[] buffer = new byte[size];
                    stream.read(buffer);
                    stream.close();

                    fileContent = new String(buffer);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Gson returns null for a null string, which is how a missing index file turns into
            // the empty map below.
            documentList = gson.fromJson(fileContent, collectionType);
        } catch (Exception e) {
            // Parse failures are recorded only as a warning, and the method still goes on to
            // return a map.
            Log.w("WISProductServices", e.getCause());
        }
        if (documentList == null) {
            documentList = new HashMap<Integer, Brochure>();
        }

        return documentList;
    }

    /**
     * Parses pDocumentJSON, writes its html to <base>/<id>/index.html, stores the entry in
     * index.json and returns the Brochure or Publication. On a missing required key, a failed HTML
     * write or an ordinal other than 1 or 2, it returns a plain Object, which callers can tell
     * apart with instanceof. The index is rewritten in every case, and saving an id that already
     * exists replaces its entry.
     */
    public static Object saveDocument(Context context, int productType, String pDocumentJSON) {

        HashMap documentList = loadIndex(context, productType);
        Object o = new Object();
        Brochure doc = null;
        Publication publication = null;

        switch (ProductTypes.ordinal(productType)) {

            case 1:
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(pDocumentJSON);

                    doc = new Brochure();
                    // Keys read with getString or getInt are required: a missing one throws
                    // JSONException, which sets doc to null so nothing is saved.
                    doc.setId(jsonObject.getInt("id"));
                    if (jsonObject.has("documentType") && !jsonObject.isNull("documentType")) {
                        doc.setDocumentType(jsonObject.getInt("documentType"));
                    }
                    doc.setTitle(jsonObject.getString("title"));
                    doc.setValidFrom(jsonObject.getString("validFrom"));
                    doc.setValidTo(jsonObject.getString("validTo"));
                    doc.setOnlineFrom(jsonObject.getString("onlineFrom"));
                    doc.setOnlineTo(jsonObject.getString("onlineTo"));
                    doc.setNumberOfPages(jsonObject.getInt("numberOfPages"));
                    doc.setDistributorName(jsonObject.getString("distributorName"));
                    doc.setCoverImageUrl(jsonObject.getString("coverImageURL"));
                    doc.setHtml(jsonObject.getString("html"));

                    // The URL is built from the base folder path and the id, and openDocument
                    // later loads it straight from the stored entry.
                    String localUrl = getBaseDirectory(context, productType) + "/" + doc.getId() + "/";
                    doc.setLocalUrl("file:///" + localUrl + "index.html");

                    JSONArray pages = jsonObject.getJSONArray("pages");

                    ArrayList<BrochurePage> pageList = new ArrayList<BrochurePage>();

                    for (int i = 0; i < pages.length(); i++) {
                        BrochurePage bp = new BrochurePage();
                        @SuppressWarnings("unused")
                        int pageNumber = pages.getJSONObject(i).getInt("page");
                        bp.setUrl(pages.getJSONObject(i).getString("url"));
                        bp.setFileName(pages.getJSONObject(i).getString("fileName"));
                        pageList.add(bp);
                    }

                    doc.setPages(pageList);

                    // resources is required as well, even when it is empty; an absent key throws
                    // and discards the parsed brochure.
                    JSONArray resources = jsonObject.getJSONArray("resources");

                    ArrayList<BrochureResource> resourceList = new ArrayList<BrochureResource>();

                    for (int i = 0; i < resources.length(); i++) {
                        BrochureResource br = new BrochureResource();
                        br.setUrl(resources.getJSONObject(i).getString("url"));
                        br.setFileName(resources.getJSONObject(i).getString("fileName"));
                        resourceList.add(br);
                    }

                    doc.setResources(resourceList);
                } catch (JSONException e1) {

                    e1.printStackTrace();
                    doc = null;
                }

                if (doc != null) {
                    // This is the document's own folder, <base>/<id>. The two ensureDirectory
                    // calls below create it as the parent of Pages and Resources before index.html
                    // is written into it; without them writeFile would find no folder.
                    String localFileName = getBaseDirectory(context, productType) + "/" + doc.getId();

                    String pages = localFileName + "/" + "Pages";
                    ensureDirectory(pages, productType);

                    String resources = localFileName + "/" + "Resources";
                    ensureDirectory(resources, productType);

                    if (!writeFile(localFileName, "index.html", doc.getHtml())) {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    } else {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");

                        // After this the markup exists only in index.html; clearing it keeps the
                        // page out of index.json, where Gson stores an empty string instead.
                        doc.setHtml("");
                        // The entry is added only after index.html is written, so a failed write
                        // leaves any earlier entry for this id as it was.
                        documentList.put(doc.getId(), doc);
                        o = doc;
                    }
                }
                break;
            case 2:

                JSONObject publicationObject = null;
                try {
                    publicationObject = new JSONObject(pDocumentJSON);

                    publication = new Publication();
                    publication.setId(publicationObject.getInt("id"));
                    // Unlike brochures, publications carry no validFrom or validTo, and
                    // distributorName is optional here as well.
                    if (publicationObject.has("documentType") && !publicationObject.isNull("documentType")) {
                        publication.setDocumentType(publicationObject.getInt("documentType"));
                    }

                    publication.setTitle(publicationObject.getString("title"));
                    publication.setOnlineFrom(publicationObject.getString("onlineFrom"));
                    publication.setOnlineTo(publicationObject.getString("onlineTo"));
                    publication.setNumberOfPages(publicationObject.getInt("numberOfPages"));
                    if (publicationObject.has("distributorName") && !publicationObject.isNull("distributorName")) {
                        publication.setDistributorName(publicationObject.getString("distributorName"));
                    }

                    publication.setCoverImageUrl(publicationObject.getString("coverImageURL"));
                    publication.setHtml(publicationObject.getString("html"));

                    String localUrl = getBaseDirectory(context, productType) + "/" + publication.getId() + "/";
                    publication.setLocalUrl("file:///" + localUrl + "index.html");

                    JSONArray pages = publicationObject.getJSONArray("pages");

                    ArrayList<PublicationPage> pageList = new ArrayList<PublicationPage>();

                    for (int i = 0; i < pages.length(); i++) {
                        PublicationPage bp = new PublicationPage();
                        @SuppressWarnings("unused")
                        int pageNumber = pages.getJSONObject(i).getInt("page");
                        bp.setUrl(pages.getJSONObject(i).getString("url"));
                        bp.setFileName(pages.getJSONObject(i).getString("fileName"));
                        pageList.add(bp);
                    }

                    publication.setPages(pageList);

                    JSONArray resources = publicationObject.getJSONArray("resources");

                    ArrayList<PublicationResource> resourceList = new ArrayList<PublicationResource>();

                    for (int i = 0; i < resources.length(); i++) {
                        PublicationResource br = new PublicationResource();
                        br.setUrl(resources.getJSONObject(i).getString("url"));
                        br.setFileName(resources.getJSONObject(i).getString("fileName"));
                        resourceList.add(br);
                    }

                    publication.setResources(resourceList);
                } catch (JSONException e1) {

                    e1.printStackTrace();
                    publication = null;
                }

                if (publication != null) {
                    String localFileName = getBaseDirectory(context, productType) + "/" + publication.getId();

                    String pages = localFileName + "/" + "Pages";
                    ensureDirectory(pages, productType);

                    String resources = localFileName + "/" + "Resources";
                    ensureDirectory(resources, productType);

                    if (!writeFile(localFileName, "index.html", publication.getHtml())) {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    } else {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");

                        // As in the brochure branch, the markup is cleared before the entry is
                        // stored.
                        publication.setHtml("");
                        documentList.put(publication.getId(), publication);
                        o = publication;
                    }
                }
                break;
        }

        // Reached on both success and failure, so the index file is rewritten even when nothing
        // changed. An IOException here is only printed, which leaves the saved HTML without an
        // index entry on disk.
        String brochureJson = new Gson().toJson(documentList);
        String localFileName = getBaseDirectory(context, productType) + "/index.json";

        try {
            FileWriter pFstream = new FileWriter(localFileName);
            pFstream.write(brochureJson);
            pFstream.flush();
            pFstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Returns true when any network reported as WIFI or MOBILE is connected, and false otherwise,
     * including when the list is empty. A null context is treated as online.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (context == null) {
            return true;
        }

        boolean result = false;


        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {

            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    result = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    result = true;

        }

        return result;

    }

    public static void openInBrowser(Activity pParentActivity, String pUrlString) {

        // Opens the URL in a Custom Tab built with default options, started directly on the given
        // activity with no extra launch options.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        Uri uri = Uri.parse(pUrlString);
        customTabsIntent.intent.setData(uri);
        ContextCompat.startActivity(pParentActivity, customTabsIntent.intent, null);
    }
}
