/*
 * Hands out the app's service implementations through two separate caches. The generic
 * service(Class, Context) on the lazily created singleton builds one instance per interface on
 * first request and keeps it in mServices, keyed by class name plus a "-mock" suffix when no
 * context is given. Each static accessor keeps one instance in its own static field, built on the
 * first call with that call's context; contexts passed later are ignored. The two paths never hand
 * out the same object, while historyLocal and bookmarks share one DatabaseService and wiki and
 * history share one WikiService.
 */
package com.meldano.util;

import android.content.Context;

import com.meldano.service.IAccountService;
import com.meldano.service.IAdService;
import com.meldano.service.IAnalyticsService;
import com.meldano.service.IAssetService;
import com.meldano.service.IBookmarkService;
import com.meldano.service.IConfigService;
import com.meldano.service.ICourseService;
import com.meldano.service.IForumService;
import com.meldano.service.IHistoryService;
import com.meldano.service.ILicenseService;
import com.meldano.service.ILocalHistoryService;
import com.meldano.service.IMLService;
import com.meldano.service.INotificationService;
import com.meldano.service.IReportService;
import com.meldano.service.ISchoolService;
import com.meldano.service.ISearchService;
import com.meldano.service.ISettingsService;
import com.meldano.service.ISolutionService;
import com.meldano.service.IStoreService;
import com.meldano.service.IWikiService;
import com.meldano.service.api.AdService;
import com.meldano.service.api.AnalyticsService;
import com.meldano.service.api.AssetService;
import com.meldano.service.api.ConfigService;
import com.meldano.service.api.CourseService;
import com.meldano.service.api.DatabaseService;
import com.meldano.service.api.ForumService;
import com.meldano.service.api.LicenseService;
import com.meldano.service.api.NotificationService;
import com.meldano.service.api.ReportService;
import com.meldano.service.api.SchoolService;
import com.meldano.service.api.SearchService;
import com.meldano.service.api.SettingsService;
import com.meldano.service.api.SolutionService;
import com.meldano.service.api.StoreService;
import com.meldano.service.api.WikiService;
import com.meldano.service.api.WordpressService;
import com.meldano.service.mock.MockAnalyticsService;
import com.meldano.service.mock.MockSettingsService;

import java.util.HashMap;
import java.util.Map;

/**
 * T limits the generic lookup to IMLService types; the static accessors below do not use it.
 */
public class Injecter<T extends IMLService>
{
    /**
     * Created on the first get() and never cleared by this class; it is the only holder of
     * mServices.
     */
    private static Injecter singleton;
    /**
     * Keyed by the interface's fully qualified name, with "-mock" appended for instances built
     * without a context; an entry is added only when a matching implementation was constructed.
     */
    private final Map<String,T> mServices = new HashMap<>();
    /**
     * Shared by historyLocal and bookmarks, so whichever runs first creates, with its own context,
     * the DatabaseService that both return.
     */
    private static DatabaseService database;
    private static ISettingsService settings;
    private static ICourseService course;
    private static ISolutionService solutions;
    private static IStoreService store;
    private static ISchoolService school;
    private static ILicenseService license;
    private static IAnalyticsService analytics;
    private static IAssetService assets;
    private static IForumService forum;
    /**
     * Typed as the concrete WikiService because wiki() returns it as IWikiService and history()
     * returns it as IHistoryService.
     */
    private static WikiService wiki;
    private static IConfigService config;
    private static ISearchService search;
    private static IReportService report;
    private static IAdService ad;
    private static IAccountService account;
    private static INotificationService notification;
    /**
     * Creates the singleton on first use; every later call returns that same object together with
     * its mServices map.
     */
    public static Injecter get()
    {
        if (singleton == null)
        {
            singleton = new Injecter();
        }
        return singleton;
    }
    /**
     * Same as passing a null context, so the lookup tries the mock branch first and uses the
     * "-mock" key.
     */
    public T service(Class<T> clazz)
    {
        return service(clazz, null);
    }
    /**
     * A null context selects the mock set, and mocks get their own key with a "-mock" suffix. For
     * example, ISettingsService with no context is stored as
     * "com.meldano.service.ISettingsService-mock", so a later call with a context still builds
     * and caches the real service.
     */
    public T service(Class<T> clazz, Context context)
    {
        boolean testing = context == null;
        
        String key = clazz.getName() + (testing ? "-mock" : "");
        
        if (!mServices.containsKey(key))
        {
            // Without a context only ISettingsService and IAnalyticsService have mocks; any other
            // interface falls through to the real constructors below, receives a null context, and
            // is cached under the "-mock" key.
            T service = null;
            if (testing)
            {
                if (clazz.equals(ISettingsService.class))
                {
                    service = (T) new MockSettingsService();
                }
                else if (clazz.equals(IAnalyticsService.class))
                {
                    service = (T) new MockAnalyticsService();
                }
            }
            // Real implementations are built when a context is given, or when no mock matched the
            // interface.
            if (service == null)
            {
                if (clazz.equals(ISettingsService.class))
                {
                    service = (T) new SettingsService(context);
                }
                else if (clazz.equals(ILocalHistoryService.class))
                {
                    // ILocalHistoryService and IBookmarkService each get their own DatabaseService
                    // here, separate from each other and from the static database field.
                    service = (T) new DatabaseService(context);
                }
                else if (clazz.equals(IBookmarkService.class))
                {
                    service = (T) new DatabaseService(context);
                }
                else if (clazz.equals(ICourseService.class))
                {
                    service = (T) new CourseService();
                }
                else if (clazz.equals(ISolutionService.class))
                {
                    service = (T) new SolutionService(context);
                }
                else if (clazz.equals(IAssetService.class))
                {
                    service = (T) new AssetService(context);
                }
                else if (clazz.equals(IForumService.class))
                {
                    service = (T) new ForumService(context);
                }
                else if (clazz.equals(ILicenseService.class))
                {
                    service = (T) new LicenseService(context);
                }
                else if (clazz.equals(IStoreService.class))
                {
                    service = (T) new StoreService(context);
                }
                else if (clazz.equals(IAdService.class))
                {
                    service = (T) new AdService(context);
                }
                else if (clazz.equals(ISchoolService.class))
                {
                    service = (T) new SchoolService(context);
                }
                else if (clazz.equals(IAnalyticsService.class))
                {
                    service = (T) new AnalyticsService(context);
                }
                else if (clazz.equals(IWikiService.class))
                {
                    service = (T) new WikiService(context);
                }
                else if (clazz.equals(IConfigService.class))
                {
                    service = (T) new ConfigService(context);
                }
                else if (clazz.equals(INotificationService.class))
                {
                    service = (T) new NotificationService(context);
                }
            }
            // An interface with no branch leaves service null, so nothing is stored, the lookup
            // below returns null, and the next call tries again.
            if (service != null)
            {
                mServices.put(key, service);
            }
        }
        return mServices.get(key);
    }
    /**
     * The first call builds the shared DatabaseService with its context and stores it; later calls
     * return it whatever context they pass.
     */
    public static ILocalHistoryService historyLocal(Context context)
    {
        if (database == null)
        {
            database = new DatabaseService(context);
        }
        return database;
    }
    public static IBookmarkService bookmarks(Context context)
    {
        if (database == null)
        {
            database = new DatabaseService(context);
        }
        return database;
    }
    public static ISettingsService settings(Context context)
    {
        if (settings == null)
        {
            // With nothing cached and a null context, a new MockSettingsService is returned on
            // each call and never stored, so a later call with a context still builds and keeps
            // the real SettingsService.
            if (context == null)
            {
                return new MockSettingsService();
            }
            settings = new SettingsService(context);
        }
        return settings;
    }
    public static ICourseService course()
    {
        if (course == null)
        {
            course = new CourseService();
        }
        return course;
    }
    public static ISolutionService solutions(Context context)
    {
        if (solutions == null)
        {
            solutions = new SolutionService(context);
        }
        return solutions;
    }
    public static IAssetService assets(Context context)
    {
        if (assets == null)
        {
            assets = new AssetService(context);
        }
        return assets;
    }
    public static IForumService forum(Context context)
    {
        if (forum == null)
        {
            forum = new ForumService(context);
        }
        return forum;
    }
    public static ILicenseService license(Context context)
    {
        if (license == null)
        {
            license = new LicenseService(context);
        }
        return license;
    }
    public static IStoreService store(Context context)
    {
        if (store == null)
        {
            store =  new StoreService(context);
        }
        return store;
    }
    public static IAdService ad(Context context)
    {
        if (ad == null)
        {
            ad =  new AdService(context);
        }
        return ad;
    }
    
    public static ISchoolService school(Context context)
    {
        if (school == null)
        {
            school =  new SchoolService(context);
        }
        return school;
    }
    
    public static IAnalyticsService analytics(Context context)
    {
        if (analytics == null)
        {
            // With nothing cached and a null context, this defers to analytics(), which stores a
            // MockAnalyticsService in the shared field; from then on, calls with a context also
            // return that mock because the field is no longer null.
            if (context == null)
            {
                return analytics();
            }
            analytics = new AnalyticsService(context);
        }
        return analytics;
    }
    
    /**
     * Never builds the real AnalyticsService; it returns whatever analytics already holds, real or
     * mock.
     */
    public static IAnalyticsService analytics()
    {
        if (analytics == null)
        {
            analytics = new MockAnalyticsService();
        }
        return analytics;
    }
    
    public static IWikiService wiki()
    {
        if (wiki == null)
        {
            wiki = new WikiService();
        }
        return wiki;
    }
    
    /**
     * Uses the same wiki field as wiki(), so whichever of the two runs first creates the
     * WikiService that both return.
     */
    public static IHistoryService history()
    {
        if (wiki == null)
        {
            wiki = new WikiService();
        }
        return wiki;
    }
    
    public static IConfigService config(Context context)
    {
        if (config == null)
        {
            config = new ConfigService(context);
        }
        return config;
    }
    
    /**
     * search, report and account are reachable only through these static accessors; service(Class,
     * Context) has no branch for them and returns null.
     */
    public static ISearchService search(Context context)
    {
        if (search == null)
        {
            search = new SearchService(context);
        }
        return search;
    }
    
    public static IReportService report(Context context)
    {
        if (report == null)
        {
            report = new ReportService(context);
        }
        return report;
    }
    
    /**
     * The IAccountService implementation returned here is a WordpressService.
     */
    public static IAccountService account(Context context)
    {
        if (account == null)
        {
            account = new WordpressService(context);
        }
        return account;
    }
    
    public static INotificationService notification(Context context)
    {
        if (notification == null)
        {
            notification = new NotificationService(context);
        }
        return notification;
    }
}
