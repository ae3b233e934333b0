package com.obnomex.util;

/**
 * Blocking text requests for background threads. The answer is an HttpUtils answer, read through
 * isSuccessful() and getResult().
 */
public class HttpRequest {

    public static class Response<T> extends HttpUtils.Response<T> {
        protected Response(HttpUtils.Response<T> resp) {
            super(resp.getStatus(), resp.getBody(), resp.getError());
        }

        public boolean isSuccessful() {
            return isOk();
        }

        public T getResult() {
            return getBody();
        }
    }

    public static Response<String> get(String url) {
        return new Response<>(HttpUtils.get(url));
    }

    public static Response<String> getText(String url) {
        return get(url);
    }
}
