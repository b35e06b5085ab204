package com.meldano.service;

import com.meldano.model.AssetPdf;
import com.meldano.model.Solution;

/**
 * Asset services cache and prepare assets such as PDFs
 */
public interface IAssetService extends ICacheDataProvider
{
    /**
     * The same PDF asset is looked up either by solution or by file name.
     */
    IAssetService getPDFAsset(Solution solution, Callback<AssetPdf> cb);

    IAssetService getPDFAsset(String filename, Callback<AssetPdf> cb);

    IAssetService prepare(Solution solution, Callback<Solution> cb);
}
