package com.obnomex.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP calls for background threads. Nothing is thrown: a failure comes back as a
 * Response that is not ok and carries the cause in getError().
 */
public class HttpUtils {

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static class Response<T> {
        protected final int status;
        protected final T body;
        protected final Throwable error;

        protected Response(int status, T body, Throwable error) {
            this.status = status;
            this.body = body;
            this.error = error;
        }

        /**
         * The HTTP status code, or 0 when no answer came.
         */
        public int getStatus() {
            return status;
        }

        public T getBody() {
            return body;
        }

        /**
         * The exception that stopped the call, or null. A non-2xx answer gets an exception naming
         * its status.
         */
        public Throwable getError() {
            return error;
        }

        /**
         * True for a 2xx answer that was read completely.
         */
        public boolean isOk() {
            return error == null && status >= 200 && status < 300;
        }

        public boolean isSuccess() {
            return isOk();
        }
    }

    public static Response<String> get(String url) {
        return execute(new Request.Builder().url(url).build());
    }

    /**
     * Same as get.
     */
    public static Response<String> fetch(String url) {
        return get(url);
    }

    /**
     * Posts the parameters form-encoded.
     */
    public static Response<String> post(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return execute(new Request.Builder().url(url).post(form.build()).build());
    }

    /**
     * Posts the parameters and the file as multipart/form-data; the file goes in the part
     * fileField under its own name.
     */
    public static Response<String> postMultipart(String url, Map<String, String> params, String fileField, File file) {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            multipart.addFormDataPart(e.getKey(), e.getValue());
        }
        multipart.addFormDataPart(fileField, file.getName(),
                RequestBody.create(file, MediaType.parse("application/octet-stream")));
        return execute(new Request.Builder().url(url).post(multipart.build()).build());
    }

    static Response<String> execute(Request request) {
        try (okhttp3.Response resp = CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = resp.body();
            String text = responseBody != null ? responseBody.string() : null;
            Throwable error = resp.isSuccessful() ? null : new Exception("HTTP " + resp.code());
            return new Response<>(resp.code(), text, error);
        } catch (Throwable t) {
            return new Response<>(0, null, t);
        }
    }
}
