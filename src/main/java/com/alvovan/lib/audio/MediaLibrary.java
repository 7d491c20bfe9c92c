/*
 * Plays bundled sounds from the app's assets through an AudioPlayer. Each public method picks an
 * asset path, either a fixed one or a random file from a sound folder, and passes it to
 * playSoundFromPath. That method opens the asset descriptor, resets the player and hands the
 * descriptor to playAssetsSound. playIntro builds its own SelfDestroingAudioPlayer, which cleans
 * itself up once playback ends or fails. Every method returns whether playback preparation was
 * started.
 */
package com.alvovan.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

public class MediaLibrary {

    private static final String MEDIA_RESOURCES_PREFIX = "MediaResources";
    private static final String SNAP_FILE_PATH = MEDIA_RESOURCES_PREFIX + "/Sounds/snap.mp3";
    private static final String STANDALONE_MUSIC_FILE_PATH = "music.mp3";
    private static final String SOUNDS_FILES_PREFIX = MEDIA_RESOURCES_PREFIX + "/Sounds/c_w_sounds";
    private static final String WRONG_FILES_PREFIX = SOUNDS_FILES_PREFIX + "/wrong";
    private static final String CORRECT_FILES_PREFIX = SOUNDS_FILES_PREFIX + "/correct";
    private static final String INTRO_FILES_PREFIX = SOUNDS_FILES_PREFIX + "/intro";

    private static final String LEVEL_COMPLETED_FILE_PATH = MEDIA_RESOURCES_PREFIX + "/Sounds/levelComplete.mp3";


    private static AssetFileDescriptor getFile(String filePath, Context context) {
        AssetFileDescriptor assetFileDescriptor = null;
        AssetManager assetsManager = context.getAssets();
        try {
            // An IOException, such as one from a missing asset, is printed and leaves the result
            // null.
            assetFileDescriptor = assetsManager.openFd(filePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return assetFileDescriptor;
    }

    private static boolean playSoundFromPath(String filePath, AudioPlayer player, Context context) {
        Log.d("MediaLibrary", "playSoundFromPath " + filePath);
        AssetFileDescriptor assetFileDescriptor = getFile(filePath, context);

        // Reset first so the player is idle before it receives the new data source.
        player.reset();
        boolean success = player.playAssetsSound(assetFileDescriptor);
        // playAssetsSound has already set the data source from this descriptor, so it is closed
        // here whatever the outcome; a null descriptor makes playAssetsSound return false.
        if (assetFileDescriptor != null) {
            try {
                assetFileDescriptor.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d("MediaLibrary", "descriptor is null");
        }

        return success;
    }

    public static boolean playBackgroundMusic(AudioPlayer player, String filePath, Context context) {
        return playSoundFromPath(filePath, player, context);
    }

    public static boolean playStandaloneMusic(AudioPlayer player, Context context) {
        return playSoundFromPath(STANDALONE_MUSIC_FILE_PATH, player, context);
    }

    public static boolean playDefaultWrongAnswer(AudioPlayer player, Context context) {
        return playSoundFromPath(getRandomMediaFilePath(context, WRONG_FILES_PREFIX), player, context);
    }

    public static boolean playDefaultGoodAnswer(AudioPlayer player, Context context) {
        return playSoundFromPath(getRandomMediaFilePath(context, CORRECT_FILES_PREFIX), player, context);
    }

    public static boolean playSnapSound(AudioPlayer player, Context context) {
        return playSoundFromPath(SNAP_FILE_PATH, player, context);
    }

    public static boolean playIntro(Context context) {
        // The player is not handed back to the caller; it finalizes itself on completion or error.
        AudioPlayer player = new SelfDestroingAudioPlayer();
        return playSoundFromPath(getRandomMediaFilePath(context, INTRO_FILES_PREFIX), player, context);
    }

    public static boolean playLevelCompleted(AudioPlayer player, Context context) {
        return playSoundFromPath(LEVEL_COMPLETED_FILE_PATH, player, context);
    }

    // Picks a random file from the given assets folder
    private static String getRandomMediaFilePath(Context context, String assetSpecificFolderPath) {
        String randomFile = "";
        try {
            AssetManager am = context.getAssets();
            String[] files = am.list(assetSpecificFolderPath);
            // With an empty folder, the returned path keeps its initial value.
            if (files.length > 0) {
                // The index is drawn from 0 to length minus 1 inclusive; with three files,
                // getRandomNumber(0, 2) yields 0, 1 or 2.
                String file = files[getRandomNumber(0, files.length - 1)];
                randomFile = assetSpecificFolderPath + "/" + file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return randomFile;
    }

    private static int getRandomNumber(int min, int max) {
        Random r = new Random();
        // nextInt(n) yields 0 to n minus 1, so adding min gives min to max inclusive; min 0 and
        // max 2 give nextInt(3) plus 0.
        int randomNum = r.nextInt(max - min + 1) + min;
        return randomNum;
    }

}
