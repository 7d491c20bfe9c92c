/*
 * Editable game that wraps the loaded album in a MutableAlbum and keeps photo cross-links
 * consistent when photos are deleted or reordered. editGameWithPath chains three asynchronous
 * stages through observers. First the game loads. Then the base album loads, and once every
 * question with an existing shape file has points, a MutableAlbum is built from it and prepared.
 * The game reports loaded only when that mutable album does, and save writes through the mutable
 * album and adopts the path it ends up with.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MutableGame extends Game {

    /**
     * Null until the loading chain finishes for an edited game, which is why isReadyToPlay and
     * isGameChanged check it before use.
     */
    private MutableAlbum mutableAlbum;

    public static final String LOG_TAG = MutableGame.class.getSimpleName();


    /**
     * Gives a fresh game an empty mutable album and a random cover type: the cast of Math.random()
     * * 100 gives 0..99, and the modulo folds that into 0..COUNT-1 for a positive COUNT.
     */
    public static MutableGame createNewGame() {
        MutableGame game = new MutableGame();
        // Created before setCoverType so the overridden setter finds an album and can flag it
        // changed.
        game.mutableAlbum = new MutableAlbum();
        game.setCoverType((int) (Math.random() * 100) % BookCoverType.COUNT);
        return game;
    }


    public static MutableGame editGameWithPath(final String path) {
        final MutableGame game = new MutableGame();
        // Marks the game as loading up front, so the game only reports loaded once the whole chain
        // below completes.
        game.setLoading();
        game.path = path;
        game.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Runs on every notification from the game and acts only once the base game has
                // loaded.
                if (game.isLoaded()) {
                    if (game.getSuperAlbum() != null) {
                        game.getSuperAlbum().addObserver(new Observer() {// mutable album shounld be creatd after loading album, and loading all questions
                            @Override
                            public void update(Observable observable, Object data) {
                                // Checked on each album notification; while it is false the game
                                // stays in the loading state and waits for a later notification.
                                boolean questionsLoicCoreect = allQuestionsLoaded(game);
                                if (game.getSuperAlbum().isLoaded() && questionsLoicCoreect) {
                                    Log.e("EidtGame", "Album prepeared");
                                    // Removes this observer so the mutable album is built only
                                    // once, even if the base album notifies again.
                                    game.getSuperAlbum().deleteObserver(this);
                                    game.mutableAlbum = new MutableAlbum(game.getSuperAlbum(), game.getPath());
                                    // Registered before fillPhotosWith and prepareAsync so the
                                    // first state change of the mutable album is not missed.
                                    game.mutableAlbum.addObserver(new Observer() {
                                        @Override
                                        public void update(Observable observable, Object data) {
                                            if (game.mutableAlbum.isLoaded()) {
                                                Log.e("EidtGame", "mutable album loaded");
                                                // The only place the edited game is marked loaded.
                                                game.setLoaded();
                                            } else {
                                                Log.e("EidtGame", "mutable album not loaded");
                                                game.setLoading();
                                            }
                                        }
                                    });
                                    game.mutableAlbum.fillPhotosWith(game.getSuperAlbum(), game.getPath());
                                    game.mutableAlbum.prepareAsync();
                                } else {
                                    Log.e(LOG_TAG, "not all questions loaded");
                                    game.setLoading();
                                }
                            }
                        });
                        // Started after the observer is attached, so the album's completion is
                        // always observed.
                        game.getSuperAlbum().prepareAsync();
                    } else {
                        Log.e("EidtGame", "Super Album is null");
                    }
                } else {
                    Log.e("EidtGame", "Game not loaded");
                }
            }
        });
        game.setCoverType((int) (Math.random() * 100) % BookCoverType.COUNT); // before loading, which sets the saved cover type
        game.prepareAsync(true);
        return game;
    }

    /**
     * Returns false as soon as it meets a question whose shape file exists under the game path but
     * whose point list is null or empty. A question without a shape path, or whose file is
     * missing, counts as loaded. While the base album is not yet loaded, result stays true. For
     * example, a question with shape "s.dat" present on disk and zero points makes it return
     * false.
     */
    private static boolean allQuestionsLoaded(MutableGame game) {
        boolean result = true;
        if (game.getSuperAlbum().isLoaded()) {
            if (game.getSuperAlbum().getPhotos() == null) return true;  //if model not declared corectly
            List<? extends Photo> photos = game.getSuperAlbum().getPhotos();
            for (Photo p : photos) {
                if (p.getQuestions() != null) {
                    List<? extends Question> questions = p.getQuestions();
                    for (Question q : questions) {
                        boolean hasShapeFile = !(q.getShapePath() == null || !new File(game.getPath() + File.separator + q.getShapePath()).exists());
                        boolean pointsLoaded = !(q.getPoints() == null || q.getPoints().size() <= 0);
                        // a question with an existing shape file still needs its points loaded
                        if (!(result && (pointsLoaded || !hasShapeFile))) {
                            result = false;
                            break;
                        }

                    }
                    // Leaves the photo loop as well once a failing question is found.
                    if (result == false) break;
                }
            }
        }
        return result;

    }

    @Override
    public MutableAlbum getAlbum() {
        return mutableAlbum;

    }

    @Override
    public void setCoverType(Integer coverType) {
        // Flags the album changed only when the type differs and an album exists; during
        // editGameWithPath the album is still null here, so the random cover set there marks
        // nothing.
        if (this.coverType != coverType && this.getAlbum() != null) {
            this.getAlbum().setAlbumChanged();
        }
        super.setCoverType(coverType);
    }


    /**
     * Returns the inherited base album field, bypassing the getAlbum override that returns the
     * mutable album.
     */
    public Album getSuperAlbum() {
        return album;
    }

    /**
     * The cover type is copied into the mutable album before saving, and the path is read back
     * afterwards because the album's save decides where the game lives.
     */
    public void save(Context applicationContext) throws NullPointerException, IOException {
        mutableAlbum.setCoverType(this.getCoverType());
        mutableAlbum.save(applicationContext);
        this.path = mutableAlbum.getPath();
    }

    @Override
    public boolean isReadyToPlay() {
        return mutableAlbum == null ? false : mutableAlbum.isReadyToPlay();
    }

    public boolean isGameChanged() {
        return getAlbum() != null && getAlbum().isAlbumChanged();
    }

    /**
     * The index is taken before removal so links can be renumbered against the old order. Links to
     * the deleted photo become -1, and links past it shift down by one. For example, deleting
     * index 2 of five photos turns link 2 into -1, link 4 into 3, and leaves link 1 alone.
     */
    public void deletePhoto(MutablePhoto item) {
        int photoIndex = getAlbum().getPhotos().indexOf(item);
        for (MutablePhoto p : getAlbum().getPhotos()) {
            if (p.getActivities() != null && !p.getActivities().isEmpty()) {
                for (MutableActivityType act : p.getActivities()) {
                    for (MutableShape s : act.getShapes()) {
                        int linkedPhoto = s.getLinkedPhoto();
                        if (linkedPhoto != -1) {
                            if (linkedPhoto == photoIndex) {
                                s.setLinkedPhoto(-1);
                            } else if (linkedPhoto > photoIndex) {
                                s.setLinkedPhoto(linkedPhoto - 1);
                            }
                        }
                    }
                    int linkToPhoto = act.getLinkToPhoto();
                    if (linkToPhoto != -1) {
                        if (linkToPhoto == photoIndex) {
                            act.setLinkToOtherPhoto(-1);
                        } else if (linkToPhoto > photoIndex) {
                            act.setLinkToOtherPhoto(linkToPhoto - 1);
                        }
                    }
                }
            }
        }

        getAlbum().getPhotos().remove(item);
        getAlbum().setAlbumChanged();
    }


    /**
     * Rewrites every shape and activity link before moving the list entry. A link to the moved
     * photo takes newIndex. Links in the range between the two indices shift one step toward the
     * vacated slot. Moving 1 to 3 sends link 1 to 3 and links 2 and 3 to 1 and 2. Moving 3 to 1
     * sends link 3 to 1 and links 1 and 2 to 2 and 3.
     */
    public void movePhoto(int oldIndex, int newIndex) {
        Log.e("Mutable Game", "Move photo (" + oldIndex + " : " + newIndex + ")");
        for (MutablePhoto p : getAlbum().getPhotos()) {
            if (p.getActivities() != null && !p.getActivities().isEmpty()) {
                for (MutableActivityType act : p.getActivities()) {
                    for (MutableShape s : act.getShapes()) {
                        int linkedPhoto = s.getLinkedPhoto();
                        if (linkedPhoto != -1) {
                            if (linkedPhoto == oldIndex) {
                                Log.e("Mutable Game", "Move photo shape link: " + linkedPhoto + " became " + newIndex);
                                s.setLinkedPhoto(newIndex);
                            } else {
                                int start = Math.min(oldIndex, newIndex);
                                int finish = Math.max(oldIndex, newIndex);
                                if (linkedPhoto >= start && linkedPhoto <= finish) {
                                    int addition = oldIndex < newIndex ? -1 : 1;
                                    s.setLinkedPhoto(linkedPhoto + addition);
                                    Log.e("Mutable Game", "Start: " + start + " finish " + finish);
                                    Log.e("Mutable Game", "Move photo shape link: " + linkedPhoto + " became " + (linkedPhoto + addition));
                                }
                            }
                        }
                    }
                    int linkToPhoto = act.getLinkToPhoto();
                    if (linkToPhoto != -1) {
                        if (linkToPhoto == oldIndex) {
                            Log.e("Mutable Game", "Move photo activity link: " + linkToPhoto + " became " + newIndex);
                            act.setLinkToOtherPhoto(newIndex);
                        } else {
                            int start = Math.min(oldIndex, newIndex);
                            int finish = Math.max(oldIndex, newIndex);
                            if (linkToPhoto >= start && linkToPhoto <= finish) {
                                int addition = oldIndex < newIndex ? -1 : 1;
                                act.setLinkToOtherPhoto(linkToPhoto + addition);
                                Log.e("Mutable Game", "Start: " + start + " finish " + finish);
                                Log.e("Mutable Game", "Move photo activity link: " + linkToPhoto + " became " + (linkToPhoto + addition));
                            }
                        }
                    }
                }
            }
        }

        // Removing by index and then inserting at newIndex leaves the photo at final position
        // newIndex, which matches the renumbering above.
        MutablePhoto item = getAlbum().getPhotos().get(oldIndex);
        getAlbum().getPhotos().remove(oldIndex);
        getAlbum().getPhotos().add(newIndex, item);
        getAlbum().setAlbumChanged();
    }
}
