package com.qualetra.sdk.json;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * A JSONReader over one of the app's assets.
 */
public class JSONAssetReader extends JSONReader {

    /**
     * @throws IOException when the asset can't be opened.
     */
    public JSONAssetReader(AssetManager assetManager, String path) throws IOException {
        super(assetManager.open(path));
    }
}
