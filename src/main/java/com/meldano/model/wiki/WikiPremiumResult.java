/*
 * Wiki result carrying a premium token. getToken creates an empty token on its first call, and
 * hasToken reports true from then on.
 */
package com.meldano.model.wiki;

public class WikiPremiumResult extends WikiResult {

    private WikiPremiumToken token;

    public WikiPremiumToken getToken() {
        if (token == null) {
            token = new WikiPremiumToken();
        }
        return token;
    }

    public boolean hasToken() {
        return token != null;
    }

    public boolean getSuccess() {
        return success;
    }
}
