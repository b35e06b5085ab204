/*
 * Plays the print, solver, camera and terminology screens inside Robolectric, where a WebView
 * renders nothing. Each page test finishes the load by hand with loadedPage, then injects what the
 * page would send through the bridge with pageSends. It reads the app's reply back from the last
 * JavaScript the WebView evaluated, through lastMessageToPage and answer. Printing needs two
 * replacements installed first: printService registers a print manager that records every print
 * call, and givePrintAdapter wraps the WebView's provider so it returns a recording adapter.
 * Camera tests build SolverCamera from the intent the solver started and hand its result back with
 * receiveResult.
 */
package com.meldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldano.util.Injecter;
import com.otaliastudios.cameraview.CameraView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J26 print, J28 web solver and camera photo, J30 terminology. A WebView runs no page here: the
 * test plays the page through the bridge, and stands in for the two things Robolectric lacks,
 * the WebView engine's print adapter and the system print service behind PrintManager.
 */
public class PrintSolverJobsTest extends StandInTest {

    /**
     * System properties last for the whole JVM. A picture path or activity-context setting left by
     * one test would carry into the next, so both are cleared after each test.
     */
    @After
    public void forgetDevice() {
        System.clearProperty(CameraView.PICTURE_PROPERTY);
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void printsTheWorksheetPageUnderThePagesTitle() throws Exception {
        // Called before buildActivity, so the activity is created with its own context and finds
        // the print feature and service in place.
        List<Object[]> jobs = printService();
        Print print = Robolectric.buildActivity(Print.class, new Intent(context(), Print.class)
                .putExtra("courseTrackId", "7").putExtra("subchapters", "11,12").putExtra("toc", "1")).setup().get();
        WebView web = loadedPage(print);
        // The extras become query parameters of the print page, and the comma in "11,12" is
        // encoded as %2C.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .contains("/Special:Print?courseTrackId=7&subchapters=11%2C12&toc=1"));
        boolean[] started = {false};
        // Installed after loadedPage, so the proxy wraps whatever provider the WebView holds at
        // that point.
        givePrintAdapter(web, started);

        // A print message with a title makes exactly one job named by that title, and the page is
        // answered with the "stop" action.
        pageSends(web, "{\"action\":\"print\",\"data\":{\"title\":\"Fractions, week 3\"}}");
        assertEquals(1, jobs.size());
        assertEquals("Fractions, week 3", jobs.get(0)[0]);
        assertEquals("stop", answer(web).get("action").getAsString());
        ((IPrintDocumentAdapter) jobs.get(0)[1]).start();
        // Slot 1 of the recorded print arguments is the adapter handed to the print manager.
        // Starting it and idling runs any queued main-thread work before started[0] is read, which
        // shows the job wraps the WebView's own adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the job prints the WebView's document", started[0]);
    }

    @Test
    public void printTitleFallsBackToTheWebViewThenTheAppName() throws Exception {
        List<Object[]> jobs = printService();
        Print print = Robolectric.buildActivity(Print.class, new Intent(context(), Print.class)).setup().get();
        WebView web = loadedPage(print);
        givePrintAdapter(web, new boolean[1]);

        // Read before the history push below changes it. Robolectric titles a page with its
        // address, so this is the loaded URL and not empty.
        String pageTitle = web.getTitle();
        pageSends(web, "{\"action\":\"print\"}");
        // Robolectric's WebView titles a page with its address: an empty one has no title.
        shadowOf(web).pushEntryToHistory("");
        // After the empty entry the WebView has no title, so the job name falls back to the app
        // name plus " Worksheet". With an app name "X", the job is "X Worksheet".
        pageSends(web, "{\"action\":\"print\"}");
        assertEquals(2, jobs.size());
        assertFalse(pageTitle.isEmpty());
        assertEquals(pageTitle, jobs.get(0)[0]);
        assertEquals(print.getString(R.string.app_name) + " Worksheet", jobs.get(1)[0]);

        // An empty title from the page is no job name: the print fails with error 8101.
        pageSends(web, "{\"action\":\"print\",\"data\":{\"title\":\"\"}}");
        // The count stays at 2: an empty title from the page makes no job.
        assertEquals(2, jobs.size());
        // dialogText returns "no message" when no DialogMessage is shown, and the assertion then
        // reports that text.
        assertTrue(dialogText(print), dialogText(print).endsWith(print.getString(R.string.MessageErrorCode) + " 8101"));
    }

    @Test
    public void solverPagesCameraMessageIsAnsweredWithThePhoto() throws Exception {
        Solver solver = Robolectric.buildActivity(Solver.class, new Intent(context(), Solver.class)).setup().get();
        WebView web = loadedPage(solver);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/solver?"));

        // Closing the camera answers the page with an error.
        pageSends(web, "{\"action\":\"solver_camera\"}");
        // The camera message makes the solver start an activity for result. Its intent both builds
        // SolverCamera and matches the request when the result is handed back.
        Intent camera = shadowOf(solver).getNextStartedActivityForResult().intent;
        SolverCamera photo = Robolectric.buildActivity(SolverCamera.class, camera).setup().get();
        photo.findViewById(R.id.solver_camera_btn_close).performClick();
        // Close gives the photo screen's result code with no data. receiveResult hands it to the
        // solver as if the camera had finished.
        shadowOf(solver).receiveResult(camera, shadowOf(photo).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer(web).has("error"));

        // A second snapshot confirmed while the first crop is still shown: each delayed return
        // compresses and releases its own crop.
        pageSends(web, "{\"action\":\"solver_camera\"}");
        camera = shadowOf(solver).getNextStartedActivityForResult().intent;
        photo = Robolectric.buildActivity(SolverCamera.class, camera).setup().get();
        // The first snapshot and its confirmation leave their crop shown. The bitmap read next is
        // that first crop.
        photo.findViewById(R.id.make_photo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        photo.findViewById(R.id.btnOk).performClick();
        Bitmap first = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.view_photo)).getDrawable()).getBitmap();
        // photograph takes a second snapshot and waits 3 s. Each delayed return releases its own
        // crop, so by then the first bitmap must be recycled.
        photograph(photo);
        assertTrue(first.isRecycled());
        shadowOf(solver).receiveResult(camera, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in camera photographs a plain image of the view's size: the crop is the frame.
        Rect frame = ((FrameOverlayView) photo.findViewById(R.id.border_camera)).getFrameRect();
        Bitmap blob = decode(answer(web).get("blob").getAsString());
        // Compared as a "WxH" string, so a failure shows both sizes.
        assertEquals(frame.width() + "x" + frame.height(), blob.getWidth() + "x" + blob.getHeight());
    }

    @Test
    public void cameraPhotoIsCroppedToTheFrameInBitmapPixels() throws Exception {
        Solver solver = Robolectric.buildActivity(Solver.class, new Intent(context(), Solver.class)
                .putExtra("feature", "camera")).setup().get();
        WebView web = loadedPage(solver);
        // With feature=camera the solver opens the camera by itself. The 100 ms idle lets that
        // start happen before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent camera = shadowOf(solver).getNextStartedActivityForResult().intent;
        assertEquals(SolverCamera.class.getName(), camera.getComponent().getClassName());

        // A picture three times the view's width and twice its height: blue, red where the frame is.
        SolverCamera photo = Robolectric.buildActivity(SolverCamera.class, camera).setup().get();
        View view = photo.findViewById(R.id.camera);
        Rect frame = ((FrameOverlayView) photo.findViewById(R.id.border_camera)).getFrameRect();
        // Worked example: a 400x600 view gives a 1200x1200 picture. A frame from (50,100) to
        // (350,500) maps to (150,200)-(1050,1000), a 900x800 red area. The crop must scale x by 3
        // and y by 2 to land exactly on it.
        Bitmap picture = Bitmap.createBitmap(view.getWidth() * 3, view.getHeight() * 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        Rect inPicture = new Rect(frame.left * 3, frame.top * 2, frame.right * 3, frame.bottom * 2);
        new Canvas(picture).drawRect(inPicture, red);
        // The picture goes through a temporary PNG whose path is passed in
        // CameraView.PICTURE_PROPERTY. forgetDevice clears that property after the test.
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraView.PICTURE_PROPERTY, file.getPath());
        photograph(photo);
        shadowOf(solver).receiveResult(camera, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // With feature=camera the photo does not come back as a reply to a page request. It
        // arrives as a message whose data is itself a JSON string holding the "solver-photo-ready"
        // hook and the blob.
        JsonObject hook = JsonParser.parseString(lastMessageToPage(web).get("data").getAsString()).getAsJsonObject();
        assertEquals("solver-photo-ready", hook.get("hook").getAsString());
        Bitmap blob = decode(hook.get("blob").getAsString());
        // The blob must be the frame's region in picture pixels, 900x800 in the example above.
        assertEquals(inPicture.width() + "x" + inPicture.height(), blob.getWidth() + "x" + blob.getHeight());
        // Checks the four corners and the centre. A blue pixel at any of them would mean the crop
        // reached outside the red area. The thresholds leave room for colour drift in the encoded
        // blob.
        for (int[] p : new int[][] {{0, 0}, {blob.getWidth() - 1, 0}, {0, blob.getHeight() - 1},
                {blob.getWidth() - 1, blob.getHeight() - 1}, {blob.getWidth() / 2, blob.getHeight() / 2}}) {
            int pixel = blob.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void cameraClosedClosesTheSolverButTheCalculatorStays() throws Exception {
        Solver solver = Robolectric.buildActivity(Solver.class, new Intent(context(), Solver.class)
                .putExtra("feature", "camera")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent camera = shadowOf(solver).getNextStartedActivityForResult().intent;

        SolverCamera photo = Robolectric.buildActivity(SolverCamera.class, camera).setup().get();
        // The calculator button finishes the camera screen, yet the solver stays open 300 ms after
        // getting that result.
        photo.findViewById(R.id.calculator_button).performClick();
        assertTrue(photo.isFinishing());
        shadowOf(solver).receiveResult(camera, shadowOf(photo).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(solver.isFinishing());

        // The same intent builds a second camera screen. Closing this one makes the solver finish.
        photo = Robolectric.buildActivity(SolverCamera.class, camera).setup().get();
        photo.findViewById(R.id.solver_camera_btn_close).performClick();
        shadowOf(solver).receiveResult(camera, shadowOf(photo).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(solver.isFinishing());
    }

    @Test
    public void terminologyThatCannotBeFetchedShowsTheErrorAndCloses() {
        // Set before the screen starts. waitFor polls until the screen finishes after its failed
        // fetch.
        Injecter.settings(context()).setCountry("se");
        Terminology terminology = Robolectric.buildActivity(Terminology.class, new Intent(context(), Terminology.class)).setup().get();
        waitFor("the terminology fetch", terminology::isFinishing);
        // startsWith lets the toast carry more text after the network error message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(terminology.getString(R.string.MessageErrorNetwork)));
    }

    /**
     * The current test's application, which Robolectric builds anew for each test.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device that prints: activities get their own contexts (as PrintManager needs), the print
     * feature is there, and the print service keeps the arguments of each job PrintManager hands it.
     */
    private static List<Object[]> printService() {
        // Holds the argument arrays of print calls in call order. The tests read slot 0 as the job
        // name and slot 1 as the document adapter.
        List<Object[]> jobs = new ArrayList<>();
        System.setProperty("robolectric.createActivityContexts", "true");
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        // A dynamic proxy implements IPrintManager and is registered under the print service name.
        // Every method returns null, and only calls named print are recorded.
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class},
                (proxy, method, args) -> {
                    if ("print".equals(method.getName())) {
                        jobs.add(args);
                    }
                    return null;
                }));
        return jobs;
    }

    /** The WebView engine's print adapter; started[0] tells that the print job started it. */
    private static void givePrintAdapter(WebView web, boolean[] started) throws Exception {
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override
            public void onStart() {
                started[0] = true;
            }

            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
            }
        };
        // Reads the WebView's provider by reflection and replaces it with a WebViewProvider proxy.
        // createPrintDocumentAdapter returns the recording adapter, and every other call is
        // forwarded to the old provider.
        Object engine = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "createPrintDocumentAdapter".equals(method.getName()) ? adapter : method.invoke(engine, args)));
    }

    /** The screen's WebView, once its page has loaded and the bridge script is in it. */
    private static WebView loadedPage(Activity activity) {
        // Idling first lets the activity issue its load, so getLastLoadedUrl is set before
        // onPageFinished receives it.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.web_webview);
        // onPageFinished is called by hand, and the final idle runs whatever the client queued in
        // response.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    private static void pageSends(WebView web, String data) throws Exception {
        // Builds the message shape the bridge reads: handler "ml", the JSON data as a string, and
        // a callback id built from the data's hashCode. The same data always gets the same id.
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", "ml");
        message.addProperty("data", data);
        message.addProperty("callbackId", "js_" + data.hashCode());
        Object bridge = shadowOf(web).getJavascriptInterface("_WebViewJavascriptBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        // setAccessible lets reflection call send even when the bridge's class is not public.
        send.setAccessible(true);
        send.invoke(bridge, message.toString());
        // Idling runs the app's handling, so its reply has been evaluated before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject lastMessageToPage(WebView web) {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromJava(";
        assertTrue(script, script.startsWith(prefix));
        // The last evaluated script must call _handleMessageFromJava. Its argument is cut out by
        // dropping the prefix and the final two characters, which close the call.
        return JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject();
    }

    /** The answer to the page's last message. */
    private static JsonObject answer(WebView web) {
        // A reply sits under responseData as a JSON string, so it is parsed a second time.
        return JsonParser.parseString(lastMessageToPage(web).get("responseData").getAsString()).getAsJsonObject();
    }

    /** Takes the picture, confirms it, and waits the 3 s the crop is shown. */
    private static void photograph(SolverCamera photo) {
        photo.findViewById(R.id.make_photo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        photo.findViewById(R.id.btnOk).performClick();
        // The 3000 ms idle lets the delayed return run. The screen must then be finishing with
        // RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image. assertNotNull turns that
        // into a failure here rather than a NullPointerException later.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(bitmap);
        return bitmap;
    }

    private static String dialogText(FragmentActivity activity) {
        // Returns the text of the first DialogMessage among all fragments, whatever its tag.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogMessage) {
                return ((TextView) fragment.getView().findViewById(R.id.message_dialog_text)).getText().toString();
            }
        }
        return "no message";
    }
}
