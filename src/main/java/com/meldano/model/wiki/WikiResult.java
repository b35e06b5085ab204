/*
 * Wiki-specific Result subtype that adds no members of its own.
 */
package com.meldano.model.wiki;

import com.meldano.model.Result;

public class WikiResult extends Result {
}
