/*
 * Represents a game stored as a folder on disk, whose Album is loaded from a plist by an
 * asynchronous loading task and whose change notifications from album and meta info are passed on
 * to the game's own observers. The path constructor resolves the actual game folder, and
 * prepareAsync fills album, cover type and order. After that, question counts, action lookup,
 * aspect-fit geometry and the content summary string all read the album's ready photos. Only path,
 * name, order, cover type and the Expose-annotated meta info travel through a Parcel, so a
 * restored game must be loaded again to get its album.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.GameXmlRepresentation;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class Game extends StateObservable implements Parcelable, Observer {

    public static final String FOLDER_EXTENSION = ".gamebundle";
    private static final String PARCELABLE_KEY = "PARCELABLE_KEY";
    /**
     * Serializes only fields marked with Expose; used to put metaInfo into a Parcel as JSON and
     * read it back.
     */
    private static final Gson META_INFO_GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {// код, создающий экземпляр Parcelable из Parcel.
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
    @Expose
    public String path;
    public Boolean shouldWelcomeAnimate = false;
    @Expose
    public GameMetaInfo metaInfo;
    /**
     * Assigned only by the loading task; most readers below treat null as "not loaded yet" and
     * return a neutral value.
     */
    protected Album album;
    protected Integer coverType = 0;
    private String name;
    private Integer order;
    /**
     * Stays null until a successful requestFullDescription callback stores a value.
     */
    private String fullDescription = null;

    protected Game() {
    }

    /**
     * metaInfo is copied, not shared, and the copy reports its changes to this game; album is not
     * copied and stays null until the copy is loaded.
     */
    private Game(Game item) {
        this.path = item.path;
        this.name = item.name;
        this.order = item.order;
        this.coverType = item.coverType;
        this.metaInfo = new GameMetaInfo(item.metaInfo);
        this.metaInfo.addObserver(this);
    }

    /**
     * If the folder holds an entry named with "albumModal.plist", or lists nothing (also when it
     * is not a directory), the path is kept; otherwise the first listed entry becomes the game
     * folder, e.g. "/g/a" holding only "/g/a/inner" gives path "/g/a/inner".
     */
    public Game(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null)
            files = new File[0];
        boolean isMyOldPath = false;
        for (File f : files) {
            if (f.getAbsolutePath().contains("albumModal.plist"))
                isMyOldPath = true;
        }
        if (isMyOldPath || files.length == 0)
            this.path = path;
        else {
            String buf = files[0].getAbsolutePath();
            if (buf.endsWith(File.separator)) {
                this.path = buf.substring(0, buf.length() - 1);
            } else
                this.path = buf;
        }
    }

    /**
     * An existing folder yields a plain copy and directory is ignored; a missing folder yields an
     * ArchivedGame built from the meta info file path and a unique archive name in directory,
     * carrying a copy of the meta info.
     */
    public static Game gameFromGame(Game game, String directory) {
        Game result;
        final File file = new File(game.path);
        if (file.exists()) {
            Log.d("Game", "file exists " + file.getAbsolutePath());
            result = new Game(game);
        } else {
            Log.d("Game", "file not exists " + file.getAbsolutePath());
            result = new ArchivedGame(game.metaInfo.filePath, Utils.getUniqueTtbFileName(directory));
            result.metaInfo = new GameMetaInfo(game.metaInfo);
        }
        return result;
    }

    //path to the cover image inside the game folder
    public String getCoverImagePath() {
        return this.path + File.separator + Album.SHARE_IMAGE_PATH;
    }

    public Bitmap coverImage() {
        File imgFile = new File(getCoverImagePath());
        Log.d("Game", "coverImage " + imgFile.getAbsolutePath());
        // Null when the game folder has no cover image file.
        if (imgFile.exists()) {
            Bitmap myBitmap = ImageUtils.decodeFile(imgFile.getAbsolutePath()
            );
            return myBitmap;
        }
        return null;
    }

    public Bitmap tempCoverImage() {
        Log.d("Game", "tempCoverImage " + metaInfo.shareImage);
        return metaInfo.getShareImageBitmap();
    }

    //returns aspectFit game rect
    public Rect gameAspectFit(Rect rect) {

        // Both ratios are height over width, so a larger value means a taller shape.
        float constraintRatio = (float) rect.height() / rect.width();

        // Fallback used when reading the first ready photo's bounds throws, for example when album
        // is null or has no ready photos.
        float gameRatio = 0.75f;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(album.getReadyPhotos().get(0).getImagePath(), options);
            gameRatio = (float) options.outHeight / options.outWidth;
        } catch (Exception ex) {
        }
        Rect result;
        // Example: a 400x300 rect gives constraint 0.75; a square photo (1.0) is taller, so
        // newWidth is 300 and newX is 50, trimming 50 from each side.
        if (gameRatio > constraintRatio) {
            // constraint fitHeight
            int newWidth = (int) (rect.height() / gameRatio);
            int newX = Math.max(0, (rect.width() - newWidth) / 2);
            result = new Rect(rect.left + newX, rect.top, rect.right - newX, rect.bottom);
        } else {
            // constraint fitWidth
            int newHeight = (int) (rect.width() * gameRatio);
            // Math.max keeps the inset from going negative, so the result never grows beyond rect.
            int newY = Math.max(0, (rect.height() - newHeight) / 2);
            result = new Rect(rect.left, rect.top + newY, rect.right, rect.bottom - newY);
        }
        return result;//aspectFit rect
    }

    public Bundle savedGame() {
        Bundle bundle = new Bundle();
        // Restoring from this bundle goes through CREATOR and the Parcel constructor.
        bundle.putParcelable(PARCELABLE_KEY, this);
        return bundle;
    }

    public String getPlistPath() {
        return path + File.separator + "albumModal.plist";
    }

    public String getPath() {
        return this.path;
    }

    public Album getAlbum() {
        return album;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // The write order must match the read order in the Parcel constructor: path, name, order,
        // cover type, then meta info JSON.
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeValue(this.order);
        dest.writeValue(this.coverType);
        dest.writeString(META_INFO_GSON.toJson(this.metaInfo));
    }

    @SuppressWarnings("unused")
    public Game(Parcel in) { //restores the game from its path, name, order, cover type and meta info in the parcel
        // The stored path runs through the path-resolving constructor again.
        this(in.readString());
        this.name = in.readString();
        this.order = (Integer) in.readValue(null);
        this.coverType = (Integer) in.readValue(null);
        this.metaInfo = META_INFO_GSON.fromJson(in.readString(), GameMetaInfo.class);
    }

    /**
     * A loaded album's name wins over the locally stored name.
     */
    public String getName() {
        if (getAlbum() != null)
            return getAlbum().getName();
        else
            return name;
    }

    /**
     * Spaces become hyphens before the check, and a hyphen also counts as a special character, so
     * "Quiz" gives "Quiz_AndroidGame_<id>" while "My Game" gives "AndroidGame_<id>".
     */
    public String getAlbumDirectory() {

        if (getAlbum() != null) {
            String buff = getAlbum().getName().replace(" ", "-");
            Pattern p = Pattern.compile("[^a-zA-Z0-9]");
            boolean hasSpecialChar = p.matcher(buff).find();
            String result;
            if (!hasSpecialChar) {
                result = getAlbum().getName().replace(" ", "-") + "_AndroidGame_" + getAlbum().getUniqueId();
            } else {
                result = "AndroidGame_" + getAlbum().getUniqueId();
            }
            return result;
        }
        return null;
    }

    public String getArchiveName() {
        if (getAlbum() != null) {
            return getAlbum().getName().replace(" ", "-") + ".ttb";
        }
        return null;
    }

    /**
     * The local field is updated too, so the name is kept when no album is loaded.
     */
    public void setName(String name) {
        if (getAlbum() != null)
            getAlbum().setName(name);
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getCoverType() {
        return coverType;
    }

    public void setCoverType(Integer coverType) {
        this.coverType = coverType;
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {
            @Override
            protected State doInBackground(Void... params) {
                // A positive value is a lower priority than the default, keeping plist parsing
                // behind UI work.
                android.os.Process.setThreadPriority(9);
                album = GameXmlRepresentation.loadWithPath(getPlistPath());
                if (album != null) {
                    // Registering the game as observer lets album changes reach update and so this
                    // game's observers.
                    album.addWeakObserver(Game.this);
                    setCoverType(album.getCoverType());
                    setOrder(album.getOrder());
                }
                // The returned state drives StateObservable; the loader returning null means
                // LOADING_FAILED.
                return album != null ? State.LOADED : State.LOADING_FAILED;
            }
        };
    }

    /**
     * Sums the actions of every ready photo; 0 when the album is not loaded.
     */
    public int getQuestionsCount() {
        int result = 0;
        if (album == null)
            return 0;
        for (Photo photo : album.getReadyPhotos()) {
            result += photo.getActions().size();
        }
        return result;
    }

    public int getScoredQuestionsCount() {
        int result = 0;
        if (album == null)
            return 0;

        for (Photo photo : album.getReadyPhotos()) {
            for (Action quest : photo.getActions()) {
                // Only actions that report they count towards the score are included.
                if (quest.shouldCountScore())
                    result++;
            }
        }
        return result;
    }

    /**
     * Matches by identity across ready photos in order; -1 when a loaded album lacks the action, 0
     * when no album is loaded.
     */
    public int getIndexOfAction(StateObservable action) {
        int index = 0;
        if (album != null) {
            for (Photo photo : album.getReadyPhotos()) {
                for (StateObservable quest : photo.getActions()) {
                    if (quest != action)
                        index++;
                    else
                        return index;
                }
            }
            index = -1;
        }
        return index;
    }

    /**
     * Starts album preparation now if loaded; otherwise a one-shot observer waits for a
     * notification after album is set, then unregisters itself, which java.util.Observable allows
     * during notification.
     */
    public void startPrepearingAlbumImidiately() {

        if (isLoaded()) {
            Log.d("Game", "startPrepearingAlbumImidiately");
            getAlbum().prepareAsync();
        } else {
            Observer obs = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (getAlbum() != null) {
                        Log.d("Observer", "Start loading questions");
                        getAlbum().prepareAsync();
                        deleteObserver(this);
                    }
                }
            };
            addObserver(obs);
        }
    }

    /**
     * The observer is registered before loading starts, so the notification sent when loading
     * finishes cannot be missed.
     */
    public LoadingTask prepareAsync(boolean shouldstartPrepearingAlbumImidiately) {
        if (shouldstartPrepearingAlbumImidiately)
            startPrepearingAlbumImidiately();
        return super.prepareAsync();
    }

    @Override
    public void update(Observable observable, Object data) {//update from meta info or album
        // Without setChanged, java.util.Observable would skip the notification.
        this.setChanged();
        this.notifyObservers();
    }

    public boolean isDownloaded() {
        // Always true for a game built from a folder.
        return true;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * On failure fullDescription keeps its previous value; no observer is notified in either case.
     */
    public void requestFullDescription() {
        ConnectionManager.OnDescriptionListener descriptionListener = new ConnectionManager.OnDescriptionListener() {
            @Override
            public void descriptionReceived(DescriptionResponse decription) {
                setFullDescription(decription.description());
            }

            @Override
            public void descriptionNotReceived() {
            }
        };
        ConnectionManager.requestAlbumDescription(this.metaInfo.storePk, descriptionListener);
    }

    public boolean isReadyToPlay() {
        // False until the album has been loaded.
        if (album == null)
            return false;
        else return album.isReadyToPlay();
    }

    /**
     * Returns content string: for each photo the engine marker ("Q" by default), a two-digit item count
     * and "L" or "N", joined by dots, example: Q07L.Q03N
     */
    public String getContentString() {
        String result = "";
        List<? extends Photo> photos = getAlbum().getReadyPhotos();
        for (Photo photo : photos) {
            result += photoContentSummaryString(photo);
            // Dots go between entries only, none after the last.
            if (photos.indexOf(photo) < photos.size() - 1) result += ".";
        }
        return result;
    }

    /**
     * Example: marker empty becomes "Q"; three actions with 2, 5 and 0 shapes give max(7, 3) = 7,
     * so "Q07"; any shape with linked photo index 0 or more, or an action that links to a photo,
     * adds "L", otherwise "N".
     */
    private String photoContentSummaryString(Photo photo) {
        String result = photo.getEngineType().getEngineTypeMarker();
        if (result.isEmpty()) result = "Q";
        int numberOfActivities = photo.getActions().size();
        int numberOfShapes = 0;
        boolean containsLinkedToPhoto = false;
        for (Action action : photo.getActions()) {
            numberOfShapes += (action.getReadyShapes() == null) ? 0 : action.getReadyShapes().size();
            if (action.getReadyShapes() != null)
                for (Shape shape : action.getReadyShapes()) {
                    containsLinkedToPhoto = containsLinkedToPhoto || shape.getLinkedPhoto() >= 0;
                    // This only stops the inner loop; shapes of the remaining actions are still
                    // counted.
                    if (containsLinkedToPhoto) break;
                }
            containsLinkedToPhoto = containsLinkedToPhoto || action.shouldLinkToPhoto();
        }
        // %02d pads to two digits; 100 or more prints three digits.
        result += (String.format("%02d", Math.max(numberOfShapes, numberOfActivities)));
        return result + (containsLinkedToPhoto ? "L" : "N");
    }

}
