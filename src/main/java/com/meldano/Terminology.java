/*
 * Fetches a terminology PDF through the asset service and shows it in a PDF view. The URL carries
 * the country from the settings as a query parameter. The loading state is turned on before the
 * fetch and turned off only when the PDF finishes loading or fails to render. The service
 * callbacks run off the UI thread, so both the success and failure paths move their work onto it.
 * A failed fetch closes the activity after a toast, while a render error leaves it open.
 */
package com.meldano;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.meldano.model.AssetPdf;
import com.meldano.service.IMLService;
import com.meldano.ui.base.MLActivity;
import com.meldano.util.Injecter;
import com.meldano.util.MLUtil;

import java.util.HashMap;

public class Terminology extends MLActivity {

    private PDFView mPdfView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mPdfView = (PDFView)findViewById(R.id.about_math_pdf);

        setLoadingState(true);

        // The anonymous HashMap subclass with an initializer block builds a one-entry parameter
        // map.
        String url = MLUtil.addQueryParametersToUrl("https://terminology.vendor-org.example", new HashMap<String, String>() {{
            put("country", getSettings().getCountry());
        }});

        Injecter.assets(this).getPDFAsset(url, new IMLService.Callback<AssetPdf>() {
            @Override
            public void done(AssetPdf pdf) {
                // openPDF moves its work to the UI thread itself, so it is called directly from
                // the service thread.
                openPDF(pdf);
            }

            @Override
            public void fail(Throwable reason) {
                // Like done, this runs off the UI thread, where a toast cannot be made.
                runOnUiThread(() -> {
                    MLUtil.showToast(Terminology.this.getContext(), reason);
                    // A failed fetch closes the activity once the toast has been queued.
                    supportFinishAfterTransition();
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the PDF view's rendering resources when the activity goes away.
        if (mPdfView != null) {
            mPdfView.recycle();
        }
    }

    private void openPDF(AssetPdf document) {
        setLoadingState(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the document is null, nothing is loaded and the loading state stays on.
                if (mPdfView != null && document != null) {
                    // The PDF opens at the first page, fitted to width, with annotations not
                    // rendered.
                    mPdfView.fromBytes(document.getFileBytes())
                            .defaultPage(0)
                            .enableAnnotationRendering(false)
                            .pageFitPolicy(FitPolicy.WIDTH)
                            .onLoad(new OnLoadCompleteListener() {
                                @Override
                                public void loadComplete(int nbrPages) {
                                    setLoadingState(false);
                                }
                            })
                            .onError(new OnErrorListener() {
                                @Override
                                public void onError(Throwable error) {
                                    // A render error shows a toast and clears the loading state
                                    // but leaves the activity open, unlike a failed fetch.
                                    MLUtil.showToast(getContext(), error);
                                    setLoadingState(false);
                                }
                            })
                            .load();
                }
            }
        });
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.terminology;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.LabelAboutMathTitle;
    }

    @Override
    protected boolean enableTitleBarBackNavigation() {
        return true;
    }
}
