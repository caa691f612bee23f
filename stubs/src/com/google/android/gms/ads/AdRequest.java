// Stand-in for the Google Mobile Ads SDK's AdRequest: with no ad network here it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** addTestDevice */
        public Builder b(String deviceId) {
            return this;
        }

        /** build */
        public AdRequest a() {
            return build();
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
