/*
 * Models a wiki article that is built from a JSON object with optional pageid, title, displayTitle
 * and url keys, and through a factory that returns a WikiCollection when the type is "collection".
 * Fields left empty are filled lazily on read: title and url become "", and the display title is
 * derived from the title by dropping the namespace and subject and turning underscores into
 * spaces. The article also supplies a navigation bundle for a wiki fragment and the bookmark data
 * required by IStorageBookmark. The id lives in pageid, because getId and setId are overridden.
 */
package com.meldano.model.wiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldano.WikiFragment;
import com.meldano.model.IStorageBookmark;
import com.meldano.model.Model;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLApp;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * represents a wiki article
 */
public class WikiArticle extends Model implements IStorageBookmark {

    /**
     * Backs getId and setId, so every id read or written through Model's accessors lands here.
     */
    protected int pageid;
    protected String title;
    protected String displayTitle;
    protected String url;
    protected String type;
    protected WikiArticleSubject subject;
    protected WikiArticleSubject course;
    protected boolean hasTest;

    // IStorageBookmark
    private long mStorageTime;
    /**
     * Cached flavor color; any value below 1 counts as not yet computed and is fetched again from
     * MLUtil.
     */
    private int mBookmarkFlavorColor;

    /**
     * Created lazily by getNavigation, so callers never receive null.
     */
    private List<WikiArticle> navigation;

    public WikiArticle() {
        super(PLACEHOLDER_ID);
    }

    public WikiArticle(int id) {
        super(id);
        pageid = id;
    }

    /**
     * Each key is optional, and a non-primitive value falls back to PLACEHOLDER_ID or "". If an
     * exception is thrown, only the id is reset, so a title or url assigned before the failure is
     * kept.
     */
    public WikiArticle(JsonObject json) {
        super(json);
        if (json != null) {
            try {
                if (json.has("pageid")) {
                    JsonElement item = json.get("pageid");
                    // A primitive that is not numeric, such as the string "abc", makes getAsInt
                    // throw, and the catch below handles it.
                    int value = item.isJsonPrimitive() ? item.getAsInt() : PLACEHOLDER_ID;
                    setId(value);
                }
                if (json.has("title")) {
                    JsonElement item = json.get("title");
                    String value = item.isJsonPrimitive() ? item.getAsString() : "";
                    setTitle(value);
                }
                if (json.has("displayTitle")) {
                    JsonElement item = json.get("displayTitle");
                    String value = item.isJsonPrimitive() ? item.getAsString() : "";
                    setDisplayTitle(value);
                }
                if (json.has("url")) {
                    JsonElement item = json.get("url");
                    String value = item.isJsonPrimitive() ? item.getAsString() : "";
                    setUrl(value);
                }
            } catch (Exception e) {
                setId(PLACEHOLDER_ID); // be sure to reset
            }
        } else {
            setId(PLACEHOLDER_ID); // be sure to reset
        }
    }

    /**
     * The type is compared case-insensitively, so "Collection" also yields a WikiCollection. A
     * null json, a missing type or a non-primitive type gives a plain WikiArticle.
     */
    public static WikiArticle instance(JsonObject json) {
        if (json != null && json.has("type")) {
            JsonElement item = json.get("type");
            String type = item.isJsonPrimitive() ? item.getAsString() : "";
            type = type.toLowerCase();
            if ("collection".equals(type)) {
                return new WikiCollection(json);
            } else {
                return new WikiArticle(json);
            }
        } else {
            return new WikiArticle(json);
        }
    }

    @Override
    public int getId() {
        return pageid;
    }

    @Override
    public void setId(int id) {
        pageid = id;
    }

    @Override
    public String getTypeName() {
        // Falls back to Model's type name once and caches it in the same field that is otherwise
        // unset.
        if (type == null) {
            type = super.getTypeName();
        }
        return type;
    }

    public String getTitle() {
        // A null title is replaced by "" and stored, so later reads and getDisplayTitle never see
        // null.
        if (title == null) {
            title = "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        if (displayTitle == null) {
            // Derived once and cached. A later setTitle does not refresh it unless
            // setDisplayTitle(null) clears it first. For example, "Help:Vector_space*Math" becomes
            // "Vector space".
            displayTitle = getDisplayTitle(getTitle());
        }
        return displayTitle;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    /**
     * @return the name to display (i.e. the title)
     */
    public String getName() {
        return getDisplayTitle();
    }

    public String getUrl() {
        if (url == null) {
            url = "";
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WikiArticleSubject getSubject() {
        return subject;
    }

    boolean hasSubject() {
        return subject != null;
    }

    public WikiArticleSubject getSubjectCourse() {
        return course;
    }

    public List<WikiArticle> getNavigation() {
        if (navigation == null) {
            navigation = new ArrayList<>();
        }
        return navigation;
    }

    public boolean hasNavigation() {
        // Needs more than one entry, so a navigation holding only one article counts as having
        // none.
        return getNavigation().size() > 1;
    }

    @Override
    public String toString() {
        return getDisplayTitle();
    }

    /**
     * @return a bundle with data that, e.g. a wiki fragment, needs to display the current wiki article.
     */
    @Override
    public Bundle getNavigationBundle() {
        // Carries the id, title, display title, url and target fragment name, and WikiExercise
        // overwrites the name afterwards.
        Bundle bundle = new Bundle();
        bundle.putInt("pageid", getId());
        bundle.putString("name", WikiFragment.class.getName());
        bundle.putString("title", getTitle());
        bundle.putString("displayTitle", getDisplayTitle());
        bundle.putString("url", getUrl());

        // we also add the whole object
        bundle.putSerializable("article", this); // requires all objects and members to be serializable ...
        return bundle;
    }

    /**
     * @param title a wiki title
     * @return the wiki title without namespace
     */
    public static String stripNamespace(String title) {
        if (title == null) {
            return "";
        }
        // Keeps the text after the last colon: "Help:Topic" gives "Topic", and "A:" gives "A"
        // because split drops trailing empty parts.
        String[] split = title.split(":");
        if (split.length > 0) {
            title = split[split.length - 1];
        }
        return title;
    }

    /**
     * @param title a wiki title
     * @return the wiki title without subject
     */
    private static String stripSubject(String title) {
        if (title == null) {
            return "";
        }
        // The asterisk is escaped because split takes a regex. The text before the first asterisk
        // is kept and trimmed: "Limit * Analysis" gives "Limit", and "*x" gives "".
        String[] split = title.split("\\*");
        if (split.length > 0) {
            title = split[0].trim();
        }
        return title;
    }

    /**
     * @param title a wiki title
     * @return the title to display calculated from the given one
     */
    public static String getDisplayTitle(String title) {
        if (title == null) {
            title = "";
        }
        // The namespace is removed first, so an asterisk inside a namespace prefix cannot cut the
        // title early.
        return stripSubject(stripNamespace(title)).replace('_', ' ');
    }

    public static boolean isValid(WikiArticle article) {
        // An article counts as valid with either a positive id or a non-empty title, so a
        // title-only article from a search suggestion passes.
        return article != null && (article.getId() > 0 || !TextUtils.isEmpty(article.getTitle()));
    }

    private int getBookId() {
        WikiCourseTrack track = Injecter.settings(MLApp.getContext()).getBookWiki();
        return track != null ? track.getId() : -1;
    }

    // IStorageBookmark interface

    @Override
    public String getStorageKey() {
        // The key depends only on the id, for example "bookmark-42", so two articles with the same
        // id share one bookmark slot.
        return "bookmark-" + getId();
    }

    @Override
    public String getStorageValue() {
        // Every call restamps the storage time, so it records the latest serialization rather than
        // the first.
        mStorageTime = new Date().getTime();
        if (mBookmarkFlavorColor < 1) {
            // The color is fixed on the object before serializing, so it is already set when the
            // JSON is written.
            mBookmarkFlavorColor = MLUtil.getFlavorColor(getId()); // ensure to store the current color for that bookmark
        }
        return serializeToJson();
    }

    @Override
    public long getStorageTime() {
        return mStorageTime;
    }

    @Override
    public String getBookmarkName() {
        return getDisplayTitle();
    }

    @Override
    public String getBookmarkText() {
        return "";
    }

    @Override
    public String getBookmarkSubtitle() {
        // The subtitle comes from the book track currently set in the settings, not from this
        // article, so it changes when the selected book changes.
        WikiCourseTrack track = Injecter.settings(MLApp.getContext()).getBookWiki();
        return track != null ? track.getDisplayTitle() : "";
    }

    @Override
    public int getBookmarkFlavorColor() {
        if (mBookmarkFlavorColor < 1) {
            mBookmarkFlavorColor = MLUtil.getFlavorColor(getId());
        }
        return mBookmarkFlavorColor;
    }

    @Override
    public Intent getBookmarkIntent(Context ctx) {
        // Only the pageid is passed, so the activity has to load everything else for the article
        // itself.
        return new Intent(ctx, WikiActivity.class).putExtra("pageid", getId());
    }

    @Override
    public String getDefaultType() {
        return "article";
    }

    public boolean hasTest() {
        return hasTest;
    }
}
