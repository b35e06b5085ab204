/*
 * Gets a solution's asset ready for display. PDF assets are downloaded over OkHttp or taken from
 * the cache, and other assets get device and licence query parameters added to their URL. prepare
 * validates the solution and picks the branch by asset type. The solution-based getPDFAsset first
 * checks the cache by asset id. Both public getPDFAsset variants end in the private one, which
 * downloads, checks the bytes, builds the AssetPdf and caches it when asked. Errors reach the
 * caller as MLExceptions carrying a message resource.
 */
package com.meldano.service.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldano.R;
import com.meldano.exception.ErrorCode;
import com.meldano.exception.MLException;
import com.meldano.model.Asset;
import com.meldano.model.AssetPdf;
import com.meldano.model.ICacheable;
import com.meldano.model.Solution;
import com.meldano.service.IAssetService;
import com.meldano.service.IMLService;
import com.meldano.util.MLUtil;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Service for managing assets.
 */
public class AssetService extends NetworkService implements IAssetService {

    protected static final String TAG = AssetService.class.getName();

    public AssetService(Context context) {
        super(context);
    }

    @Override
    public IAssetService prepare(final Solution solution, final IMLService.Callback<Solution> callback) {
        // A null solution or one without an asset fails at once with the same message resource,
        // before any network work.
        if (solution == null) {
            callback.fail(new MLException("Solution cannot be null").setResId(R.string.MessageFailedToFetchAsset));
            return this;
        }
        if (!solution.hasAsset()) {
            callback.fail(new MLException("Solution must contain an asset").setResId(R.string.MessageFailedToFetchAsset));
            return this;
        }
        final Asset asset = solution.getAsset();
        // The PDF branch may complete later, after a download; the other branch calls done before
        // prepare returns.
        if (asset.isTypePdf()) {
            getPDFAsset(solution, new IMLService.Callback<AssetPdf>() {
                @Override
                public void done(AssetPdf pdf) {
                    asset.setPdf(pdf);
                    solution.setAsset(asset);
                    callback.done(solution);
                }

                @Override
                public void fail(Throwable e) {
                    callback.fail(e);
                }
            });
        } else {
            // A missing device id or licence key is passed as an empty string rather than null.
            final String who = getSettings().getUniqueDeviceIdSecure();
            final String code = getSettings().getLicenseKey();
            asset.setUrl(MLUtil.addQueryParametersToUrl(asset.getUrl(), new HashMap<String, String>() {{
                put("who", who == null ? "" : who);
                put("code", code == null ? "" : code);
            }}));
            solution.setAsset(asset);
            callback.done(solution);
        }
        return this;
    }

    @Override
    public IAssetService getPDFAsset(Solution solution, final IMLService.Callback<AssetPdf> callback) {
        if (solution == null) {
            callback.fail(new MLException("Solution cannot be null").setResId(R.string.MessageFailedToFetchAsset));
            return this;
        }
        if (!solution.hasAsset()) {
            callback.fail(new MLException("Solution must contain an asset").setResId(R.string.MessageFailedToFetchAsset));
            return this;
        }
        // The cache is checked by asset id, the key the download saves under, before downloading.
        // A cached entry that is not an AssetPdf is ignored and fetched again.
        final ICacheable cachedPDF = getCache().get("" + solution.getAsset().getId());
        if (cachedPDF instanceof AssetPdf) {
            callback.done((AssetPdf) cachedPDF);
            return this;
        }
        final Asset asset = solution.getAsset();
        // The downloaded PDF is cached only when the solution is not blocked.
        return getPDFAsset(asset.getUrl(), "" + asset.getId(), solution.isNotBlocked(), new IMLService.Callback<AssetPdf>() {
            @Override
            public void done(AssetPdf pdf) {
                callback.done(pdf.setId(asset.getId()));
            }

            @Override
            public void fail(Throwable e) {
                callback.fail(e);
            }
        });
    }

    @Override
    public IAssetService getPDFAsset(String url, IMLService.Callback<AssetPdf> callback) {
        // A bare URL uses its hash code as id and cache key, for example a negative hash gives a
        // key such as -12345, and the result is always cached.
        return getPDFAsset(url, "" + url.hashCode(), true, callback);
    }

    /**
     * Retrieves PDF asset from server.
     *
     * @param url        of the PDF asset.
     * @param id         of the PDF asset, also used as the cache key.
     * @param shouldSave whether to save result to cache
     * @param callback   the callback used to let the caller know that the method has completed.
     * @return the current {@code AssetService} instance.
     */
    private IAssetService getPDFAsset(String url, final String id, final boolean shouldSave, final IMLService.Callback<AssetPdf> callback) {
        // A null or empty URL fails before any request is built.
        if (TextUtils.isEmpty(url)) {
            callback.fail(new MLException(ErrorCode.GET_PDF_ASSET_EMPTY_URL)
                    .setResId(R.string.MessageErrorNetwork));
            return this;
        }
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final OkHttpClient client = new OkHttpClient.Builder()
                .build();
        // OkHttp runs this callback on its own background thread, so done and fail reach the
        // caller off the calling thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status fails with the status as its code, and its body is not kept.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.fail(new MLException(response.code())
                            .setResId(R.string.MessageErrorNetwork));
                    return;
                }
                final ResponseBody body = response.body();
                if (body != null) {
                    // The whole body is read into memory; a null result and a zero-length result
                    // are rejected with separate error codes.
                    final byte[] bytes = body.bytes();
                    if (bytes == null) {
                        callback.fail(new MLException(ErrorCode.GET_PDF_ASSET_BYTES_NULL)
                                .setResId(R.string.MessageErrorNetwork));
                        return;
                    }
                    if (bytes.length < 1) {
                        callback.fail(new MLException(ErrorCode.GET_PDF_ASSET_BYTES_EMPTY)
                                .setResId(R.string.MessageErrorNetwork));
                        return;
                    }
                    try {
                        // The id string must parse as an int. A parse failure, an AssetPdf
                        // construction error, or an exception from the cache write or from
                        // callback.done all land in the catch and are reported as
                        // GET_PDF_ASSET_INIT_PDF_ASSET.
                        final int assetId = Integer.parseInt(id);
                        final AssetPdf pdf = new AssetPdf(assetId, bytes);
                        if (shouldSave) {
                            getCache().set(id, pdf);
                        }
                        callback.done(pdf);
                    } catch (Exception e) {
                        callback.fail(new MLException(ErrorCode.GET_PDF_ASSET_INIT_PDF_ASSET)
                                .setResId(R.string.MessageFailedToFetchAsset));
                    }

                } else {
                    callback.fail(new MLException(ErrorCode.GET_PDF_ASSET_NULL_RESPONSE_BODY)
                            .setResId(R.string.MessageErrorNetwork));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures wrap the IOException and use the network error message.
                callback.fail(new MLException(e)
                        .setResId(R.string.MessageErrorNetwork));
            }
        });
        return this;
    }
}
