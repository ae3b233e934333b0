package com.obnomex.app.datastore;

import com.obnomex.app.config.AppConfig;
import h.a0;
import h.f0;
import h.j0;
import h.q0.h.g_2;

/**
 * Adds the plenigo token header to every outgoing request.
 */
public final class TokenInterceptor implements a0 {

  /**
   * Sole instance; the constructor is private.
   */
  public static final TokenInterceptor INSTANCE = new TokenInterceptor();

  private TokenInterceptor() {
  }

  @Override
  public j0 a(a0.a chain) {
    // Read on each request, so later token changes apply immediately.
    String token = AppConfig.token;
    g_2 realChain = (g_2) chain;
    f0.a builder = new f0.a(realChain.k());

    builder.c("X-plenigo-token", token);

    return realChain.i(builder.b());
  }
}
