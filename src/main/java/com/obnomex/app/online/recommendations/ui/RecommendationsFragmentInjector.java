/*
 * Implemented by the generated component; injects the recommendations fragment's fields.
 */
package com.obnomex.app.online.recommendations.ui;

public interface RecommendationsFragmentInjector {
   void injectRecommendationsFragment(RecommendationsFragment fragment);
}
