/*
 * Editable photo that keeps its own lists of MutableQuestion and MutableActivityType. It is built
 * either by copying a loaded Photo or from a new bitmap written into a fresh folder. Each added
 * question or activity gets a numbered subfolder under basePath. save deletes unreferenced
 * subfolders, drops incomplete questions, and serializes everything into a map with fixed keys.
 * Change tracking combines an explicit flag, the list sizes recorded at copy or save time, and
 * each child's own changed state.
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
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
import java.util.concurrent.Executor;

public class MutablePhoto extends Photo {

    private static final String PHOTO_IMAGE_PATH = "photo." + Settings.getImageExtension();
    private static final String THUMB_PHOTO_IMAGE_PATH = "thumb." + Settings.getImageExtension();
    /**
     * Next suffixes tried for question and activity folder names; they only grow, and skip past
     * folders already on disk.
     */
    private int incremental = 0;
    private int incrementalA = 0;
    /**
     * Folder that holds this photo's image, thumbnail and child folders; child base paths and the
     * saved image paths are built from it.
     */
    protected String basePath;

    private boolean photoChanged = false;
    /**
     * Baseline sizes taken at construction and after each save; isPhotoChanged reports a change
     * whenever the current sizes differ from them.
     */
    private int originalQuestionsCount = 0;
    private int originalActivitiesCount = 0;

    private List<MutableQuestion> mutableQuestions;
    private List<MutableActivityType> mutableActivities;

    public MutablePhoto() {
        super();
    }

    /**
     * Copies the paths and wraps every question and activity of the source. basePath is set to the
     * source's folderPath, so child folders resolve against that value.
     */
    public MutablePhoto(Photo p) {
        super();
        this.folderPath = p.getFolderPath();
        this.basePath = folderPath;
        this.imagePath = p.getImagePath();
        this.thumbImagePath = p.getThumbImagePath();
        mutableQuestions = new ArrayList<MutableQuestion>();
        mutableActivities = new ArrayList<MutableActivityType>();
        mEngineType = p.getEngineType();
        if (p.getQuestions() != null) {
            for (Question q : p.getQuestions()) {
                mutableQuestions.add(new MutableQuestion(q));
            }
        }
        if (p.getActivities() != null) {
            for (ActivityType act : p.getActivities()) {
                mutableActivities.add(new MutableActivityType(act));
            }
        }
        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();
        // A source photo that is not ready keeps no engine type, so the copy starts without one.
        if (!p.isReady()) {
            mEngineType = null;
        }
    }

    /**
     * Creates the folder photosFolderPath/timeStampName, while folderPath keeps only the timestamp
     * name. It then saves the full image, and after that a thumbnail requested at 300 by 200
     * through getImage.
     */
    public static MutablePhoto createQuestionPhotoFromImage(Bitmap photo,
                                                            String photosFolderPath,
                                                            String timeStampName) {
        MutablePhoto photoItem = new MutablePhoto();
        photoItem.basePath = photosFolderPath + File.separator + timeStampName;
        photoItem.folderPath = timeStampName;
        new File(photoItem.basePath).mkdirs();

        // savePhotoToDisk returns null on failure, so imagePath is null if the write fails.
        photoItem.imagePath = photoItem.savePhotoToDisk(photo,
                photoItem.getFuturePhotoImagePath());

        Pair<Bitmap, Point> pair = photoItem.getImage(300, 200);
        // The thumbnail is stored and saved only when getImage produced a bitmap; otherwise the
        // thumbnail fields keep their defaults.
        if (pair != null && pair.first != null) {
            photoItem.thumbImage = pair.first;
            photoItem.thumbImagePath = photoItem.savePhotoToDisk(pair.first,
                    photoItem.getFutureThumbImagePath());
        }

        photoItem.mutableQuestions = new ArrayList<MutableQuestion>();
        photoItem.mutableActivities = new ArrayList<MutableActivityType>();
        return photoItem;
    }

    /**
     * Picks the first free folder name: with the counter at 0 and question0 already on disk, the
     * new question gets question1 and the counter ends at 2. Adding a question switches the photo
     * to the question engine.
     */
    public MutableQuestion addQuestion() {
        MutableQuestion qItem;
        String qPath = "question" + (incremental++);
        while (new File(basePath + File.separator + qPath).exists()) {
            qPath = "question" + (incremental++);
        }
        qItem = new MutableQuestion(basePath + File.separator + qPath);
        mutableQuestions.add(qItem);
        this.setEngineType(EngineType.QUESTION_ENGINE.getEngineTypeMarker());
        return qItem;
    }

    public void removeEmptyActions() {
        removeEmptyQuestions();
        removeEmptyActivities();
    }

    /**
     * Steps i back after each removal because the next element slides into slot i. The engine type
     * is cleared only if the list held items and all of them were incomplete.
     */
    private void removeEmptyQuestions() {
        if (!mutableQuestions.isEmpty()) {
            Question q;
            for (int i = 0; i < mutableQuestions.size(); i++) {
                q = mutableQuestions.get(i);
                if (!q.isCompleted()) {
                    mutableQuestions.remove(i);
                    i--;
                }
            }

            if (mutableQuestions.size() == 0) {
                setEngineType(null);
            }
        }
    }

    /**
     * Same pruning as for questions, applied to activities; emptying this list also clears the
     * engine type.
     */
    private void removeEmptyActivities() {
        if (!mutableActivities.isEmpty()) {
            MutableActivityType act;
            for (int i = 0; i < mutableActivities.size(); i++) {
                act = mutableActivities.get(i);
                if (!act.isCompleted()) {
                    mutableActivities.remove(i);
                    i--;
                }
            }

            if (mutableActivities.size() == 0) {
                setEngineType(null);
            }
        }
    }

    public boolean haveQuestions() {
        return mutableQuestions != null && mutableQuestions.size() > 0;
    }

    @Override
    public List<MutableQuestion> getQuestions() {
        return mutableQuestions;
    }

    @Override
    public List<MutableActivityType> getActivities() {
        return mutableActivities;
    }

    @Override
    public Photo.EngineType getEngineType() {
        return mEngineType;
    }

    /**
     * Where the full image will be written, inside basePath with the configured image extension.
     */
    public String getFuturePhotoImagePath() {
        return basePath + File.separator + PHOTO_IMAGE_PATH;
    }

    public String getFutureThumbImagePath() {
        return basePath + File.separator + THUMB_PHOTO_IMAGE_PATH;
    }

    /**
     * Compresses at quality 90 in the configured format. It returns the given path on success, or
     * null if an IOException occurs.
     */
    public String savePhotoToDisk(Bitmap photo, String imagePath) {
        try {
            FileOutputStream out = new FileOutputStream(imagePath);
            photo.compress(Settings.getCompressFormat(), 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            imagePath = null;
        }
        return imagePath;
    }

    /**
     ************************ SAVE METHODS ************************
     */

    public Map<String, Object> save() {
        // Runs before saveQuestionsTo prunes incomplete questions, so folders of questions dropped
        // in this save are still present after it.
        removeUnusedFiles();
        Map<String, Object> photo = new HashMap<>();
        saveQuestionsTo(photo);
        saveActivitiesTo(photo);

        photo.put("ManagedObjectName", "Photo");
        photo.put("filePathImage", imagePath);
        photo.put("filePathImageThumb", thumbImagePath);
        photo.put("folderPath", folderPath);
        // Readiness is recomputed from the children at save time; it is not read from a stored
        // field.
        photo.put("isReady", isReady() ? 1 : 0);
        photo.put("date", new Date());
        EngineType et = getEngineType();
        // Any photo saved without an engine type is written with the question engine's marker.
        if (et == null) {
            // fall back to the question engine when no engine type is set
            et = EngineType.QUESTION_ENGINE;
        }
        photo.put("engineType", et.getEngineTypeMarker());
        photo.put("correctAnswers", 0);
        photo.put("playCount", 0);
        photo.put("wrongAnswers", 0);

        // Resets the baseline so that, right after a save, only later edits make isPhotoChanged
        // return true.
        photoChanged = false;
        originalQuestionsCount = mutableQuestions.size();
        originalActivitiesCount = mutableActivities.size();
        return photo;
    }


    /**
     * The order value is the position after pruning, and questionsEverAddedCount equals the number
     * of questions actually written.
     */
    private void saveQuestionsTo(Map<String, Object> photo) {
        removeEmptyQuestions();
        List<Map<String, Object>> questionsHistory = new ArrayList<>();
        int order = 0;
        Map<String, Object> map;
        for (MutableQuestion qItem : mutableQuestions) {
            map = qItem.save();
            map.put("order", order++);
            questionsHistory.add(map);
        }
        photo.put("questions", questionsHistory);
        photo.put("questionsEverAddedCount", questionsHistory.size());
    }

    private void saveActivitiesTo(Map<String, Object> photo) {
        List<Map<String, Object>> activitiesList = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;
        for (MutableActivityType actItem : mutableActivities) {
            map = actItem.save();
            activitiesList.add(map);
        }
        photo.put("activities", activitiesList);
    }

    /**
     * Deletes, recursively, each subfolder of basePath whose absolute path does not end with some
     * question's or activity's base path. Plain files such as the images are never touched.
     */
    private void removeUnusedFiles() {
        File workingDir = new File(basePath);
        for (File f : workingDir.listFiles()) {
            if (f.isDirectory()) {
                String path = f.getAbsolutePath();
                boolean used = false;
                for (MutableQuestion q : mutableQuestions) {
                    if (path.endsWith(q.getBasePath())) {
                        used = true;
                        break;
                    }
                }
                for (MutableActivityType act : mutableActivities) {
                    if (path.endsWith(act.getBasePath())) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    Utils.deleteRecursive(f);
                }
            }
        }
    }

    /**
     ************************ PHOTO READY CHECKING ************************
     */

    @Override
    public boolean isReady() {
        // True when at least one question or one activity is completed; with both lists null or
        // empty it is false.
        boolean result = false;
        if (mutableQuestions != null) {
            for (MutableQuestion qItem : mutableQuestions) {
                if (qItem.isCompleted()) {
                    result = true;
                    break;
                }
            }
        }
        if (mutableActivities != null) {
            for (MutableActivityType act : mutableActivities) {
                if (act.isCompleted()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isPhotoChanged() {
        boolean result;
        // Once result is true it stays true through both loops. Otherwise each child's changed
        // state decides, so the whole expression amounts to an OR of the flag, the count checks
        // and every child.
        result = photoChanged
                || originalQuestionsCount != mutableQuestions.size()
                || originalActivitiesCount != mutableActivities.size();

        if (mutableQuestions != null) {
            for (MutableQuestion q : mutableQuestions) {
                if (result || q.isQuestionChanged()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        if (mutableActivities != null) {
            for (MutableActivityType act : mutableActivities) {
                if (result || act.isActivityChanged()) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public void setPhotoChanged() {
        photoChanged = true;
    }


    @Override
    protected Executor getExecutor() {
        // Every task gets a new thread of its own; no pool is reused.
        return new Executor() {

            @Override
            public void execute(Runnable r) {
                new Thread(r).start();
            }

        };
    }

    /**
     * Reading activities are read-only and advancing, and adding one switches the engine to
     * reading.
     */
    public void addReadingActivity() {
        MutableActivityType activityItem;
        String qPath = "activity" + (incrementalA++);
        while (new File(basePath + File.separator + qPath).exists()) {
            qPath = "activity" + (incrementalA++);
        }
        activityItem = new MutableActivityType(basePath + File.separator + qPath);
        activityItem.setReadingOnly(true);
        activityItem.setAdvance(true);
        mutableActivities.add(activityItem);
        this.setEngineType(EngineType.READING_ENGINE.getEngineTypeMarker());
    }

    /**
     * Puzzle activities start in 3D style with easy and fun modes off, and adding one switches the
     * engine to puzzle.
     */
    public void addPuzzleActivity() {
        MutableActivityType activityItem;
        String qPath = "activity" + (incrementalA++);
        while (new File(basePath + File.separator + qPath).exists()) {
            qPath = "activity" + (incrementalA++);
        }
        activityItem = new MutableActivityType(basePath + File.separator + qPath);
        activityItem.setReadingOnly(false);
        activityItem.setPuzzleMode(true);
        activityItem.setPuzzleStyle(ActivityType.PuzzleStyle.STYLE_3D);
        activityItem.setEasyMode(false);
        activityItem.setFunMode(false);
        mutableActivities.add(activityItem);
        this.setEngineType(EngineType.PUZZLE_ENGINE.getEngineTypeMarker());
    }

    /**
     * Soundboard activities start with flat and fun sound modes off, and adding one switches the
     * engine to soundboard.
     */
    public void addSoundboardActivity() {
        MutableActivityType activityItem;
        String qPath = "activity" + (incrementalA++);
        while (new File(basePath + File.separator + qPath).exists()) {
            qPath = "activity" + (incrementalA++);
        }
        activityItem = new MutableActivityType(basePath + File.separator + qPath);
        activityItem.setReadingOnly(false);
        activityItem.setPuzzleMode(false);
        activityItem.setSoundFlatMode(false);
        activityItem.setSoundFunMode(false);
        mutableActivities.add(activityItem);
        this.setEngineType(EngineType.SOUNDBOARD_ENGINE.getEngineTypeMarker());
    }

    @Override
    public String getPhotoDescription() {
        // A photo with no completed question or activity has no description.
        if (!isReady()) {
            return null;
        }
        return super.getPhotoDescription();
    }
}
