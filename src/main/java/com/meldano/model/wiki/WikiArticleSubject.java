/*
 * Models the subject a wiki article belongs to. It keeps the raw title, color and type strings,
 * and turns the color and type into cached values the first time they are read. Empty or
 * unparsable colors become 0, and type strings map case-insensitively to a private enum.
 */
package com.meldano.model.wiki;

import android.graphics.Color;
import android.text.TextUtils;

import com.meldano.model.ISearchSubject;
import com.meldano.model.Model;

/**
 * The subject a wiki article belongs to.
 */
public class WikiArticleSubject extends Model implements ISearchSubject {

    /**
     * Sentinel for a color not yet parsed. Opaque white also parses to -1, so that color is parsed
     * again on every call.
     */
    private static final int COLOR_UNSET = -1;

    private String title;
    private String displayTitle;
    private String color;
    private String type;

    private Type mType = Type.UNSET;
    private int mColor = COLOR_UNSET;

    @Override
    public String getSearchSubjectTitle() {
        return getDisplayTitle();
    }

    @Override
    public int getSearchSubjectColor() {
        if (mColor == COLOR_UNSET) {
            if (!TextUtils.isEmpty(color)) {
                try {
                    mColor = Color.parseColor(color);
                } catch (Exception e) {
                    mColor = 0;
                }
            } else {
                mColor = 0;
            }
        }
        return mColor;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    private Type getType() {
        // UNSET marks that no parse has happened yet. parseType never returns UNSET, so parsing
        // runs at most once.
        if (mType == Type.UNSET) {
            mType = parseType(type);
        }
        return mType;
    }

    private static Type parseType(String type) {
        // A null type becomes "" and falls to UNKNOWN. "wordlist" maps to CONCEPT and "rules" maps
        // to RULE.
        String parse = type != null ? type.toLowerCase() : "";
        switch (parse) {
            case "course":
                return Type.COURSE;
            case "method":
                return Type.METHOD;
            case "theory":
                return Type.THEORY;
            case "memo":
                return Type.MEMO;
            case "wordlist":
                return Type.CONCEPT;
            case "proof":
                return Type.PROOF;
            case "rules":
                return Type.RULE;
            default:
                return Type.UNKNOWN;
        }
    }

    private enum Type {
        UNKNOWN, UNSET, CONCEPT, RULE, PROOF, METHOD, MEMO, COURSE, THEORY
    }
}
