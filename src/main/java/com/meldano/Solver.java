/*
 * Hosts a web page in a container activity and connects it to the native camera screen. onCreate
 * names the inner fragment under "name" in the bundle passed to the container. The fragment loads
 * the "solver" browse URL and opens the camera in one of two ways. It opens it automatically when
 * the "feature" value is "camera", and then answers the page with a hook event. It also opens it
 * on the page's "solver_camera" bridge action, and then replies through the bridge callback.
 * Results come back in onActivityResultFragment, told apart by request code. The bridge reply is
 * held in a field between takePhoto and that result.
 */
package com.meldano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.service.IMLService;
import com.meldano.ui.activity.MLFragmentContainer;
import com.meldano.ui.base.MLFragmentWeb;

import org.json.JSONException;
import org.json.JSONObject;

public class Solver extends MLFragmentContainer {
    /**
     * Result the camera returns from its calculator button. It is neither RESULT_OK nor
     * RESULT_CANCELED, so the automatic-camera branch does nothing with it and the page stays
     * open.
     */
    public static final int RESULT_STAY = 5;
    /**
     * Request code for a capture started by the page's bridge action; the photo is answered
     * through mCameraCallback.
     */
    public static final int RC_SOLVER_CAMERA = 10;
    /**
     * Request code for the capture opened automatically; the photo is sent to the page as a hook
     * event instead.
     */
    public static final int RC_SOLVER_CAMERA_AUTO = 11;
    /**
     * Extra key under which SolverCamera returns the Base64 JPEG string.
     */
    public static final String KEY_PARAM_IMAGE = "image";
    public static final String KEY_PARAM_FEATURE = "feature";

    public Solver() {}

    @Override
    protected int getTitleResourceId() {
        return R.string.Empty;
    }

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }

    @Override
    protected boolean useBackNavigationOnUp() {
        return false;
    }

    @Override
    protected boolean allowDefaultMenuItems() {
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        // Saved state takes priority; intent extras are used only on a fresh start.
        Intent intent = getIntent();
        if (state == null && intent != null) {
            state = intent.getExtras();
        }
        // Guarantees a bundle to write into when the activity was started without extras.
        if (state == null) {
            state = new Bundle();
        }
        // Overwrites any "name" extra from the intent, so this container always gets this fragment
        // class.
        state.putString("name", SolverWebViewFragment.class.getName());
        super.onCreate(state);
    }

    @Override
    protected boolean allowFragmentsTopBarControl() {
        return true;
    }

    public static class SolverWebViewFragment extends WikiFragment {

        /**
         * Pending reply for a bridge capture, set in takePhoto and consumed and nulled exactly
         * once in onActivityResultFragment.
         */
        private IMLService.Callback<String> mCameraCallback;

        @Override
        protected boolean allowDefaultMenuItems() {
            return true;
        }

        @Override
        protected boolean allowWebViewSetTitle() {
            return true;
        }

        @Override
        protected String getInitialUrl() {
            return getArticleUrl();
        }

        @Override
        protected String getArticleUrl() {
            return getApi().getBrowseUrl("solver");
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.web_dark;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // The replaced bundle is also what is passed on to super.onCreateView.
            if (state == null) {
                state = getExtras();
            }

            if ("camera".equals(state.getString(KEY_PARAM_FEATURE))) {
                showLoadingIndicator();
                // The Handler is bound to the calling thread's looper, so navigation runs as a
                // later task after onCreateView returns. The loading indicator covers the 100 ms
                // wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingIndicator();
                        getNav().navigateTo(SolverCamera.class, RC_SOLVER_CAMERA_AUTO);
                    }
                }, 100);
            }

            return super.onCreateView(inflater, container, state);
        }

        @Override
        protected void onFailedLoadPage(WebView webview, Throwable throwable) {
            // Blanks the WebView so the failed page is not left behind the error view.
            webview.loadUrl("about:blank");
            // show error view in fragment's layout.
            View errorView = getErrorView();

            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onJSBridgeAction(String action, JsonObject data, MLFragmentWeb.JsBridgeCallback callback) throws JSONException {
            // Only this action is handled here; every other action goes to the base class
            // unchanged.
            if ("solver_camera".equals(action)) {
                takePhoto(new IMLService.Callback<String>() {
                    @Override
                    public void done(String encodedImage) {
                        // Success reply is {"blob": <Base64>}, and failure reply is {"error":
                        // {"message": ...}}. Both pass true as the first argument. If building the
                        // JSON throws, the exception is swallowed and the page gets no reply.
                        JSONObject result = new JSONObject();
                        try {
                            result.put("blob", encodedImage);
                            callback.done(true, result);
                        } catch (JSONException ignored) {
                        }
                    }

                    @Override
                    public void fail(Throwable reason) {
                        JSONObject errorData = new JSONObject();
                        try {
                            errorData.put("message", reason.getLocalizedMessage());
                            JSONObject result = new JSONObject();
                            result.put("error", errorData);
                            callback.done(true, result);
                        } catch (JSONException ignored) {
                        }

                    }
                });
            } else {
                super.onJSBridgeAction(action, data, callback);
            }
        }

        @Override
        public boolean onActivityResultFragment(int requestCode, int resultCode, Intent data) {
            // Automatic path. A photo is pushed to the page as "solver-photo-ready" with the blob.
            // A cancel closes the solver after 250 ms. Any other code, such as RESULT_STAY, leaves
            // the page as is.
            if (requestCode == RC_SOLVER_CAMERA_AUTO) {
                if (resultCode == Activity.RESULT_OK) {
                    String encodedImage = data.getStringExtra(KEY_PARAM_IMAGE);
                    JsonObject serverData = new JsonObject();
                    serverData.addProperty("blob", encodedImage);
                    sendJSBridgeMWHook("solver-photo-ready", serverData);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    new Handler().postDelayed(() -> finish(), 250);
                }
            } else if (requestCode == RC_SOLVER_CAMERA && resultCode == Activity.RESULT_OK) {
                String encodedImage = data.getStringExtra(KEY_PARAM_IMAGE);
                if (mCameraCallback != null) {
                    mCameraCallback.done(encodedImage);
                    // Cleared so a later result cannot answer the same request twice.
                    mCameraCallback = null;
                }
            } else if (requestCode == RC_SOLVER_CAMERA && mCameraCallback != null) {
                // No photo (closed, back or the calculator): the page gets the error reply.
                mCameraCallback.fail(new MLException(ErrorCode.GENERAL_ERROR_CODE));
                mCameraCallback = null;
            }
            // Returns false for every request code, including the ones handled above.
            return false;
        }

        private void takePhoto(IMLService.Callback<String> callback) {
            // Only one request can be pending. A second bridge action before the first result
            // replaces the callback, and the first caller then gets no reply.
            mCameraCallback = callback;
            getNav().navigateTo(SolverCamera.class, RC_SOLVER_CAMERA);
        }
    }
}
