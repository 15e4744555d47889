// Stand-in for Google Play services' analytics HitBuilders: builds a screen-view hit as a map of
// its fields (custom dimension i under "&cd<i>").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class AppViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public AppViewBuilder() {
            hit.put("&t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
