/*
 * Pins down two MLUtil helpers: how query parameters are appended to a URL, and how e-mail
 * addresses are judged, with isNotValidEmail checked as the inverse of isValidEmail.
 */
package com.meldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MLUtilTest {

    @Test
    public void addQueryParametersToUrlSendsNullAndEmptyValuesAsEmptyParameters() {
        // A LinkedHashMap keeps insertion order, and the expected strings below depend on the
        // parameters coming out in that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("who", null);
        params.put("code", "");
        params.put("q", "a b&c");

        // The base URL already has "?id=1", so the new parameters join with "&". Null and "" both
        // become a bare "name=", a space is encoded as %20, and "&" as %26.
        assertEquals("https://api.example/asset?id=1&who=&code=&q=a%20b%26c",
                MLUtil.addQueryParametersToUrl("https://api.example/asset?id=1", params));
        // An empty base still gets a leading "?", a null base gives null, and a null map leaves
        // the URL as it was.
        assertEquals("?who=&code=&q=a%20b%26c", MLUtil.addQueryParametersToUrl("", params));
        assertNull(MLUtil.addQueryParametersToUrl(null, params));
        assertEquals("https://api.example/asset", MLUtil.addQueryParametersToUrl("https://api.example/asset", null));
    }

    @Test
    public void emailValidation() {
        assertTrue(MLUtil.isValidEmail("anna.berg@school.example"));
        assertFalse(MLUtil.isNotValidEmail("anna.berg@school.example"));
        // Null, blank, a missing domain or local part, and a space inside the address must all be
        // rejected by both methods.
        for (String invalid : new String[] {null, "", "   ", "anna", "anna@", "@school.example", "anna berg@school.example"}) {
            assertFalse(invalid, MLUtil.isValidEmail(invalid));
            assertTrue(invalid, MLUtil.isNotValidEmail(invalid));
        }
    }
}
