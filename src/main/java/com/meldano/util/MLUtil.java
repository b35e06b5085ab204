package com.meldano.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.meldano.R;
import com.meldano.SupportActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Static helpers shared by the whole app: URLs, strings, messages, views and web views.
 */
public class MLUtil
{
    /**
     * Colours handed out per id by getFlavorColor; they are opaque, so their int value is below 1.
     */
    private static final int[] FLAVOR_COLORS = new int[] {
        0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00ACC1
    };
    private static final String[] IMAGE_EXTENSIONS = new String[] {".png", ".jpg", ".jpeg", ".gif", ".svg", ".webp", ".bmp", ".ico"};
    private static final String[] FONT_EXTENSIONS = new String[] {".woff", ".woff2", ".ttf", ".otf", ".eot"};

    // ----------------------------------------- Strings and URLs

    /**
     * Appends every parameter, URL-encoded, to the url's query. A null value is sent as an empty
     * parameter. A null url gives null, a null map the url as it is.
     */
    public static String addQueryParametersToUrl(String url, Map<String, String> params)
    {
        if (url == null || params == null || params.isEmpty())
        {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            builder.appendQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        return builder.build().toString();
    }
    /**
     * UTF-8 form encoding; null stays null.
     */
    public static String urlEncode(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return value;
        }
    }
    /**
     * UTF-8 form decoding; null stays null and a malformed value is returned as it is.
     */
    public static String urlDecode(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return URLDecoder.decode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return value;
        }
    }
    public static String getHostFromUrl(String url)
    {
        return url == null ? null : Uri.parse(url).getHost();
    }
    public static boolean isImageUrl(Uri uri)
    {
        return hasExtension(uri, IMAGE_EXTENSIONS);
    }
    public static boolean isFontUrl(Uri uri)
    {
        return hasExtension(uri, FONT_EXTENSIONS);
    }
    private static boolean hasExtension(Uri uri, String[] extensions)
    {
        String path = uri == null ? null : uri.getPath();
        if (path == null)
        {
            return false;
        }
        path = path.toLowerCase(Locale.ROOT);
        for (String extension : extensions)
        {
            if (path.endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * The text of an HTML fragment without its tags, trimmed; null stays null.
     */
    public static String stripHtml(String html)
    {
        if (html == null)
        {
            return null;
        }
        CharSequence text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            : Html.fromHtml(html);
        return text.toString().trim();
    }
    public static long getLongSafe(String value, long defaultValue)
    {
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    /**
     * Upper-cases the first letter: "sverige" gives "Sverige".
     */
    public static String capitalize(String value)
    {
        if (isEmpty(value))
        {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }
    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String value)
    {
        return value == null || value.trim().length() == 0;
    }
    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }
    public static boolean isNotEmpty(String value)
    {
        return !isEmpty(value);
    }
    public static boolean isValidEmail(String email)
    {
        return !isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
    public static boolean isNotValidEmail(String email)
    {
        return !isValidEmail(email);
    }

    // ----------------------------------------- App and device

    /**
     * A colour picked from a fixed palette by the id, so an item keeps its colour.
     */
    public static int getFlavorColor(int id)
    {
        return FLAVOR_COLORS[Math.abs(id % FLAVOR_COLORS.length)];
    }
    /**
     * The installed version code, 0 when the package can't be read.
     */
    public static int getVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }
    public static boolean isEmulator()
    {
        return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk".equals(Build.PRODUCT)
            || Build.HARDWARE.contains("goldfish")
            || Build.HARDWARE.contains("ranchu");
    }
    /**
     * Clears the app's memory cache, the caches of the services that keep one and the WebView
     * cache (shared by every WebView of the app). False when any of them failed.
     */
    public static boolean clearCache(Context context)
    {
        try
        {
            new MLCacheHelper(context).clearCache();
            Injecter.assets(context).clearCache();
            Injecter.license(context).clearCache();
            Injecter.solutions(context).clearCache();
            new WebView(context).clearCache(true);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // ----------------------------------------- Messages

    public static void showToast(Context context, int resId)
    {
        if (context != null)
        {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }
    public static void showToast(Context context, String message)
    {
        if (context != null && isNotEmpty(message))
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows the error's localized message (an MLException's carries its error code), or the
     * generic error text when it has none.
     */
    public static void showToast(Context context, Throwable error)
    {
        if (context == null)
        {
            return;
        }
        String message = error == null ? null : error.getLocalizedMessage();
        showToast(context, isBlank(message) ? context.getString(R.string.MessageAnErrorOccurred) : message);
    }
    public static void showToastNoConnection(Context context)
    {
        showToast(context, R.string.MessageErrorNetwork);
    }
    public static void showMessageDialog(Context context, String message)
    {
        showMessageDialog(context, message, null);
    }
    public static void showMessageDialog(Context context, String message, String title)
    {
        showMessageDialog(context, message, title, 0);
    }
    /**
     * Shows a DialogMessage. When it closes, an MLActivity gets onActivityResult with requestCode
     * and the pressed button (0) as result code. Needs a FragmentActivity as context.
     */
    public static void showMessageDialog(Context context, String message, String title, int requestCode)
    {
        new MLDialogHelper(context)
            .setMessage(message)
            .setTitle(title)
            .setRequestCode(requestCode)
            .show();
    }

    // ----------------------------------------- Views

    public static void hideKeyboard(Context context, View view)
    {
        if (context == null || view == null)
        {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
        {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Wires the activity's help button, if its layout has one, to the support (FAQ) screen.
     */
    public static void setupHelpButton(Activity activity)
    {
        if (activity != null)
        {
            setupHelpButton(activity.findViewById(android.R.id.content), activity);
        }
    }
    /**
     * Wires the view with the id help_button inside root (or root itself), if there is one, to the
     * support (FAQ) screen.
     */
    public static void setupHelpButton(View root, final Activity activity)
    {
        if (root == null || activity == null)
        {
            return;
        }
        View button = root.findViewById(R.id.help_button);
        if (button != null)
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new MLNavigationHandler(activity).navigateTo(SupportActivity.class);
                }
            });
        }
    }
    public static void setupWebViewSettings(WebSettings settings, WebView webView, Context context)
    {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }
    /**
     * Sets the cookies (such as the API client's session cookies) for url in the WebView's
     * CookieManager.
     */
    public static void addCookies(String url, List<Cookie> cookies, WebView webView)
    {
        if (url == null || cookies == null)
        {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        for (Cookie cookie : cookies)
        {
            manager.setCookie(url, cookie.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            manager.flush();
        }
    }
    public static Bitmap decodeBitmapFromResource(Resources res, int resId)
    {
        return BitmapFactory.decodeResource(res, resId);
    }
    /**
     * Decodes the image scaled down by a power of two, as far as it still covers reqWidth x
     * reqHeight.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
            && (options.outWidth / (sampleSize * 2)) >= reqWidth && (options.outHeight / (sampleSize * 2)) >= reqHeight)
        {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
