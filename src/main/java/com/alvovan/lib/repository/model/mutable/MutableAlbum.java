/*
 * Editable album that creates or copies an album, adds photos from bitmaps and writes everything
 * back as albumModal.plist in its folder. The no-argument constructor makes a new album with
 * random IDs and a fresh folder; the other wraps an existing album and needs fillPhotosWith to
 * load its photos and identifiers. save() first deletes subfolders that no photo uses, then picks
 * a cover and writes a share image. It then builds the album map, strips the base path from each
 * string in it and stores it. Changes are detected from the photo count since the last fill or
 * save, an explicit flag, and each photo's own flag.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableAlbum extends Album {
    private String basePath;
    private int incremental = 0;
    private int originalPhotoCount = 0;
    private boolean changedFlag = false;
    private List<MutablePhoto> mutablePhotos = new ArrayList<>();

    /**
     * A new album gets two separate random UUIDs: one serves as both unique id and folder name,
     * the other as origin id. Its folder is created under the destination folder.
     */
    public MutableAlbum() {
        super(null, null, true);
        uniqueId = java.util.UUID.randomUUID().toString();
        folderPath = uniqueId;
        basePath = SettingsWrapper.DESTINATION_FOLDER + File.separator + getUniqueId();
        new File(basePath).mkdirs();
        originID = java.util.UUID.randomUUID().toString();
    }

    /**
     * Only the name and retina flag are copied here. Photos, IDs, folder path and music come from
     * fillPhotosWith.
     */
    public MutableAlbum(Album album, String materialPath) {
        super(album.getName(), null, album.isRetina());
        basePath = materialPath;
        new File(basePath).mkdirs();
    }

    public void fillPhotosWith(Album album, String basePathToMaterial) {
        for (Photo p : album.getPhotos()) {
            mutablePhotos.add(new MutablePhoto(p));
        }
        this.uniqueId = album.getUniqueId();
        this.originID = album.getOriginID();
        this.folderPath = album.getFolderPath();
        this.musicFile = album.getMusicFile();
        // Taking the count after copying makes a freshly filled album report no change.
        originalPhotoCount = mutablePhotos.size();
    }

    @Override
    public List<MutablePhoto> getPhotos() {
        return mutablePhotos;
    }

    /**
     * Creates new MutablePhoto entity by provided bitmap.
     *
     * @param scaled new photo bitmap
     * @return new added photo
     */
    public MutablePhoto addPhotoFromBitmap(Bitmap scaled) {
        // Names run photo0, photo1 and so on under the base path, skipping any already on disk.
        String photoFilename = "photo" + incremental++;
        while (new File(basePath + File.separator + photoFilename).exists()) {
            photoFilename = "photo" + incremental++;
        }
        MutablePhoto photo = MutablePhoto.createQuestionPhotoFromImage(scaled, basePath, photoFilename);
        mutablePhotos.add(photo);
        return photo;
    }

    public void save(Context context) throws IOException, NullPointerException {
        // Runs before the map is built, so subfolders left by removed photos are deleted from disk
        // first.
        removeUnusedFiles();

        ArrayList<Map<String, Object>> photoMaps = new ArrayList<>();
        MutablePhoto coverPhoto = null;
        int order = 0;
        for (MutablePhoto photo : mutablePhotos) {
            // The cover is the first ready photo; if none is ready, the first photo is used.
            if ((coverPhoto == null) && photo.isReady()) {
                coverPhoto = photo;
            }
            Map<String, Object> photoMap = photo.save();
            photoMap.put("order", order++);
            photoMaps.add(photoMap);
        }

        if ((coverPhoto == null) && (mutablePhotos.size() > 0)) {
            coverPhoto = mutablePhotos.get(0);
        }

        String albumName = getName();
        if (albumName == null || albumName.isEmpty()) {
            // The generated name is set through setName, so it also marks the album changed.
            albumName = generateNewGameName();
        }
        //Generate share image.
        Bitmap shareImage = ImageUtils.generateCoverFromPhoto(coverPhoto, context, albumName, getCoverType());

        if (shareImage != null) {
            try {
                FileOutputStream out = new FileOutputStream(futureCoverImagePath());
                // Written at quality 90. A failure to write the image only prints a trace, and the
                // save continues.
                shareImage.compress(Settings.getOpacityCompressFormat(), 90, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Map<String, Object> map = new HashMap<>();
        map.put("ManagedObjectName", "Album");
        map.put("coverType", getCoverType());
        map.put("coverImagePath", coverPhoto.getImagePath());
        map.put("date", date == null ? new Date() : date);
        map.put("modifedDate", new Date());
        map.put("folderPath", this.getFolderPath());
        map.put("isReady", isReadyToPlay() ? 1 : 0);
        map.put("isRetina", isRetina ? 1 : 0);
        map.put("musicFile", this.getMusicFile() == null ? "" : this.getMusicFile());
        map.put("name", albumName);
        map.put("order", this.order);
        map.put("originId", originID);
        map.put("uniqueId", this.getUniqueId());
        map.put("photos", photoMaps);

        map.put("photosEverAddedCount", photoMaps.size());
        map.put("productIdentifier", "");
        map.put("highestScore", 0);
        map.put("version", 0);
        map.put("shuffleType", 0);
        if (docVersion == null) {
            docVersion = Album.DOC_VERSION;
        }

        map.put("docVersion", Album.DOC_VERSION);
        // Runs after every entry is in place, so each nested path is made relative before the
        // plist is stored.
        updatePathes(map);
        Plist.storeObject(map, basePath + File.separator + "albumModal.plist");

        // After this new baseline, the photo count alone no longer shows a change.
        originalPhotoCount = photoMaps.size();
    }

    /**
     * Starts at the game count plus one and counts up until no game has that name. For example,
     * with three games and one already called Game 4, it returns Game 5.
     */
    private String generateNewGameName() {
        List<Game> games = Repository.getInstance().getItems();
        int incremental = games.size() + 1;
        String retValue = "Game " + incremental;
        boolean foundExisting = false;
        while (true) {
            foundExisting = false;
            for (Game game : games) {
                if (game.getName() != null) {
                    if (game.getName().equals(retValue)) {
                        foundExisting = true;
                        break;
                    }
                }
            }
            if (!foundExisting) {
                setName(retValue);
                return retValue;
            }
            incremental++;
            retValue = "Game " + incremental;
        }
    }

    /**
     * Deletes each subdirectory of the base path whose absolute path does not end with some
     * photo's folder path. Plain files are kept.
     */
    private void removeUnusedFiles() {
        //first get list of all folders and check if they here.
        File questionsFile = new File(basePath);

        File[] questionFolders = questionsFile.listFiles();

        for (File folder : questionFolders) {
            if (!folder.isDirectory()) {
                continue;
            }
            String questionFolderPath = folder.getAbsolutePath();

            //now check all questions.
            boolean found = false;
            for (MutablePhoto photo : mutablePhotos) {
                if (questionFolderPath.endsWith(photo.getFolderPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Utils.deleteRecursive(folder);
            }
        }
    }

    private String futureCoverImagePath() {
        return basePath + File.separator + Album.SHARE_IMAGE_PATH;
    }

    /**
     * Removes every occurrence of the base path plus separator from string values, descending into
     * nested maps and into maps inside lists. For example, base path /a/b turns /a/b/photo0/img
     * into photo0/img.
     */
    private void updatePathes(Map<String, Object> map) {
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof String) {
                String newValue = ((String) value).replace(basePath + File.separator, "");
                map.put(key, newValue);
            } else if (value instanceof Map) {
                updatePathes((Map) value);
            } else if (value instanceof List) {
                for (Object el : (List) value) {
                    if (el instanceof Map) {
                        updatePathes((Map) el);
                    }
                }
            }
        }
    }

    @Override
    public boolean isReadyToPlay() {
        // The album is ready as soon as any one photo is ready.
        if (getPhotos() != null) {
            for (MutablePhoto photo : getPhotos()) {
                if (photo.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }


    public String getPath() {
        return basePath;
    }

    public boolean isAlbumChanged() {
        // Adding or removing photos since the last fill or save counts as a change even if no
        // photo flag is set.
        boolean photoCountChanged = (originalPhotoCount != getPhotos().size());
        boolean changed = photoCountChanged || changedFlag; //first check album properties.
        //now check photos.
        if (getPhotos() == null) {
            return changed;
        }
        for (MutablePhoto photo : getPhotos()) {
            changed = changed || photo.isPhotoChanged();
        }
        return changed;
    }

    public void setAlbumChanged() {
        changedFlag = true;
    }

    @Override
    public void setName(String name) {
        // Only a non-null name that differs marks a change. Setting the name to null does not, but
        // the null is still passed to the parent.
        if (name != this.name) {
            if (name != null) {
                if (!name.equals(this.name)) {
                    setAlbumChanged();
                }
            }
        }
        super.setName(name);
    }

    @Override
    public void setMusicFile(String newMusicPath) {
        // Follows the same rule as setName: only a non-null, different path marks a change.
        if (newMusicPath != musicFile) {
            if (newMusicPath != null) {
                if (!newMusicPath.equals(musicFile)) {
                    setAlbumChanged();
                }
            }
        }
        super.setMusicFile(newMusicPath);
    }

}
