/*
 * Builds and runs HTTP requests over OkHttp and wraps each outcome in a Response that pluggable
 * processors fill in. Callers get a RequestBuilder from getRequest or postRequest, or from the app
 * variants that first append the common API params and use the configured digest-auth client.
 * build() applies the user agent, headers, body and processor to produce a Request. That Request
 * runs either blocking with execute, or in the background with enqueue, which posts an event when
 * done. Processors read the body as a string, a JSON stream, a file or an unzipped directory, and
 * record failures on the Response instead of throwing. Clients that carry credentials are cached
 * by credential key in a HashMap shared by all callers of this instance.
 */
package com.obnomex.p4p.core;

import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Route;
import okhttp3.FormBody;
import okhttp3.Headers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P4pHttp {

	private static final MediaType PLAIN_TEXT_REQUEST_UTF_8 = MediaType.get("text/plain; charset=utf-8");
	private static final MediaType JSON_REQUEST_UTF_8 = MediaType.get("application/json; charset=utf-8");
	/**
	 * Content type of the file part that build() adds to multipart uploads.
	 */
	private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");


	/**
	 * Keys are user+password for digest clients and "BasicHttpAuth-" plus username and password
	 * for basic ones. The map has no synchronization of its own.
	 */
	private HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();


	P4pHttp(){

	}

	public RequestBuilder getRequest(Uri uri, final OkHttpClient client)
	{
		okhttp3.Request.Builder res = new okhttp3.Request.Builder();
		res.url(uri.toString());

		return new RequestBuilder(uri, Request.METHOD_GET, res, client);
	}

	public RequestBuilder getRequest(String uri)
	{
		OkHttpClient client = createClient();
		return getRequest(Uri.parse(uri), client);
	}


	public RequestBuilder postRequest(Uri uri, final OkHttpClient client)
	{
		String url = uri.getScheme() + "://" + uri.getEncodedAuthority() + "" + uri.getEncodedPath();

		okhttp3.Request.Builder res = new okhttp3.Request.Builder();
		res.url(url);

		return new RequestBuilder(uri, Request.METHOD_POST, res, client);
	}

	public RequestBuilder postRequest(String uri)
	{
		OkHttpClient client = createClient();
		return postRequest(Uri.parse(uri), client);
	}

	public RequestBuilder postRequest(String uri, final OkHttpClient client)
	{
		return postRequest(Uri.parse(uri), client);
	}



	/**
	 * Get http client with set user and password
	 */
	public OkHttpClient getAuthClient(String user, String pwd)
	{
		// The first call with a credential pair builds and stores a client, and every later call
		// with the same pair returns that same instance.
		String key = user + pwd;
		OkHttpClient c = clientCache.get(key);
		if(c == null){
            final OkHttpClient client = createClient();
            final com.burgstaller.okhttp.digest.DigestAuthenticator auth = new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(user, pwd));
            OkHttpClient.Builder b = new OkHttpClient.Builder(client);
            // These repeat the timeouts createClient already set, so digest clients end up with
            // the same 30 s connect and 60 s read and write limits.
            b.connectTimeout(30000, TimeUnit.MILLISECONDS);
            b.readTimeout(60000, TimeUnit.MILLISECONDS);
            b.writeTimeout(60000, TimeUnit.MILLISECONDS);
            b.authenticator(auth);

            c = new OkHttpClient(b);
			clientCache.put(key, c);
		}

		return c;
	}

	/**
	 * Basic auth client
	 */
	public OkHttpClient getBasicAuthClient(final String username, final String password) {
		// The prefix keeps basic clients apart from digest clients stored under the same username
		// and password.
		String key = "BasicHttpAuth-" + username + password;

		OkHttpClient c = this.clientCache.get(key);
		if (c == null) {
			final OkHttpClient client = this.createClient();
			OkHttpClient.Builder b = new OkHttpClient.Builder(client);
			b.connectTimeout(30000, TimeUnit.MILLISECONDS);
			b.readTimeout(60000, TimeUnit.MILLISECONDS);
			b.writeTimeout(60000, TimeUnit.MILLISECONDS);
			b.authenticator(new okhttp3.Authenticator() {
				@Override
				public okhttp3.Request authenticate(Route route, okhttp3.Response response) {
					// Counts this response plus every link reached through priorResponse(). At 3 or more it
					// returns null instead of a new request: a response with two earlier links
					// gives 3.
					int responseCount = 1;

					okhttp3.Response pc;
					for(pc = response; (pc = pc.priorResponse()) != null; ++responseCount) {
						;
					}

					if (responseCount >= 3) {
						return null;
					} else {
						// The header value comes from Credentials.basic on the user and password, encoded as
						// ISO-8859-1.
						String credential = okhttp3.Credentials.basic(username, password, StandardCharsets.ISO_8859_1);
						okhttp3.Request request = response.request();
						okhttp3.Request.Builder newRequestBuilder = new okhttp3.Request.Builder(request);
						newRequestBuilder.header("Authorization", credential);
						return newRequestBuilder.build();
					}
				}
			});
			c = new OkHttpClient(b);
			this.clientCache.put(key, c);
		}

			return c;
		}



	/**
	 * Returns a new uncached client on every call, with a 30 s connect timeout and 60 s read and
	 * write timeouts. The plain getRequest and postRequest overloads build one of these per
	 * request.
	 */
	public OkHttpClient createClient()
	{
		OkHttpClient c = new OkHttpClient();
		{
            OkHttpClient.Builder a = new OkHttpClient.Builder(c);
            a.connectTimeout(30000, TimeUnit.MILLISECONDS);
            a.readTimeout(60000, TimeUnit.MILLISECONDS);
            a.writeTimeout(60000, TimeUnit.MILLISECONDS);

            c = new OkHttpClient(a);
        }

		return c;
	}

	public OkHttpClient getDefaultClient()
	{
		// Goes through getAuthClient, so the configured credentials get one cached digest client
		// that every app request shares.
		return getAuthClient(App.getInstance().getAppConfig().getHttpUsername(), App.getInstance().getAppConfig().getHttpPassword());
	}


	// Appends the common api params to the url
	public RequestBuilder getAppRequest(Uri uri)
	{
		OkHttpClient client = getDefaultClient();
		// The params are appended before the OkHttp request is built, so the GET URL carries them.
		uri = App.getInstance().getApiParams().appendCommonParams(uri);

		return getRequest(uri, client);
	}

	public RequestBuilder getAppRequest(String uri)
	{
		Uri u = Uri.parse(uri);
		return getAppRequest(u);
	}

	// Appends the common api params to the url
	public RequestBuilder postAppRequest(String uri)
	{
		Uri u = Uri.parse(uri);
		OkHttpClient client = getDefaultClient();

		// postRequest then strips these from the URL and sends them as body fields.
		u = App.getInstance().getApiParams().appendCommonParams(u);
		return postRequest(u, client);
	}



	/**
	 * Collects headers, body fields, an optional file and a processor, then produces a Request in
	 * build(). queryParams holds the URL parameters of a POST.
	 */
	public static class RequestBuilder{
		/**
		 * Applied in build() after User-Agent with header(), which replaces values, so a
		 * User-Agent entry here overrides the default one.
		 */
		protected Map<String, String> headers = new HashMap<String, String>();
		protected Map<String, String> queryParams = new HashMap<String, String>();
		protected Map<String, String> formFields = new HashMap<String, String>();

		protected ResponseProcessor processor;
		protected int method;

		protected String fieldName;
		protected File file;

		protected okhttp3.Request.Builder requestBuilder;
		protected Request request;

		protected OkHttpClient client;


		protected RequestBuilder(Uri uri, int method, okhttp3.Request.Builder b, final OkHttpClient client)
		{
			this.method = method;
			this.requestBuilder = b;
			this.client = client;

			if (method == Request.METHOD_POST)
			{
				// getQueryParameter returns the first value of a key, so a parameter repeated in
				// the URL keeps only its first value.
				for (String key: uri.getQueryParameterNames())
				{
					String value = uri.getQueryParameter(key);
					queryParams.put(key, value);
				}
			}
		}


		public Request build()
		{
			this.request = new Request();
			this.request.client = this.client;

			String userAgent = App.getInstance().getApiParams().getUserAgent();
			this.requestBuilder.header("User-Agent", userAgent);

			if (headers != null)
			{
				for (String k: this.headers.keySet())
				{
					String v = this.headers.get(k);
					this.requestBuilder.header(k, v);
				}
			}


			switch (method)
			{
				case Request.METHOD_GET:
					break;
				case Request.METHOD_HEADER:
					this.requestBuilder.method("HEAD", null);
					break;
				case Request.METHOD_POST:
					// Query params are copied after the form fields, so a key present in both is
					// sent with the query value.
					HashMap<String, String> fields = new HashMap<String, String>(formFields);

					// Append query params to fields
					for (Map.Entry<String, String> param: queryParams.entrySet()){
						fields.put(param.getKey(), param.getValue());
					}

					// Without a file the fields go in an application/x-www-form-urlencoded body.
					// With a file they go in a multipart/form-data body.
					if (this.file == null)
					{
						FormBody.Builder formBuilder = new FormBody.Builder();
						for (Map.Entry<String, String> field : fields.entrySet())
						{
							formBuilder.add(field.getKey(), field.getValue());
						}
						FormBody formBody = formBuilder.build();
						requestBuilder.post(formBody);
					}
					else{
						MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
						multipartBuilder.setType(MultipartBody.FORM);

						for (Map.Entry<String, String> field : fields.entrySet())
						{
							multipartBuilder.addFormDataPart(field.getKey(), field.getValue());
						}
						// The file goes in a part named fieldName, using the file's own name as
						// the filename.
						if (fieldName != null)
						{
							String fName = fieldName;
							RequestBody fBody = RequestBody.create(OCTET_STREAM, this.file);
							String fileName = this.file.getName();

                            MultipartBody.Part multipartBody = MultipartBody.Part.createFormData(fName, fileName, fBody);
                            multipartBuilder.addPart(multipartBody);
                            MultipartBody multipart = multipartBuilder.build();
							requestBuilder.post(multipart);
						}
					}
					break;

			}

			okhttp3.Request okReq = requestBuilder.build();
			this.request.okRequest = okReq;

			// Response processor
			if (this.processor == null){
				// Falls back to StringProcessor when no processor was set, so getBody works by
				// default.
				this.request.responseProcessor = new StringProcessor();
			}
			else{
				this.request.responseProcessor = this.processor;
			}

			return request;
		}

		public Response execute(){
			// Builds a new Request each call and runs it on the calling thread.
			Request r = build();
			return r.execute();
		}


		public RequestBuilder setFile(String fieldName, File file){
			this.fieldName = fieldName;
			this.file = file;

			return this;
		}

		/**
		 * Copies the entries into formFields, which build() sends only in a POST body. GET and
		 * HEAD requests do not use them.
		 */
		public RequestBuilder addHeaders(Map<String, String> fields){
			this.formFields.putAll(fields);
			return this;
		}

		public RequestBuilder useStringResponse(){
			this.processor = new StringProcessor();
			return this;
		}

		public RequestBuilder setProcessor(ResponseProcessor p){
			this.processor = p;
			return this;
		}


	}


	/**
	 * Base http request
	 */
	public static class Request {
		public static final int METHOD_GET = 1;
		public static final int METHOD_POST = 2;
		public static final int METHOD_HEADER = 4;

		protected okhttp3.Request okRequest;
		protected Response lastResponse;
		protected ResponseProcessor responseProcessor;

		/**
		 * execute sets this for the length of a call, and both enqueue callbacks clear it when the
		 * call ends.
		 */
		protected AtomicBoolean inProgress = new AtomicBoolean(false);

		protected OkHttpClient client;


		protected Request()
		{

		}

		/**
		 * Runs the call on OkHttp's dispatcher and returns at once. The outcome is stored in
		 * lastResponse, and then "P4PHttp_asyncReqDone" is posted with this Request, so listeners
		 * read the result through getLastResponse.
		 */
		public void enqueue(){
			final Request self = this;

			okhttp3.Call async = client.newCall(okRequest);


			final okhttp3.Callback cb = new okhttp3.Callback() {

				@Override
				public void onFailure(okhttp3.Call _call, IOException e) {
					// something went wrong
					self.lastResponse = new Response(self, e);
					inProgress.set(false);

					EventPoster.post("P4PHttp_asyncReqDone", self);

				}

				@Override
				public void onResponse(okhttp3.Call _call, okhttp3.Response okResponse) {

					try {
						// Download complete
						Response resp = new Response(self, okResponse);

						// The processor's return value becomes lastResponse. If processing throws,
						// an error Response replaces it, and that Response has no okResponse.
						self.lastResponse = responseProcessor.processResponse(resp);
					}
					catch (Throwable t)
					{
						self.lastResponse = new Response(self, t);
					}

					inProgress.set(false);
					EventPoster.post("P4PHttp_asyncReqDone", self);
				}
			};

			((okhttp3.internal.connection.RealCall)async).enqueue(cb);

		}

		public Response execute(){
			// A second execute on a Request that is still running returns null right away, without
			// sending anything.
			if (inProgress.getAndSet(true)){
				return null;
			}

			inProgress.set(true);

			Response resp;
			try {
				okhttp3.Response okResponse = ((okhttp3.internal.connection.RealCall)client.newCall(okRequest)).execute();

				resp = new Response(this, okResponse);

				resp = responseProcessor.processResponse(resp);
			} catch (Throwable e) {

				// Network errors and errors thrown by the processor both end up here as
				// networkError, with no okResponse.
				lastResponse = new Response(this, e);

				inProgress.set(false);
				return lastResponse;
			}

			inProgress.set(false);


			return this.lastResponse = resp;
		}

		public Response getLastResponse(){
			return lastResponse;
		}

		@Override
		public String toString(){
			StringBuilder b = new StringBuilder();
			b.append("Request{");
			b.append("mResponseProcessor=").append(this.responseProcessor == null ? "null" : this.responseProcessor);
			b.append(", mIsInProgress=").append(this.inProgress);
			b.append(", mLastResponse=").append(this.lastResponse == null ? "null" : this.lastResponse);
			b.append(", mOkRequest=").append(this.okRequest != null ? this.okRequest : "null");
			b.append('}');
            return b.toString();
        }
	}


	/**
	 * Base http response from request
	 */
	public static class Response {

		protected okhttp3.Response okResponse = null; //rawResponse
		protected String body = null; // body as string
		protected Throwable networkError = null;
		protected Throwable processingError = null;


		protected Response(Request relatedTo, okhttp3.Response okResponse)
		{
			this.okResponse = okResponse;
		}

		protected Response(Request relatedTo, Throwable e){
			this.networkError = e;
		}

		/**
		 * Get http status code
		 */
		public int getStatusCode()
		{
			// -1 means no HTTP response was received, for example after a network failure.
			if (okResponse == null){
				return -1;
			}

			return okResponse.code();
		}


		public boolean isSuccessful(){
			// True for any HTTP status, including 404 or 500. Only a missing response or a network
			// error makes it false.
			return okResponse != null && this.networkError == null;
		}

		/**
		 * Returns body as string if string processor set as response processor, null otherwise
		 */
		public String getBody()
		{
			// Only StringProcessor sets this. JSON, file and unzip processors leave it null.
			return this.body;
		}


		public Throwable getError(){
			if (networkError != null){
				return networkError;
			}

			return processingError;
		}

		public Headers getHeaders(){
			if (okResponse == null){
				return null;
			}

			return okResponse.headers();
		}


		public void setProcessingError(Throwable t){
			this.processingError = t;
		}


		public boolean isComplete(){
			// Unlike isSuccessful, this also requires that the processor recorded no error.
			return okResponse != null && networkError == null && processingError == null;
		}
	}



	public static interface ResponseProcessor{
		public Response processResponse(Response response);
	}


	/**
	 * Base for processors reading the body as string or json
	 */
	public static abstract class BaseResponseProcessor implements ResponseProcessor{
		/**
		 * Filled by getResponseAsString. mHttpCode and mCommOk stay at their defaults until a JSON
		 * or string read has run.
		 */
		protected boolean mCommOk;
		protected int mHttpCode;
		protected Throwable mThrownError;
		protected boolean mReady = false;

		public int getHttpCode(){
			return mHttpCode;
		}

		protected JSONArray getResponseAsJSONArray(Response response) throws JSONException {
			// Set before reading, so ready() is true even when the read fails.
			mReady = true;
			String responseAsString = getResponseAsString(response);
			if (responseAsString == null){
				return null;
			}

			return new JSONArray(responseAsString.trim());
		}

		protected JSONObject getResponseAsJSONObject(Response response) throws JSONException {
			mReady = true;
			String responseAsString = getResponseAsString(response);
			if (responseAsString == null){
				return null;
			}

			String trimmed = responseAsString.trim();
			// An array response yields its first object
			if (trimmed.startsWith("[")){
				JSONArray array = new JSONArray(trimmed);
				if (array.length() > 0){
					return array.getJSONObject(0);
				}
				// An empty array gives null, the same as a missing body.
				return null;
			}

			return new JSONObject(trimmed);
		}

		protected String getResponseAsString(Response response) {
			// A response whose processing already failed is treated as a failed communication, and
			// mThrownError takes networkError, which can be null here.
			if (response.isComplete()){
				mHttpCode = response.getStatusCode();
				mCommOk = true;
				try {
					return response.okResponse.body().string();
				} catch (IOException e) {
					// A body that breaks off while reading counts like a failed request.
					mCommOk = false;
					mThrownError = e;
					return null;
				}
			}

			mCommOk = false;
			mThrownError = response.networkError;
			return null;
		}

		public Throwable getThrownError(){
			return mThrownError;
		}

		public boolean httpOk(){
			// Needs exactly status 200, so 201 or 204 gives false even when the body was read.
			return mCommOk && mHttpCode == 200;
		}

		public boolean ready(){
			return mReady;
		}
	}


	/**
	 * Reads body as string, no processing performed
	 */
	public static class StringProcessor implements ResponseProcessor{

		@Override
		public Response processResponse(Response response) {
			try {
				// Reads the whole body into memory. ResponseBody.string() also closes the body.
				response.body = response.okResponse.body().string();
			} catch (Throwable e) {
				response.processingError = e;
			}

			return response;
		}
	}

	/**
	 *	Reads json content
	 */
	public static abstract class JsonProcessor implements ResponseProcessor{
		protected final String mStreamEncoding;

		public JsonProcessor(){
			mStreamEncoding = "utf-8";
		}


		@Override
		public final Response processResponse(Response response) {
			try {
				response.okResponse.body().contentLength();

				BufferedInputStream bis = new BufferedInputStream(response.okResponse.body().byteStream(), 32 * 1024); // 32kb buffer
				InputStreamReader inputStreamReader =
						new InputStreamReader(bis, mStreamEncoding);

				// The stream is decoded with mStreamEncoding, which is always UTF-8, and handed to
				// processJson as a Gson JsonReader.
				JsonReader reader = new JsonReader(inputStreamReader);
				processJson(reader);

				reader.close();

			} catch (Throwable e) {
				// Response exception happened
				response.processingError = e;
			}
			finally{
				// Closing the body here releases the connection whether or not processJson
				// finished.
				response.okResponse.body().close();
			}

			return response;
		}

		/**
		 * Subclasses pull values from the reader. Any exception they throw is stored as the
		 * response's processingError.
		 */
		public abstract void processJson(JsonReader content);
	}


	/**
	 * Processor for download requests
	 */
	public static class FileDownloadProcessor implements ResponseProcessor{
		protected File target;

		public FileDownloadProcessor(File target){
			this.target = target;
		}

		@Override
		public Response processResponse(Response response) {

			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = response.okResponse.body().byteStream();
				byte[] buff = new byte[102400];

				// An existing file at the target path is deleted and fully replaced.
				if (this.target.exists()){
					this.target.delete();
				}
				fos = new FileOutputStream(this.target);

				int cnt = is.read(buff, 0, buff.length);

				// Copies until a read returns a negative count. If an error stops the copy, the
				// bytes written so far stay in the target file.
				while (cnt >= 0){
					fos.write(buff, 0, cnt);

					// Pause briefly after a short read
					if (cnt < 102400){
						try {
							Thread.sleep(5);
						} catch (Exception e) {
						}
					}

					// Reads after the first one go through FileUtils.readChunk with the same
					// buffer.
					cnt = FileUtils.readChunk(is, buff);
				}

				is.close();
				fos.flush();
				fos.close();
			} catch (Throwable e) {
				response.processingError = e;
			}
			finally {
				try {
					if (fos != null) fos.close();
				} catch (IOException e) {
				}
				try {
					if (is != null) is.close();
				} catch (IOException e) {
				}
			}

			return response;
		}
	}



	/**
	 * Unzip contents
	 */
	public static class UnzipProcessor implements ResponseProcessor{

		protected File target;

		protected UnzipProcessor(File target){
			this.target = target;
		}

		@Override
		public Response processResponse(Response response) {

			ZipInputStream zis = null;
			// Creates the target directory if it is missing. If that fails, the body is never read
			// and the error is returned on the response.
			if (!target.isDirectory()){
				if(!target.mkdirs()){
					response.processingError = new IOException("Unable to acquire target dir: " + target.getAbsolutePath());
					return response;
				}
			}

			try {
				byte[] buff = new byte[8192];
				// Start reading
				InputStream is = response.okResponse.body().byteStream();
				zis = new ZipInputStream(new BufferedInputStream(is, 8192));

				// Canonical paths resolve ".." and symbolic links, so each entry's resolved path
				// can be compared with the target's.
				String targetPath = target.getCanonicalPath();
				ZipEntry zentry;
				while ((zentry = zis.getNextEntry()) != null) {
					String zname = zentry.getName();

					File outFile = new File(target, zname);
					// Entries must stay inside the target dir
					String outPath = outFile.getCanonicalPath();
					// For example, with target /data/x, an entry "../y" resolves to /data/y, which
					// is neither the target nor under /data/x/. The throw ends the whole
					// extraction, and files written earlier remain.
					if (!outPath.equals(targetPath) && !outPath.startsWith(targetPath + File.separator)){
						throw new SecurityException("zt");
					}

					// Directory entries only create directories. Parent directories of file
					// entries are created on demand, since archives may omit directory entries.
					if (zentry.isDirectory()){
						if(!outFile.isDirectory()){
							outFile.mkdirs();
						}
						continue;
					}
					else{
						if (!outFile.getParentFile().isDirectory()){
							outFile.getParentFile().mkdirs();
						}
					}

				    // Opened with append set to false, so an existing file at that path is
				    // overwritten.
				    final FileOutputStream fos = new FileOutputStream(outFile, false);
				    BufferedOutputStream bos = new BufferedOutputStream(fos, buff.length);
				    try {
				        int size;
				        while ((size = zis.read(buff, 0, buff.length)) != -1) {
				            bos.write(buff, 0, size);
				        }
				        zis.closeEntry();
				    }
				    finally {
				        bos.flush();
				        bos.close();
				        fos.close();
				    }
				}
			}
			catch (Throwable th){
				response.processingError = th;
			}
			finally {
				try {
					zis.close();
				} catch (Throwable e2) {
					// Close failed
				}
			}

			return response;
		}


	}


}
