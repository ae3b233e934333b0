/*
 * Rewrites each outgoing OkHttp request to carry AppConfig.token in a fixed header, then passes
 * the rebuilt request down the chain. The single shared INSTANCE serves any client that registers
 * it.
 */
package com.obnomex.app.datastore;

import java.io.IOException;
import com.obnomex.app.config.AppConfig;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

/**
 * Adds the plenigo token header to every outgoing request.
 */
public final class TokenInterceptor implements Interceptor {

  public static final TokenInterceptor INSTANCE = new TokenInterceptor();

  private TokenInterceptor() {
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    // The token is read on every call, so a changed token applies from the next request on.
    String token = AppConfig.token;
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    Request.Builder builder = new Request.Builder(realChain.request());

    // header() replaces any value already set under this name instead of adding a second one.
    builder.header("X-plenigo-token", token);

    return realChain.proceed(builder.build());
  }
}
