/*
 * Editable copy of an activity that tracks whether it needs saving and writes itself back to a
 * map. It copies the source fields and wraps each shape in a MutableShape. Setters store options
 * in the extended-info map under fixed keys and raise activityChanged, which isActivityChanged
 * combines with each shape's own change flag. save() builds the map with ordered shape maps and
 * the extended info as UTF-8 plist bytes, then clears the flag. New recording and shape file names
 * are found by counting up until no file of that name exists in the folder.
 */
package com.alvovan.lib.repository.model.mutable;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableActivityType extends ActivityType {
    /**
     * Counters for the next shape-file suffix and recording-file suffix. They only grow, so this
     * object never offers a name it has already handed out.
     */
    private int incremental = 1;
    private int incrementalR = 0;
    boolean activityChanged = true;

    protected List<MutableShape> mMutableShapes = new ArrayList<>();

    /**
     * A copy taken from a stored activity starts unchanged. The source's shape list must be
     * non-null, since it is iterated directly.
     */
    public MutableActivityType(ActivityType activityType) {
        mExtendedInfoData = activityType.getExtendedInfoData();
        mFolderPath = activityType.getFolderPath();
        mActivityIntroRecordingPath = activityType.getIntroRecordingPath();
        mReadingOnly = activityType.isReadingOnly();
        mPuzzleMode = activityType.isPuzzleMode();
        mPuzzleStyle = activityType.getPuzzleStyle();
        for (Shape shape : activityType.getShapes()) {
            mMutableShapes.add(new MutableShape(shape));
        }
        activityChanged = false;
    }

    /**
     * A new activity keeps activityChanged at its initial true, so it counts as needing a save,
     * and its folder is created on disk at once.
     */
    public MutableActivityType(String fileWithPath) {
        this.mFolderPath = fileWithPath;
        new File(mFolderPath).mkdirs();
    }

    public void questionRecordedSuccesfully(String path) {
        this.mActivityIntroRecordingPath = path;
        activityChanged = true;
    }

    /**
     * Returns the first activityN.aac in the folder that does not exist yet, without creating it.
     * For example, with activity0.aac present and the counter at 0, it returns activity1.aac and
     * leaves the counter at 2.
     */
    public String getFutureQuestionRecordingPath() {
        String path = mFolderPath + File.separator + "activity" + (incrementalR++) + ".aac";
        while (new File(path).exists()) {
            path = mFolderPath + File.separator + "activity" + (incrementalR++) + ".aac";
        }
        return path;
    }

    public String getQuestionsRecordingPath() {
        return mActivityIntroRecordingPath;
    }

    /**
     * A reading-only activity is completed once it has an intro recording;
     * otherwise the activity is completed as soon as any of its shapes is completed.
     */
    @Override
    public boolean isCompleted() {
        boolean generallyCompleted;
        // For a reading-only activity only the stored path is checked, not whether the file
        // exists; hasRecording checks that.
        if (isReadingOnly()) {
            generallyCompleted = (mActivityIntroRecordingPath != null);
        } else if (isPuzzleMode()) {
            generallyCompleted = false;
            for (Shape item : getShapes()) {
                generallyCompleted = generallyCompleted || item.hasPoints();
            }
        } else {
            boolean shapeCompleted;
            generallyCompleted = false;
            for (Shape item : getShapes()) {
                if (isPuzzleMode()) {
                    shapeCompleted = item.isCompletedforPuzzle();
                } else {
                    shapeCompleted = item.isCompletedForSoundboard();
                }
                generallyCompleted = generallyCompleted || shapeCompleted;
            }
        }
        return generallyCompleted;
    }

    public boolean isActivityChanged() {
        // The activity's own flag wins. Otherwise the result is true if any shape reports a
        // change.
        if (activityChanged) {
            return activityChanged;
        }
        boolean changed = false;
        if (!getShapes().isEmpty())
            for (MutableShape shape : getShapes()) {
                changed = changed || shape.isShapeChanged();
            }
        return changed;
    }

    /**
     * Marks a change even when the value is the same, unlike the mode setters below.
     */
    public void setAdvance(boolean advance) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        mExtendedInfoData.put("advance", advance);
        activityChanged = true;
    }

    public Map<String, Object> save() {
        Map<String, Object> map = new HashMap<>();
        map.put("ManagedObjectName", "Activity");
        // A recording path is always assigned before saving, so the map never lacks one even if
        // nothing was recorded. The file at that path may not exist.
        mActivityIntroRecordingPath = (mActivityIntroRecordingPath != null) ? mActivityIntroRecordingPath : getFutureQuestionRecordingPath();
        map.put("filePathIntroRecording", mActivityIntroRecordingPath);
        map.put("folderPath", mFolderPath);

        // Shapes are numbered 0, 1, 2 and so on in list order, so the stored order follows the
        // current list.
        int questionOrder = 0;
        ArrayList<Map<String, Object>> Shapes = new ArrayList<>();
        for (MutableShape q : getShapes()) {
            Map<String, Object> questionMap = q.save();
            questionMap.put("order", questionOrder++);
            Shapes.add(questionMap);
        }
        map.put("shapes", Shapes);

        // An empty map is serialized when no option was ever set, so the extendedInfo entry is
        // always present.
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        String extendedInfos = Plist.toPlist(mExtendedInfoData);
        byte[] extendedData = extendedInfos.getBytes(Charset.forName("UTF-8"));
        map.put("extendedInfo", extendedData);
        // Only the activity's own flag is reset here.
        activityChanged = false;
        return map;
    }

    public boolean hasRecording() {
        return (mActivityIntroRecordingPath != null && !mActivityIntroRecordingPath.isEmpty() && new File(mActivityIntroRecordingPath).exists());
    }

    String getBasePath() {
        return mFolderPath;
    }

    /**
     * Set fun mode for mutable activity.
     */
    public void setFunMode(boolean isFunMode) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        // The current value is read before the put. Comparing afterwards would always find the two
        // equal and never mark a change.
        if (isFunMode != isFunMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("funMode", isFunMode);
    }


    /**
     * Set puzzle style for mutable activity.
     */
    public void setPuzzleStyle(PuzzleStyle puzzleStyle) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        // The style is compared by reference and stored as its marker rather than as the style
        // object.
        if (puzzleStyle != getPuzzleStyle()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("ShapePuzzleTheme", puzzleStyle.getMarker());
    }

    /**
     * Create new shape inside activity and set provided points to it.
     */
    public MutableShapeState addShapeFromPoints(List<Point> points) {
        // Shape files are named shape1, shape2 and so on in the activity folder; names already on
        // disk are skipped.
        String pointsFilePath = "shape" + incremental++;
        while (new File(mFolderPath + File.separator + pointsFilePath).exists()) {
            pointsFilePath = "shape" + incremental++;
        }
        // The points are copied into a new list, so later changes to the caller's list do not
        // reach the shape.
        MutableShape shape = new MutableShape(mFolderPath + File.separator + pointsFilePath, new ArrayList<>(points));
        mMutableShapes.add(shape);

        return new MutableShapeState(shape);
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public List<? extends MutableShape> getShapes() {
        // Returns the live list, so callers see shapes that are added later.
        return mMutableShapes;
    }

    /**
     * Set easy mode for mutable activity.
     */
    public void setEasyMode(boolean isEasyMode) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        if (isEasyMode != isEasyMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("showShape", isEasyMode);
    }

    public void setSoundFunMode(boolean soundFunMode) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        if (soundFunMode != isSoundFunMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("soundFunMode", soundFunMode);
    }

    public void setSoundFlatMode(boolean soundFlatMode) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        if (soundFlatMode != isSoundFlatMode()) {
            activityChanged = true;
        }
        mExtendedInfoData.put("soundFlatMode", soundFlatMode);
    }

    public void setLinkToOtherPhoto(int otherPhotoPos) {
        if (mExtendedInfoData == null) {
            mExtendedInfoData = new HashMap<>();
        }
        int prevLink = getLinkToPhoto();
        // A value of -1 removes the link key instead of storing it. The change check uses the link
        // read before the update.
        if (otherPhotoPos == -1) {
            mExtendedInfoData.remove("linkToPage");
        } else {
            mExtendedInfoData.put("linkToPage", otherPhotoPos);
        }
        if (prevLink != otherPhotoPos) {
            activityChanged = true;
        }
    }

}
