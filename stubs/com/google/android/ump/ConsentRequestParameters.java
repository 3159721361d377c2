// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump), written for this project.
package com.google.android.ump;

/**
 * Request parameters. The stand-in decides by locale only, so the values are not used.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
