/*
 * Shows one solution and lets the user page through neighbouring solutions. ShowSolution is a
 * container activity: it puts the fragment class name and any deep-linked id into its start
 * bundle, and ShowSolutionFragment works out the solution id from that bundle. On every resume the
 * fragment fetches the solution from the solution service. A PDF asset is rendered in the PDFView;
 * any other asset opens its URL in the web view. Once display finishes, onDoneDisplaySolution
 * picks an ad, a free-premium offer or a referral upsell, then records history and analytics. The
 * static currentSolutionId carries the id across fragment instances, and dialog outcomes come back
 * through onActivityResult by request code.
 */
package com.meldano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Asset;
import com.meldano.model.AssetPdf;
import com.meldano.model.Consumer;
import com.meldano.model.ForumSubject;
import com.meldano.model.HistoryItem;
import com.meldano.model.Solution;
import com.meldano.model.ad.Ad;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.service.IBookmarkService;
import com.meldano.service.IHistoryService;
import com.meldano.service.ILicenseService;
import com.meldano.service.IMLService;
import com.meldano.service.ISolutionService;
import com.meldano.service.IWikiService;
import com.meldano.ui.activity.MLFragmentContainer;
import com.meldano.ui.activity.WikiActivity;
import com.meldano.ui.base.MLFragmentWeb;
import com.meldano.ui.base.WikiFragmentBase;
import com.meldano.util.Injecter;
import com.meldano.util.MLDialogHelper;
import com.meldano.util.MLUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Activity that builds the start bundle for the hosted fragment from saved state, intent extras
 * and an optional deep link, then hands it to the container base class.
 */
public class ShowSolution
  extends MLFragmentContainer
{
  /**
   * Fallback key for the solution id. onCreateView reads it only when the bundle has no "id"
   * entry.
   */
  public static final String KEY_PARAM_DL_SOLUTION_ID = "textbookSolutionId";
  /**
   * Primary key for the solution id, used in the start bundle, the saved state and the onCreate
   * deep link.
   */
  public static final String KEY_PARAM_SOLUTION_ID = "id";
  protected static final String TAG = "com.meldano.ShowSolution";
  
  /**
   * Chooses one source bundle (saved state first, then intent extras, else an empty one) and
   * enriches it before the base class sees it.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    Intent intent = getIntent();
    // On a fresh start the intent extras become the bundle. After recreation the saved state wins
    // and the extras are not read.
    if ((savedInstanceState == null) && (intent != null)) {
      savedInstanceState = intent.getExtras();
    }
    // Neither source gave a bundle, so an empty one is made; the puts below then never act on
    // null.
    if (savedInstanceState == null) {
      savedInstanceState = new Bundle();
    }
    // Always overwritten, whatever "name" the extras or saved state held, so this activity always
    // hosts ShowSolutionFragment.
    savedInstanceState.putString("name", ShowSolutionFragment.class.getName());
    
    // getIntent() was null-checked above, so the same guard is kept here before reading the link
    // data.
    Uri url = intent != null ? intent.getData() : null;
    if (url != null)
    {
      List<String> segments = url.getPathSegments();
      // A deep link path such as /app/solution/123 splits into ["app", "solution", "123"]. The
      // third segment becomes id 123.
      // A third segment that is not a number is no solution id and is left out.
      if ((segments != null) && (segments.size() > 2) && ("app".equals(segments.get(0))) && ("solution".equals(segments.get(1))) && TextUtils.isDigitsOnly(segments.get(2))) {
        savedInstanceState.putInt("id", Integer.parseInt(segments.get(2)));
        // Runs only when the link matched the app/solution/number pattern; other links leave back
        // navigation as the base class set it.
        setBackNavigationOnUp(false);
      }
    }
    // Called last so that the bundle the base class receives already holds the fragment name and
    // any deep-linked id.
    super.onCreate(savedInstanceState);
  }
  
  /**
   * Shows the loading label until the base class can supply a title. Both null and "" count as
   * empty for TextUtils.isEmpty.
   */
  protected String getCustomTitle()
  {
    String title = super.getCustomTitle();
    if (TextUtils.isEmpty(title)) {
      title = getString(R.string.LabelTitleLoading);
    }
    return title;
  }
  
  protected boolean allowScreenshots()
  {
    return true;
  }
  
  protected boolean enableTitleBarBackNavigation()
  {
    return true;
  }
  
  protected int getLayoutResourceId()
  {
    return R.layout.solution_activity;
  }
  
  public int getFragmentContainerResourceId()
  {
    return R.id.solution_activity_fragment_container;
  }
  
  /**
   * Loads, renders and navigates solutions. It also manages the wiki suggestion banners, the ad
   * dialog and the dialog results tied to a solution.
   */
  public static class ShowSolutionFragment
    extends WikiFragmentBase
  {
    /**
     * Request code given to the ad dialog; when it returns, onActivityResult clears mIsShowingAd.
     */
    private static final int RC_DIALOG_AD = 2100;
    /**
     * Request code checked in onActivityResult, where result code 1 opens the Referral screen.
     */
    private static final int RC_DIALOG_INVITE = 2101;
    /**
     * Same value as the literal 2102 used by the free-premium dialog and by the matching
     * onActivityResult branch.
     */
    private static final int RC_DIALOG_REDEEM_FREE_DEVICE = 2102;
    private PDFView mPdfView;
    private View mPdfViewContainer;
    private View mWebViewContainer;
    /**
     * True from the moment showAd opens the ad dialog until its RC_DIALOG_AD result arrives.
     */
    private boolean mIsShowingAd = false;
    /**
     * The last loaded solution that had an asset. It stays null until the first successful load
     * and is read by the title, the menu actions and the wiki navigation.
     */
    private Solution mCurrentSolution;
    /**
     * Static, so it is shared by every instance of this fragment in the process. It lets a
     * recreated fragment reload the last id when its bundles hold none, and it is written by
     * onCreateView, onViewStateRestored, both load steps and onDoneDisplaySolution.
     */
    private static int currentSolutionId;
    private ISolutionService mSolutionService;
    private IBookmarkService mBookmarkService;
    private IHistoryService mHistoryService;
    private IWikiService mWikiService;
    private ILicenseService mLicenseService;
    private View mWikiBanner;
    private View mWikiBannerTest;
    private FloatingActionButton mBannerButton;
    private Button mWikiButton;
    private Button mWikiTestButton;
    private Button mWikiBannerTestButton;
    /**
     * Holds the banner state the code asked for, not the view's visibility. setWikiBannerVisible
     * compares against it to skip repeated requests.
     */
    private boolean mWikiBannerVisible = false;
    /**
     * Static id of the last solution whose ad was shown. It starts at 0, and an ad opens again
     * only once a different ad-bearing solution has been displayed.
     */
    private static int lastViewedWithAdId = 0;
    
    /**
     * Ignores the services passed in and registers its own solution, bookmark and history
     * services, each created lazily by its getter.
     */
    protected void onRegisterServices(IMLService... services)
    {
      super.onRegisterServices(getSolutionService(), getBookmarkService(), getHistoryService());
    }
    
    /**
     * Binds every optional view (each lookup is null-checked, so a layout without a view still
     * works) and wires the banner buttons. It then works out the solution id, or finishes with a
     * navigation error.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      if (view != null)
      {
        this.mPdfView = ((PDFView)view.findViewById(R.id.solution_pdf_new));
        if (this.mPdfView != null) {
          // Asks the PDF renderer for its higher-quality rendering before any document is loaded.
          this.mPdfView.useBestQuality(true);
        }
        this.mPdfViewContainer = view.findViewById(R.id.solution_pdf_container);
        this.mWebViewContainer = view.findViewById(R.id.solution_webview_container);
        this.mWikiBanner = view.findViewById(R.id.solution_wiki_banner);
        this.mWikiBannerTest = view.findViewById(R.id.solution_wiki_banner_test);
        this.mBannerButton = ((FloatingActionButton)view.findViewById(R.id.solution_wiki_button));
        if (this.mBannerButton != null) {
          // The floating button only opens the wiki banner; the cancel buttons below close it.
          this.mBannerButton.setOnClickListener(v -> showWikiBanner());
        }
        View wikiBannerCancelButton = view.findViewById(R.id.solution_wiki_banner_button_cancel);
        if (wikiBannerCancelButton != null) {
          wikiBannerCancelButton.setOnClickListener(v -> hideWikiBanner());
        }
        wikiBannerCancelButton = view.findViewById(R.id.solution_wiki_banner_button_cancel_large);
        if (wikiBannerCancelButton != null) {
          wikiBannerCancelButton.setOnClickListener(v -> hideWikiBanner());
        }
        this.mWikiButton = ((Button)view.findViewById(R.id.solution_wiki_banner_button));
        if (this.mWikiButton != null) {
          this.mWikiButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View view)
            {
              // The banner is closed before navigating, and analytics gets the solution before the
              // wiki request starts.
              ShowSolutionFragment.this.hideWikiBanner();
              ShowSolutionFragment.this.getAnalytics().bookWikiButtonClicked(ShowSolutionFragment.this.mCurrentSolution);
              ShowSolutionFragment.this.navigateToWikiArticle();
            }
          });
        }
        this.mWikiTestButton = ((Button)view.findViewById(R.id.solution_wiki_test_button));
        if (this.mWikiTestButton != null) {
          this.mWikiTestButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View view)
            {
              ShowSolutionFragment.this.hideWikiBanner();
              ShowSolutionFragment.this.getAnalytics().bookWikiTestButtonClicked(ShowSolutionFragment.this.mCurrentSolution);
              ShowSolutionFragment.this.navigateToWikiArticleTest();
            }
          });
        }
        this.mWikiBannerTestButton = ((Button)view.findViewById(R.id.solution_wiki_banner_test_button));
        if (this.mWikiBannerTestButton != null) {
          this.mWikiBannerTestButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View view)
            {
              // Closes the separate test banner, not the main wiki banner, before the test article
              // is fetched.
              ShowSolutionFragment.this.hideWikiBannerTest();
              ShowSolutionFragment.this.getAnalytics().bookWikiTestButtonClicked(ShowSolutionFragment.this.mCurrentSolution);
              ShowSolutionFragment.this.navigateToWikiArticleTest();
            }
          });
        }
      }
      // State saved by onSaveInstanceState takes priority; the fragment's extras are used only on
      // a first creation.
      if (savedInstanceState == null) {
        savedInstanceState = getExtras();
      }
      if (savedInstanceState == null)
      {
        // Error code GENERAL_NAVIGATE with detail 1 marks a missing bundle; detail 2 below marks
        // an unusable id.
        MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 1));
        finish();
      }
      else
      {
        // "id" beats "textbookSolutionId", and -1 is the default when both are absent. For
        // example, a bundle holding only textbookSolutionId=57 yields 57.
        int id = savedInstanceState.getInt("id", savedInstanceState.getInt("textbookSolutionId", -1));
        // A valid id is remembered in the static field. An invalid one, such as -1, is replaced by
        // whatever id an earlier instance stored there.
        if (Solution.isValidId(id)) {
          currentSolutionId = id;
        } else {
          id = currentSolutionId;
        }
        // Reached only when neither the bundle nor the static field holds a valid id. finish()
        // does not stop this method, so the view is still returned.
        if (Solution.isNotValidId(id))
        {
          MLUtil.showToast(getContext(), new MLException(ErrorCode.GENERAL_NAVIGATE, 2));
          finish();
        }
      }
      return view;
    }
    
    /**
     * Reloads on every resume, not just the first, so coming back from the wiki, a dialog activity
     * or the background fetches and displays the solution again.
     */
    public void onResume()
    {
      super.onResume();
      load(currentSolutionId);
    }
    
    private boolean isShowingAd()
    {
      return this.mIsShowingAd;
    }
    
    private boolean isNotShowingAd()
    {
      return !isShowingAd();
    }
    
    /**
     * Only a loaded solution's id is saved. Before the first load completes no id is written, and
     * onViewStateRestored then keeps the static value.
     */
    public void onSaveInstanceState(Bundle outState)
    {
      if (this.mCurrentSolution != null) {
        outState.putInt("id", this.mCurrentSolution.getId());
      }
      super.onSaveInstanceState(outState);
    }
    
    /**
     * Restores the id before the base class restores its own state, so the load in the following
     * onResume targets it.
     */
    public void onViewStateRestored(Bundle savedInstanceState)
    {
      if ((savedInstanceState != null) && (savedInstanceState.containsKey("id"))) {
        currentSolutionId = savedInstanceState.getInt("id");
      }
      super.onViewStateRestored(savedInstanceState);
    }
    
    /**
     * The title is the solution's name once loaded; before that it is the loading label.
     */
    protected String getCustomTitle()
    {
      if (this.mCurrentSolution != null) {
        return this.mCurrentSolution.getName();
      }
      return getString(R.string.LabelTitleLoading);
    }
    
    /**
     * Returns the most specific level present: section, then subchapter, then chapter. It returns
     * null when nothing is loaded or no level exists.
     */
    protected String getCustomSubtitle()
    {
      if (this.mCurrentSolution != null)
      {
        if (this.mCurrentSolution.hasSection()) {
          return this.mCurrentSolution.getSection().getName();
        }
        if (this.mCurrentSolution.hasSubchapter()) {
          return this.mCurrentSolution.getSubchapter().getName();
        }
        if (this.mCurrentSolution.hasChapter()) {
          return this.mCurrentSolution.getChapter().getName();
        }
      }
      return null;
    }
    
    /**
     * Enables or disables the next and previous menu items. Each change is posted with
     * runOnUiThread so this can be called from service and renderer callbacks.
     */
    private void setSolutionNavigationDisabled(final boolean disable)
    {
      Menu menu = getMenu();
      if (menu != null)
      {
        final MenuItem menuNext = menu.findItem(R.id.showsolution_menu_next);
        if (menuNext != null) {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              menuNext.setEnabled(!disable);
            }
          });
        }
        final MenuItem menuPrev = menu.findItem(R.id.showsolution_menu_prev);
        if (menuPrev != null) {
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              menuPrev.setEnabled(!disable);
            }
          });
        }
      }
    }
    
    /**
     * Every loading change also toggles next and previous, so the user cannot start another
     * navigation while one is in flight.
     */
    protected void setLoadingState(boolean loading)
    {
      super.setLoadingState(loading);
      setSolutionNavigationDisabled(loading);
    }
    
    protected int getMenuResourceId()
    {
      return R.menu.showsolution_menu;
    }
    
    /**
     * Refresh reloads whatever id the static field holds and displays it.
     */
    protected void refresh()
    {
      load(currentSolutionId);
    }
    
    private void load(int solutionId)
    {
      load(solutionId, true);
    }
    
    /**
     * Wraps the three-argument load with a callback that ignores both outcomes.
     */
    private void load(final int solutionId, final boolean display)
    {
      load(solutionId, display, new IMLService.Callback<Solution>()
      {
        public void done(Solution response) {}
        
        public void fail(Throwable cause) {}
      });
    }
    
    /**
     * Fetches a solution by id and hands the result to load(Solution, ...). The negation of
     * display is passed to the service, and loading is set before the request starts.
     */
    private void load(int solutionId, final boolean display, final IMLService.Callback<Solution> callback)
    {
      // Stored before the request, so a retry after a failed fetch reloads the requested id, not
      // the one shown before.
      currentSolutionId = solutionId;
      setLoadingState(true);
      getSolutionService().getSolution(solutionId, !display, new IMLService.Callback<Solution>()
      {
        public void done(Solution solution)
        {
          ShowSolutionFragment.this.load(solution, display, callback);
        }
        
        public void fail(Throwable cause)
        {
          // On failure the loading state is cleared and a retry dialog shows the cause's message.
          // The caller's callback then gets fail.
          ShowSolutionFragment.this.setLoadingState(false);
          MLDialogHelper.getRetryDialog(ShowSolutionFragment.this.getActivity(), cause.getLocalizedMessage()).show();
          callback.fail(cause);
        }
      });
    }
    
    /**
     * Has three outcomes. PDF assets render asynchronously and report through the renderer. URL
     * assets report done right after navigation starts. With display false nothing is rendered,
     * but the post-display steps still run. A null or asset-less solution shows a retry dialog and
     * still calls done, not fail.
     */
    private void load(Solution solution, boolean display, final IMLService.Callback<Solution> callback)
    {
      if ((solution != null) && (solution.hasAsset()))
      {
        // The current solution and id change before rendering starts, so the title and menu
        // actions already refer to it while it loads.
        this.mCurrentSolution = solution;
        currentSolutionId = solution.getId();
        updateTitle(getCustomTitle(), getCustomSubtitle());
        if (display)
        {
          Asset asset = solution.getAsset();
          if (asset.isTypePdf())
          {
            display(solution, asset.getPdf(), callback);
          }
          else
          {
            // The device id and license key are read from settings and sent as the "who" and
            // "code" query parameters of the asset URL.
            String uniqueDeviceId = getSettings().getUniqueDeviceIdSecure();
            final String licenseKey = getSettings().getLicenseKey();
            Uri url = Uri.parse(MLUtil.addQueryParametersToUrl(asset.getUrl(), new HashMap<String, String>()
            {
              {
                // A null value becomes "", so both parameters are always present in the URL.
                put("who", uniqueDeviceId != null ? uniqueDeviceId : "");
                put("code", licenseKey != null ? licenseKey : "");
              }
            }));
            display(solution, url);
            // done is reported once web navigation starts, not when the page finishes;
            // onDoneDisplaySolution for this path runs from onFinishedLoadPage.
            callback.done(solution);
          }
        }
        else
        {
          // display false, used when a wiki page handled the navigation: the title updates and the
          // post-display steps run without replacing the content.
          setLoadingState(false);
          onDoneDisplaySolution(solution);
          callback.done(solution);
        }
      }
      else
      {
        setLoadingState(false);
        // A null solution or one without an asset gets a generic error message in the retry
        // dialog.
        MLDialogHelper.getRetryDialog(getActivity(), getString(R.string.MessageAnErrorOccurred)).show();
        callback.done(solution);
      }
    }
    
    /**
     * Renders the PDF asset's bytes on the UI thread. The loading state is cleared and the
     * callback is called only from the renderer's load-complete or error listener.
     */
    private void display(final Solution solution, AssetPdf pdf, final IMLService.Callback<Solution> callback)
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          // Only one of the two containers is shown at a time.
          ShowSolutionFragment.this.mWebViewContainer.setVisibility(View.GONE);
          ShowSolutionFragment.this.mPdfViewContainer.setVisibility(View.VISIBLE);
          // Opens at the first page, skips annotation rendering and fits each page to the view's
          // width, as set by the chained options.
          ShowSolutionFragment.this.mPdfView.fromBytes(pdf.getFileBytes()).defaultPage(0).enableAnnotationRendering(false).onTap(new OnTapListener()
          {
            public boolean onTap(MotionEvent event)
            {
              // Tapping the document closes an open wiki banner. Returning false leaves the tap
              // unhandled for the viewer.
              if (ShowSolutionFragment.this.mWikiBannerVisible) {
	                ShowSolutionFragment.this.hideWikiBanner();
              }
              return false;
            }
          }).onPageScroll(new OnPageScrollListener()
          {
            public void onPageScrolled(int page, float positionOffset)
            {
              // Scrolling also closes an open banner. The flag check avoids a hide call on every
              // scroll event.
              if (ShowSolutionFragment.this.mWikiBannerVisible) {
	                ShowSolutionFragment.this.hideWikiBanner();
              }
            }
          }).pageFitPolicy(FitPolicy.WIDTH).onLoad(new OnLoadCompleteListener()
          {
            public void loadComplete(int nbPages)
            {
              // Post-display work runs before loading is cleared, so the next and previous items
              // stay disabled until the ad and dialog decisions are made.
              ShowSolutionFragment.this.onDoneDisplaySolution(solution);
              ShowSolutionFragment.this.setLoadingState(false);
              callback.done(solution);
            }
          }).onError(new OnErrorListener()
          {
            public void onError(Throwable error)
            {
              // A render error gets the same retry dialog as a failed fetch, and the callback gets
              // fail.
              MLDialogHelper.getRetryDialog(ShowSolutionFragment.this.getActivity(), error.getLocalizedMessage()).show();
              ShowSolutionFragment.this.setLoadingState(false);
              callback.fail(error);
            }
          }).load();
        }
      });
    }
    
    /**
     * Swaps the containers on the UI thread, then asks the base class to open the URL in the web
     * view.
     */
    private void display(final Solution solution, Uri url)
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          ShowSolutionFragment.this.mPdfViewContainer.setVisibility(View.GONE);
          ShowSolutionFragment.this.mWebViewContainer.setVisibility(View.VISIBLE);
        }
      });
      navigateToUrl(url.toString());
    }
    
    /**
     * Gives the base class's web auth requests the browse values held by the wiki service; the
     * secret below is supplied the same way.
     */
    protected String getAuthRequestUn()
    {
      return getWikiService().getBrowseUn();
    }
    
    protected String getAuthRequestSecret()
    {
      return getWikiService().getBrowseSecret();
    }
    
    /**
     * Web counterpart of the PDF load-complete listener. It runs each time the base class reports
     * a finished page and uses mCurrentSolution.
     */
    protected void onFinishedLoadPage(WebView view, String url)
    {
      super.onFinishedLoadPage(view, url);
      onDoneDisplaySolution(this.mCurrentSolution);
    }
    
    /**
     * Runs after each display. A solution with an unseen ad opens the ad dialog and skips the
     * premium, referral and wiki-banner steps; RC_DIALOG_AD later refreshes the wiki UI. Otherwise
     * it runs the premium and license checks and the referral upsell, then updates the wiki
     * suggestions. History, analytics and the id are updated in both cases.
     */
    private void onDoneDisplaySolution(Solution solution)
    {
      if (solution == null)
      {
        MLUtil.showToast(getContext(), new MLException(ErrorCode.SHOW_SOLUTION_NULL_SOLUTION));
        return;
      }
      else if ((solution.hasAd()) && (solution.getId() != lastViewedWithAdId))
      {
        // The id is recorded after the dialog is requested. Resuming on the same solution
        // therefore skips the ad, and the else branch runs instead.
        showAd(solution.getAd());
        lastViewedWithAdId = solution.getId();
      }
      else
      {
        boolean showInviteDialog = true;
        String country = getSettings().getCountry();
        // The eligibility check returns an Exception rather than a boolean; only a null result
        // lets the free-premium dialog show.
        Exception exception = getLicenseService().isDeviceEligibleForFreeDeviceCode();
        // All three conditions must hold: the settings country is exactly "us", the solution is
        // blocked and the device is eligible.
        if (("us".equals(country)) && (solution.isBlocked()) && (exception == null))
        {
          // Request code 2102 routes the dialog's result to the redeem branch of onActivityResult.
          new MLDialogHelper(this).setMessage("This solution requires premium, you can view a limited number of premium solutions for free").setTitle("Free premium!").setButtonText(R.string.ButtonLabelContinue,0).setRequestCode(2102).show();
          // Cleared so that the referral upsell does not stack on top of the free-premium dialog.
          showInviteDialog = false;
        }
        else if ((solution.isNotFree()) && (solution.hasConsumer()))
        {
          Consumer consumer = solution.getConsumer();
          // Deactivates once no uses remain. For example, maxUses 10 with 10 uses gives 0, which
          // is below 1, so the license is deactivated; at 9 uses, 1 remains and nothing happens. A
          // maxUses of 0 skips the check.
          if ((consumer.hasLicense()) && (consumer.getLicense().getMaxUses() > 0) && (consumer.getLicense().getMaxUses() - consumer.getUses() < 1)) {
            getLicenseService().deactivate();
          }
        }
        // Only users without premium see the upsell, and only when the free-premium dialog was not
        // shown.
        if ((!getSettings().isAppPremium()) && (showInviteDialog)) {
          showReferralUpsellDialog();
        }
        updateWikiSuggestionUI(solution);
      }
      // Blocked solutions are not added to history, but they still reach analytics.
      if (solution.isNotBlocked()) {
        getHistoryService().addHistory(new HistoryItem(solution));
      }
      getAnalytics().modelShown(solution);
      currentSolutionId = solution.getId();
    }
    
    private void showAd(Ad ad)
    {
      // The flag stops a second ad dialog from opening while one is up. It is cleared only when
      // RC_DIALOG_AD returns.
      if (isNotShowingAd())
      {
        this.mIsShowingAd = true;
        // The ad dialog receives the next content's URL, plus the ad's name, time and id, through
        // its arguments.
        Bundle args = new Bundle();
        args.putString("url", ad.getNextContent().getUrl());
        args.putString("name", ad.getName());
        args.putInt("time", ad.getTime());
        args.putInt("id", ad.getId());
        new MLDialogHelper(this).setRequestCode(RC_DIALOG_AD).show(new DialogAd(), args);
      }
    }
    
    /**
     * The terminology item is made visible only when the settings country is "se" (ignoring case);
     * otherwise it keeps the visibility from the menu resource.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
      super.onCreateOptionsMenu(menu, inflater);
      if (("se".equalsIgnoreCase(getSettings().getCountry())) && (menu != null))
      {
        MenuItem menuItem = menu.findItem(R.id.showsolution_menu_terminology);
        if (menuItem != null) {
          menuItem.setVisible(true);
        }
      }
    }
    
    /**
     * Handles the solution menu items itself and returns true for bookmark, report, next and
     * forum. Terminology and tests return the navigation result, and unknown ids go to the base
     * class.
     */
    public boolean onOptionsItemSelected(int itemId)
    {
      if (itemId == R.id.showsolution_menu_add_bookmark)
      {
        addBookmark();
        return true;
      }
      if (itemId == R.id.showsolution_menu_report)
      {
        startReport();
        return true;
      }
      if (itemId == R.id.showsolution_menu_next)
      {
        showNext();
        return true;
      }
      if (itemId == R.id.showsolution_menu_forum)
      {
        goToForum();
        return true;
      }
      if (itemId == R.id.showsolution_menu_prev)
      {
        showPrevious();
      }
      else
      {
        if (itemId == R.id.showsolution_menu_terminology) {
          return getNav().navigateTo(Terminology.class);
        }
        if (itemId == R.id.showsolution_menu_tests) {
          return getNav().navigateTo(AccountOverview.class);
        }
      }
      return super.onOptionsItemSelected(itemId);
    }
    
    private void addBookmark()
    {
      addBookmark(this.mCurrentSolution);
    }
    
    /**
     * The bookmark service has three outcomes (added, failed, already exists), and each one shows
     * its own toast.
     */
    private void addBookmark(Solution solution)
    {
      getBookmarkService().addBookmark(solution, new IBookmarkService.AddBookmark()
      {
        public void done()
        {
          MLUtil.showToast(ShowSolutionFragment.this.getContext(), R.string.MessageBookmarkAdded);
        }
        
        public void fail(Throwable cause)
        {
          MLUtil.showToast(ShowSolutionFragment.this.getContext(), cause);
        }
        
        public void bookmarkExists()
        {
          MLUtil.showToast(ShowSolutionFragment.this.getContext(), R.string.MessageBookmarkAlreadyExist);
        }
      });
    }
    
    /**
     * Does nothing before a solution is loaded; otherwise the report dialog gets the whole
     * solution as its "subject".
     */
    private void startReport()
    {
      if (this.mCurrentSolution == null) {
        return;
      }
      Bundle args = new Bundle();
      args.putSerializable("subject", this.mCurrentSolution);
      new MLDialogHelper(this).show(new DialogReport(), args);
    }
    
    /**
     * The forum screen receives a ForumSubject built from the current solution; without a loaded
     * solution nothing happens.
     */
    private void goToForum()
    {
      if (this.mCurrentSolution == null) {
        return;
      }
      getNav().navigateTo(new Intent(getContext(), Forum.class).putExtra("subject", new ForumSubject(this.mCurrentSolution)));
    }
    
    /**
     * Moves to the next solution's id. For a wiki asset the page is first asked through the JS
     * bridge whether it handles the navigation itself.
     */
    private void showNext()
    {
      if (this.mCurrentSolution == null)
      {
        MLUtil.showToast(getContext(), new MLException(ErrorCode.SHOW_SOLUTION_NEXT_SOLUTION_NULL));
      }
      else if (Solution.isNotValidId(this.mCurrentSolution.getNextId()))
      {
        MLUtil.showToast(getContext(), R.string.MessageNoNextSolution);
      }
      else
      {
        // Loading starts before the bridge round trip, so the menu items stay disabled while the
        // page answers.
        setLoadingState(true);
        final int nextId = this.mCurrentSolution.getNextId();
        Asset asset = this.mCurrentSolution.getAsset();
        if ((asset != null) && (asset.isTypeWiki())) {
          sendJSBridgeMWHook("ml-solution-nav-next", null, new IMLService.Callback<JsonObject>()
          {
            public void done(JsonObject response)
            {
              // Only a "consumed" value of true counts. For example, {"consumed":true} loads the
              // next id with display false, so only the title and post-display steps change; {} or
              // false loads and displays it.
              boolean consumed = (response.has("consumed")) && (response.getAsJsonPrimitive("consumed").getAsBoolean());
              ShowSolutionFragment.this.load(nextId, !consumed);
            }
            
            public void fail(Throwable cause)
            {
              // If the bridge call fails, the next solution loads and displays normally.
              ShowSolutionFragment.this.load(nextId);
            }
          });
        } else {
          load(nextId);
        }
      }
    }
    
    /**
     * Same flow as showNext for the previous id, using the "ml-solution-nav-previous" hook.
     * Loading is set only when load runs.
     */
    private void showPrevious()
    {
      if (this.mCurrentSolution == null)
      {
        MLUtil.showToast(getContext(), new MLException(ErrorCode.SHOW_SOLUTION_NEXT_SOLUTION_NULL));
      }
      else if (Solution.isNotValidId(this.mCurrentSolution.getPreviousId()))
      {
        MLUtil.showToast(getContext(), R.string.MessageNoNextSolution);
      }
      else
      {
        final int previousId = this.mCurrentSolution.getPreviousId();
        Asset asset = this.mCurrentSolution.getAsset();
        if ((asset != null) && (asset.isTypeWiki())) {
          sendJSBridgeMWHook("ml-solution-nav-previous", null, new IMLService.Callback<JsonObject>()
          {
            public void done(JsonObject response)
            {
              // The same "consumed" rule as showNext: true loads the previous id without
              // displaying it.
              boolean consumed = (response.has("consumed")) && (response.getAsJsonPrimitive("consumed").getAsBoolean());
              ShowSolutionFragment.this.load(previousId, !consumed);
            }
            
            public void fail(Throwable cause)
            {
              ShowSolutionFragment.this.load(previousId);
            }
          });
        } else {
          load(previousId);
        }
      }
    }
    
    /**
     * Dispatches dialog results by request code after the base class has seen them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == RC_DIALOG_AD)
      {
        // The ad is closed, so another ad may open later. The wiki suggestions skipped in
        // onDoneDisplaySolution are applied now.
        this.mIsShowingAd = false;
        updateWikiSuggestionUI();
      }
      else if (requestCode == RC_DIALOG_INVITE)
      {
        if (resultCode == 1) {
          getNav().navigateTo(Referral.class);
        }
      }
      else if (requestCode == 2102) {
        showProgressDialog();
        getLicenseService().redeemFreeDeviceCode(new IMLService.Callback<Void>()
        {
          public void done(Void response)
          {
            ShowSolution.ShowSolutionFragment.this.refresh();
            // The reload runs before the progress dialog closes; refresh sets the loading state on
            // its own.
            ShowSolution.ShowSolutionFragment.this.showProgressDialog(false);
          }
          
          public void fail(Throwable cause)
          {
            ShowSolution.ShowSolutionFragment.this.showProgressDialog(false);
            MLUtil.showMessageDialog(ShowSolution.ShowSolutionFragment.this.getContext(), cause.getLocalizedMessage(), ShowSolution.ShowSolutionFragment.this.getStr(R.string.MessageAnErrorOccurred));
          }
        });
      } else if (requestCode == MLDialogHelper.RC_DIALOG_RETRY) {
        // Result code 1 from the retry dialog reloads the last requested id; any other result
        // closes the screen.
        if (resultCode == 1) {
          load(currentSolutionId);
        } else {
          finish();
        }
      }
    }
    
    /**
     * Handles three page actions itself and passes every other action to the base class.
     */
    protected void onJSBridgeAction(String action, JsonObject data, MLFragmentWeb.JsBridgeCallback callback)
      throws JSONException
    {
      if ("show_wiki_suggestion_banner".equals(action))
      {
        showWikiBanner();
      }
      else if ("navigate_article".equals(action))
      {
        // The article is built from the bridge data, and only its id and title are passed to the
        // wiki screen.
        WikiArticle article = WikiArticle.instance(data);
        getNav().navigateTo(new Intent(getContext(), WikiActivity.class)
          .putExtra("name", WikiFragment.class.getName())
          .putExtra("pageid", article.getId())
          .putExtra("title", article.getTitle()));
      }
      else if ("navigate_article_test".equals(action))
      {
        // The test variant fetches the full test article first and passes that object instead of
        // id and title.
        WikiArticle article = WikiArticle.instance(data);
        showProgressDialog();
        getWikiService().getArticleForTest(article.getId(), new IMLService.Callback<WikiArticle>()
        {
          public void done(WikiArticle article)
          {
            ShowSolutionFragment.this.getNav().navigateTo(new Intent(ShowSolutionFragment.this.getContext(), WikiActivity.class).putExtra("name", WikiFragment.class.getName()).putExtra("article", article));
            ShowSolutionFragment.this.hideProgressDialog();
          }
          
          public void fail(Throwable cause)
          {
            ShowSolutionFragment.this.hideProgressDialog();
            MLUtil.showToast(ShowSolutionFragment.this.getContext(), cause);
          }
        });
      }
      else
      {
        super.onJSBridgeAction(action, data, callback);
      }
    }
    
    protected int getWebViewResourceId()
    {
      return R.id.solution_webview;
    }
    
    protected int getLayoutResourceId()
    {
      return R.layout.solution;
    }
    
    /**
     * Each service getter creates its service from Injecter on first use and keeps it for the life
     * of this fragment instance.
     */
    private IBookmarkService getBookmarkService()
    {
      if (this.mBookmarkService == null) {
        this.mBookmarkService = Injecter.bookmarks(getContext());
      }
      return this.mBookmarkService;
    }
    
    private IHistoryService getHistoryService()
    {
      if (this.mHistoryService == null) {
        this.mHistoryService = Injecter.history();
      }
      return this.mHistoryService;
    }
    
    private ISolutionService getSolutionService()
    {
      if (this.mSolutionService == null) {
        this.mSolutionService = Injecter.solutions(getContext());
      }
      return this.mSolutionService;
    }
    
    private IWikiService getWikiService()
    {
      if (this.mWikiService == null) {
        this.mWikiService = Injecter.wiki();
      }
      return this.mWikiService;
    }
    
    private ILicenseService getLicenseService()
    {
      if (this.mLicenseService == null) {
        this.mLicenseService = Injecter.license(getContext());
      }
      return this.mLicenseService;
    }
    
    private void updateWikiSuggestionUI()
    {
      updateWikiSuggestionUI(this.mCurrentSolution);
    }
    
    /**
     * Shows the banner button only for a solution with a valid wiki id and a PDF asset. For any
     * valid wiki id it also sets the three banner button labels and may offer the test banner.
     */
    private void updateWikiSuggestionUI(Solution solution)
    {
      // Nothing loaded or no asset: the main banner is hidden, and the rest of the banner setup is
      // skipped.
      if ((solution == null) || (!solution.hasAsset())) {
        setWikiBannerVisible(false);
        return;
      }
      boolean showBanner = (solution.hasValidWikiId()) && (solution.getAsset().isTypePdf());
      if (this.mBannerButton != null) {
        if (showBanner) {
          this.mBannerButton.show();
        } else {
          this.mBannerButton.hide();
        }
      }
      boolean enableWikiNavigation = solution.hasValidWikiId();
      if (enableWikiNavigation)
      {
        // The most specific level name is used, as in getCustomSubtitle, except that the chapter
        // is read without a presence check.
        String section;
        if (solution.hasSection()) {
          section = solution.getSection().getName();
        } else if (solution.hasSubchapter()) {
          section = solution.getSubchapter().getName();
        } else {
          section = solution.getChapter().getName();
        }
        if (this.mWikiButton != null) {
          // The level name fills the placeholder of each label format; the two test buttons share
          // one format.
          this.mWikiButton.setText(String.format(getString(R.string.ButtonLabelSolutionWikiBannerButton), section));
        }
        if (this.mWikiTestButton != null) {
          this.mWikiTestButton.setText(String.format(getString(R.string.ButtonLabelSolutionWikiTestButton), section));
        }
        if (this.mWikiBannerTestButton != null) {
          this.mWikiBannerTestButton.setText(String.format(getString(R.string.ButtonLabelSolutionWikiTestButton), section));
        }
        // Only offer the test banner on every fourth loaded solution
        if (getSolutionService().getNumberOfSolutionsLoaded() % 4 == 0) {
          getWikiService().getArticleForTest(solution.getWikiId(), new IMLService.Callback<WikiArticle>()
          {
            public void done(WikiArticle response)
            {
              // The test banner is shown only when the fetched article actually has a test. A
              // failed fetch is ignored.
              if (response.hasTest()) {
                ShowSolutionFragment.this.showWikiBannerTest();
              }
            }
            
            public void fail(Throwable cause) {}
          });
        }
      }
    }
    
    private void showReferralUpsellDialog()
    {
      Referral.showReferralUpsellDialog(getContext());
    }
    
    private void showWikiBannerTest()
    {
      setWikiBannerTestVisible(true);
    }
    
    private void hideWikiBannerTest()
    {
      setWikiBannerTestVisible(false);
    }
    
    private void setWikiBannerTestVisible(final boolean visible)
    {
      if (this.mWikiBannerTest == null) {
        return;
      }
      // Nothing happens when the banner is already VISIBLE for a show or GONE for a hide.
      // INVISIBLE, set by the timer below, matches neither, so the banner can be shown again.
      if (((visible) && (this.mWikiBannerTest.getVisibility() == View.VISIBLE)) || ((!visible) && (this.mWikiBannerTest.getVisibility() == View.GONE))) {
        return;
      }
      // Visibility and the slide animation change on the UI thread. The early return above reads
      // the view's visibility on the calling thread.
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          ShowSolutionFragment.this.mWikiBannerTest.setVisibility(visible ? View.VISIBLE : View.GONE);
          ShowSolutionFragment.this.mWikiBannerTest.startAnimation(AnimationUtils.loadAnimation(ShowSolutionFragment.this.getContext(), visible ? R.anim.slide_up : R.anim.slide_down));
        }
      });
      if (visible) {
        // A single 6000 ms tick hides the test banner again by making it INVISIBLE.
        new CountDownTimer(6000L, 6000L)
        {
          public void onTick(long millisUntilFinished) {}
          
          public void onFinish()
          {
            ShowSolutionFragment.this.runOnUiThread(new Runnable()
            {
              public void run()
              {
                ShowSolutionFragment.this.mWikiBannerTest.setVisibility(View.INVISIBLE);
              }
            });
          }
        }.start();
      }
    }
    
    private void showWikiBanner()
    {
      setWikiBannerVisible(true);
    }
    
    private void hideWikiBanner()
    {
      setWikiBannerVisible(false);
    }
    
    private void setWikiBannerVisible(final boolean visible)
    {
      // Without a banner view in the layout, every show and hide request is ignored.
      if (this.mWikiBanner == null) {
        return;
      }
      // Guarded by the requested state, not by view visibility. A tap and a scroll during one hide
      // therefore trigger only one animation.
      if (visible == this.mWikiBannerVisible) {
        return;
      }
      // The flag changes before the UI work is posted, so requests arriving before the runnable
      // runs already see the new state.
      this.mWikiBannerVisible = visible;
      final Animation animation = AnimationUtils.loadAnimation(getContext(), visible ? R.anim.slide_up : R.anim.slide_down);
      // The slide animation's duration is reused for the PDF dimming and for the hide timer,
      // keeping all three in step.
      final long duration = animation.getDuration();
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          ShowSolutionFragment.this.mWikiBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
          ShowSolutionFragment.this.mWikiBanner.startAnimation(animation);
          // The PDF fades to 0.6 alpha while the banner is shown and back to full opacity when it
          // is hidden.
          ShowSolutionFragment.this.mPdfView.animate().alpha(visible ? 0.6F : 1.0F).setDuration(duration).start();
        }
      });
      if (!visible) {
        // Once the slide-down animation's duration has passed, the banner is set to INVISIBLE.
        new CountDownTimer(duration, duration)
        {
          public void onTick(long millisUntilFinished) {}
          
          public void onFinish()
          {
            ShowSolutionFragment.this.runOnUiThread(new Runnable()
            {
              public void run()
              {
                ShowSolutionFragment.this.mWikiBanner.setVisibility(View.INVISIBLE);
              }
            });
          }
        }.start();
      }
    }
    
    private void navigateToWikiArticle()
    {
      // The progress dialog is shown before the request and closed in both callbacks.
      showProgressDialog();
      // Requires a loaded solution; the article is looked up by the subchapter's wiki id, or
      // without a subchapter by the wiki id that showed the button (own or section).
      getWikiService().getArticle(this.mCurrentSolution.hasSubchapter() ? this.mCurrentSolution.getSubchapter().getWikiId() : this.mCurrentSolution.getWikiId(), new IMLService.Callback<WikiArticle>()
      {
        public void done(WikiArticle response)
        {
          ShowSolutionFragment.this.getNav().navigateTo(new Intent(ShowSolutionFragment.this.getContext(), WikiActivity.class)
            .putExtra("name", WikiFragment.class.getName())
            .putExtra("article", response));
          // The progress dialog closes after navigation has been requested, so it covers the whole
          // wait.
          ShowSolutionFragment.this.showProgressDialog(false);
        }
        
        public void fail(Throwable cause)
        {
          ShowSolutionFragment.this.showProgressDialog(false);
          MLUtil.showMessageDialog(ShowSolutionFragment.this.getContext(), cause.getLocalizedMessage());
        }
      });
    }
    
    private void navigateToWikiArticleTest()
    {
      // Like navigateToWikiArticle, but it fetches the test variant and navigates only when that
      // article has a test.
      showProgressDialog();
      // As navigateToWikiArticle: the subchapter's wiki id, else the solution's.
      getWikiService().getArticleForTest(this.mCurrentSolution.hasSubchapter() ? this.mCurrentSolution.getSubchapter().getWikiId() : this.mCurrentSolution.getWikiId(), new IMLService.Callback<WikiArticle>()
      {
        public void done(WikiArticle response)
        {
          ShowSolutionFragment.this.showProgressDialog(false);
          if (response.hasTest())
          {
            ShowSolutionFragment.this.getNav().navigateTo(new Intent(ShowSolutionFragment.this.getContext(), WikiActivity.class)
              .putExtra("name", WikiFragment.class.getName())
              .putExtra("article", response));
          }
          else
          {
            // When the article has no test, an information dialog explains this instead of
            // navigating.
            MLUtil.showMessageDialog(ShowSolutionFragment.this.getContext(), ShowSolutionFragment.this.getString(R.string.MessageWikiNoTests), ShowSolutionFragment.this.getString(R.string.LabelTitleInformation));
          }
        }
        
        public void fail(Throwable cause)
        {
          ShowSolutionFragment.this.showProgressDialog(false);
          MLUtil.showMessageDialog(ShowSolutionFragment.this.getContext(), cause.getLocalizedMessage());
        }
      });
    }
    
    public void onDestroy()
    {
      super.onDestroy();
      // After the base class is destroyed, the PDF renderer's resources are released if the view
      // was found.
      if (this.mPdfView != null) {
        this.mPdfView.recycle();
      }
    }
  }
}
