/*
 * Supplies the list of background music tracks, read from an AlbumSongs.plist in the settings
 * destination folder. If that file is not there yet, it is first copied out of the app assets. The
 * parsed list is kept in a static field so later calls reuse it.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;

import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.loader.MusicListLoader;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.util.List;

public class  BackgroundMusic {

    private static List<MusicFile> music;

    /**
     * Builds the list lazily, once per process. A null result from the loader is not cached, so
     * the next call tries again.
     */
    public static List<MusicFile> getAvailableMusic(Context context) {
        if (music == null) {
            music = createListOfMusic(context);
        }
        return music;
    }

    public static List<MusicFile> createListOfMusic(Context context) {
        File plistFile = new File(SettingsWrapper.DESTINATION_FOLDER + File.separator + "AlbumSongs.plist");
        if (!plistFile.exists()) {
            int attemp = 0;
            String filePath = null;
            // Makes up to five copy attempts; a null path from copyFileFromAssets counts as a
            // failure. Any partial file is deleted before each retry, and after the fifth failure
            // the file is deleted and the loop ends.
            while (filePath == null) {
                attemp++;
                if (attemp > 5) {
                    plistFile.delete();
                    break;
                }
                if (plistFile.exists()) //exists but broken
                    plistFile.delete();
                filePath = Utils.copyFileFromAssets(context, "MediaResources/music/AlbumSongs.plist", plistFile.getAbsolutePath());
            }
        }
        // Runs even when every copy failed, so the loader may get the path of a missing file.
        return MusicListLoader.fastLoadMusicInfo(plistFile);
    }

    public static class MusicFile {
        private String path;
        private String title;
        private boolean selected;
        private boolean playing;

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
