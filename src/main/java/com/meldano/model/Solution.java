/*
 * Solution model that is also a search result and a storable bookmark. Its place in the content
 * tree is held as optional book, chapter, subchapter and section links. These links feed the
 * search subjects, bookmark texts and the wiki id fallback. Assets live in a list plus a single
 * legacy field that getAsset prefers. getStorageValue turns the object into JSON for local
 * storage, and while doing so it stamps the time, drops the asset list and fills the flavor color.
 */
package com.meldano.model;

import android.content.Context;
import android.content.Intent;

import com.meldano.R;
import com.meldano.ShowSolution;
import com.meldano.model.ad.Ad;
import com.meldano.util.MLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model class for a Solution object. Also has support for storing a solution locally.
 */
public class Solution extends Model implements ISearchResult, IStorageBookmark {
    protected static final String TAG = Solution.class.getName();
    protected String name;
    private int nextId;
    private int previousId;
    private boolean blocked;
    private boolean free;
    private Book book;
    private CourseTrack courseTrack;
    private Chapter chapter;
    private Subchapter subchapter;

    private List<Asset> assets;

    private Consumer consumer;
    private Ad ad;
    private Section section;

    private Asset asset; //compatibility, assets are now stored as array, this is quick assets[0]
    private int wiki_id;
    private long mStorageTime;
    private int mBookmarkFlavorColor;

    public Solution() {
        super();
    }

    /**
     * Starts blocked, with -1 as next and previous id. The no-argument constructor leaves these at
     * Java defaults (false and 0).
     */
    public Solution(int id, String name, List<Asset> assets) {
        super(id);
        this.name = name;
        this.nextId = -1;
        this.previousId = -1;
        this.blocked = true;
        this.assets = assets;
    }

    public Solution(int id) {
        this(id, null, new ArrayList<>());
    }

    public Solution(int id, String name) {
        this(id, name, new ArrayList<>());
    }

    public Solution(int id, String name, Asset asset) {
        // asset may be null; the list then holds one null entry, and getAsset returns null.
        this(id, name, new ArrayList<Asset>() {{ add(asset); }});
    }

    public int getNextId() {
        return nextId;
    }

    public int getPreviousId() {
        return previousId;
    }

    public String getName() {
        return name;
    }

    public Book getBook() {
        return this.book;
    }

    public CourseTrack getCourseTrack() {
        return this.courseTrack;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
        // Keeps the single field and the list in step, both holding exactly asset.
        this.assets = new ArrayList<Asset>() {{ add(asset); }};
    }

    public Chapter getChapter() {
        return this.chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public Subchapter getSubchapter() {
        return subchapter;
    }

    public Section getSection() {
        return section;
    }


    public Consumer getConsumer() {
        return consumer;
    }

    public void setSubchapter(Subchapter subchapter) {
        this.subchapter = subchapter;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public Ad getAd() {
        return this.ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean isNotBlocked() {
        return !this.isBlocked();
    }

    public boolean isFree() {
        return this.free;
    }

    public boolean isNotFree() {
        return !this.isFree();
    }

    public boolean hasChapter() {
        return chapter != null;
    }

    public boolean hasSubchapter() {
        return subchapter != null;
    }

    public boolean hasAd() {
        return ad != null;
    }

    public boolean hasBook() {
        return this.book != null;
    }

    public boolean hasSection() {
        return section != null;
    }

    public boolean hasConsumer() {
        return consumer != null;
    }

    /**
     * Recreates an empty list when null, e.g. after getStorageValue. It returns the live list, so
     * adding to it changes this model.
     */
    public List<Asset> getAssets() {
        if(assets == null) {
            assets = new ArrayList<>();
        }
        return assets;
    }

    public boolean hasAsset() {
        return getAsset() != null;
    }

    // Returns the single asset if set, otherwise the first of the asset list
    public Asset getAsset() {
        if(asset != null) {
            return asset;
        }

        if(assets != null && assets.size() > 0) {
            return assets.get(0);
        }

        return null;
    }

    /**
     * Order: own wiki_id, then the section's, then the subchapter's, else -1; the chapter is not
     * consulted. E.g. wiki_id 0 with a section holding 12 gives 12.
     */
    public int getWikiId() {
        return isValidId(wiki_id) ? this.wiki_id :
                (hasSection() && getSection().hasValidWikiId()) ? getSection().getWikiId() :
                        (hasSubchapter() && getSubchapter().hasValidWikiId()) ? getSubchapter().getWikiId() : -1;
    }

    public boolean hasValidWikiId() {
        return isValidId(getWikiId());
    }

    @Override
    public String toString() {
        // Fields print on separate lines; a missing book or chapter prints as "null".
        return name+"\n  "+book+"\n  "+chapter;
    }

    @Override
    public String getSearchTitle() {
        return getName();
    }

    @Override
    public boolean hasSearchSubject() {
        // Only the chapter is checked, though the subject title prefers section, then subchapter,
        // then chapter.
        return chapter != null;
    }

    @Override
    public boolean hasSearchSecondSubject() {
        // True only with a chapter plus a section or subchapter. Then the first subject shows the
        // section or subchapter and the second the chapter. E.g. section "A" and chapter "B" give
        // "A" then "B".
        return (hasSection() || hasSubchapter())&& hasChapter();
    }

    @Override
    public ISearchSubject getSearchSubject() {
        return new ISearchSubject() {
            @Override
            public String getSearchSubjectTitle() {
                return hasSection() ? getSection().getName() : hasSubchapter() ? getSubchapter().getName() : hasChapter() ? getChapter().getName() : "";
            }

            @Override
            public int getSearchSubjectColor() {
                return 0;
            }
        };
    }

    @Override
    public ISearchSubject getSearchSecondSubject() {
        return new ISearchSubject() {
            @Override
            public String getSearchSubjectTitle() {
                return hasSearchSecondSubject()? getChapter().getName() : "";
            }

            @Override
            public int getSearchSubjectColor() {
                return 0;
            }
        };
    }

    @Override
    public Intent getNavigationIntent(Context context) {
        return new Intent(context, ShowSolution.class).putExtra("id", getId());
    }

    @Override
    public int getSealDrawableResourceId() {
        return R.drawable.ic_book_white;
    }

    @Override
    public boolean showSeal() {
        return true;
    }

    /**
     * Get the unique storage key.
     *
     * @return value
     */
    @Override
    public String getStorageKey() {
        // Built from the id, e.g. id 42 gives "bookmark-42", so saving the same solution again
        // reuses the key.
        return "bookmark-"+getId();
    }

    /**
     * Storage value
     *
     * @return - JSON formatted Solution string.
     */
    @Override
    public String getStorageValue() {
        // Clears the list on this object itself, so afterwards getAssets returns an empty list.
        // The single asset field is kept and still goes into the JSON.
        assets = null; //assets are not stored
        // Milliseconds since the epoch. It is a serialized field, so the stored JSON carries when
        // it was saved. On a newly constructed object, getStorageTime reports 0 until this runs.
        mStorageTime = new Date().getTime();

        // Values below 1 mean not yet computed; the color is derived from the id and cached before
        // serializing.
        if(mBookmarkFlavorColor < 1) {
            mBookmarkFlavorColor = MLUtil.getFlavorColor(getId());
        }

        return serializeToJson();
    }

    @Override
    public long getStorageTime() {
        return mStorageTime;
    }

    @Override
    public String getBookmarkName() {
        return this.getName();
    }

    @Override
    public String getBookmarkSubtitle() {
        // Expects a book to be set; a null getBook() makes this throw NullPointerException.
        return this.getBook().getName();
    }

    @Override
    public String getBookmarkText() {
        // Likewise expects a chapter to be set.
        return this.getChapter().getName();
    }

    @Override
    public int getBookmarkFlavorColor() {
        if(mBookmarkFlavorColor < 1) {
            mBookmarkFlavorColor = MLUtil.getFlavorColor(getId());
        }
        return mBookmarkFlavorColor;
    }

    @Override
    public Intent getBookmarkIntent(Context context) {
        // Same Intent as getNavigationIntent: opens ShowSolution with the id under "id".
        return new Intent(context, ShowSolution.class).putExtra("id", getId());
    }

    public static Model deserializeFromJson(String json) {
        // Asks for Solution.class directly, so the Model adapter's type switch is skipped and no
        // type key is needed.
        return getGson().fromJson(json, Solution.class);
    }

    protected String getDefaultType(){
        // Matches the deserializer's "solution" key, so a serialized Solution read through
        // Model.deserializeFromJson comes back as a Solution.
        return "solution";
    }
}
