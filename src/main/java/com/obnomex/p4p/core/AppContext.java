/*
 * Holds one loaded state of the app's configuration: the server settings plus the parsed data
 * sources stored by key, with typed fields for the page, entitlement, advertisement, user and
 * product configs. The Builder fills a new context from a list of data sources and takes the
 * settings separately. merge copies only the typed configs the new context still lacks from an
 * older context; it copies neither settings nor dataSources, so allUpToDate checks only the
 * sources added to this context.
 */
package com.obnomex.p4p.core;

import app.groups.AdvertisementParser;
import app.groups.AppConfig;
import app.groups.EntitlementParser;
import app.groups.PdfPlaces;
import app.groups.ProductParser;
import lib.common.core.groups.UserConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AppContext {
  protected AppConfig settings;
  protected EntitlementParser entitlementConfig;
  protected AdvertisementParser advertisementConfig;
  protected PdfPlaces pageConfig;
  protected UserConfig userConfig;
  protected ProductParser productConfig;

  /** Data sources by key */
  protected Map<String, DataSource> dataSources = new HashMap<>();

  protected long createdAt;

  /**
   * Requires the App instance to exist and records the creation time in milliseconds.
   */
  protected AppContext() {
    Objects.requireNonNull(App.getInstance());
    createdAt = System.currentTimeMillis();
  }

  public UserConfig getUserConfig() {
    return userConfig;
  }

  public AppConfig getSettings() {
    return settings;
  }

  public PdfPlaces getPageConfig() {
    return pageConfig;
  }

  /**
   * True when the settings are not updating and all data sources are up to date.
   */
  public boolean allUpToDate() {
    // settings must be set, or this throws. Settings read from the cache are still to be updated
    // from the server. With no data sources and server settings, returns true.
    if (settings.isFromCache()) {
      return false;
    }

    for (DataSource entry : dataSources.values()) {
      if (!entry.isUpToDate()) {
        return false;
      }
    }
    return true;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public static class Builder {

    /**
     * Each Builder owns one context; build returns that same object every time, so builder calls
     * made after build change a context already handed out.
     */
    protected AppContext product = new AppContext();

    public AppContext build() {
      return product;
    }

    /**
     * Fills only the typed configs that are still null, e.g. new data with a pageConfig keeps it
     * but takes the old userConfig; a null other is ignored.
     */
    public Builder merge(AppContext other) {
      if (other == null) return this;

      if (product.pageConfig == null) product.pageConfig = other.pageConfig;
      if (product.entitlementConfig == null) product.entitlementConfig = other.entitlementConfig;
      if (product.advertisementConfig == null) product.advertisementConfig = other.advertisementConfig;
      if (product.userConfig == null) product.userConfig = other.userConfig;
      if (product.productConfig == null) product.productConfig = other.productConfig;
      return this;
    }

    public Builder setSettings(AppConfig settings) {

      product.settings = settings;
      return this;
    }

    @SuppressWarnings("unchecked")
    public Builder addAll(List<DataSource> data) {
      // Each source is matched on its exact object class; a later source of the same class
      // overwrites the earlier typed field, and a repeated key replaces the earlier map entry.
      for (int i = 0; i < data.size(); i++) {
        if (data.get(i).mObjectClass.equals(PdfPlaces.class)) {
          product.pageConfig = (PdfPlaces) data.get(i).getData();
        }
        if (data.get(i).mObjectClass.equals(EntitlementParser.class)) {
          product.entitlementConfig = (EntitlementParser) data.get(i).getData();
        }
        if (data.get(i).mObjectClass.equals(AdvertisementParser.class)) {
          product.advertisementConfig = (AdvertisementParser) data.get(i).getData();
        }
        if (data.get(i).mObjectClass.equals(UserConfig.class)) {
          product.userConfig = (UserConfig) data.get(i).getData();
        }
        if (data.get(i).mObjectClass.equals(ProductParser.class)) {
          product.productConfig = (ProductParser) data.get(i).getData();
        }
        product.dataSources.put(data.get(i).getKey(), data.get(i));
      }
      return this;
    }
  }
}
