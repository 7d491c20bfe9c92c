/*
 * Unpacks a game archive bundled with the app into a destination folder, as the loading step of
 * the Game state machine. The archive comes either as an asset file descriptor or as an
 * AssetManager plus a path inside the assets. createLoadingTask runs Decompress on a background
 * task and reports LOADED when decompression succeeds and LOADING_FAILED when it does not.
 */
package com.alvovan.lib.repository.model;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.zip.Decompress;

//Decompresses archive from assets folder
public class AssetsGameArchive extends Game {

    public final String destination;
    private AssetFileDescriptor assetsFileDescriptor;
    private AssetManager assets;
    private String filePath;

    /**
     * Descriptor mode leaves assets and filePath null, so loading takes the descriptor branch.
     */
    public AssetsGameArchive(AssetFileDescriptor assetsFileDescriptor, String destination) {
        this.assetsFileDescriptor = assetsFileDescriptor;
        this.destination = destination;
    }

    //Archive is located by its file path inside assets and decompressed into destination folder when loaded
    public AssetsGameArchive(AssetManager assets, String filePath, String destination) {
        this.destination = destination;
        this.filePath = filePath;
        this.assets = assets;
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(Void... params) {
                State result;
                boolean decompressed;
                // A non-null descriptor wins over the manager and path, and each constructor sets
                // only one of the two sources.
                if (assetsFileDescriptor != null)
                    decompressed = Decompress.decompress(assetsFileDescriptor, destination);
                else
                    decompressed = Decompress.decompress(assets, filePath, destination);

                if (!decompressed) {
                    result = State.LOADING_FAILED;
                    Log.d("GameArchive", "can't unzip froma assets " + destination);
                } else {
                    result = State.LOADED;
                    Log.d("GameArchive", "assets unzipped into " + destination);
                }
                return result;
            }
        };
    }
}
