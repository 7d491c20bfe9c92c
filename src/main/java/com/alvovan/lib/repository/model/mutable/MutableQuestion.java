/*
 * Edits one question's files in its own folder: it hands out numbered paths for new question,
 * answer and wrong-answer recordings, records which ones succeeded, and tracks whether anything
 * changed since the last save. save() writes the outline points to a plist file, deletes audio
 * files in the folder that are no longer referenced, and returns a map of the question's fields
 * for the caller to store. The changed flag is set by the recording callbacks, setPoints and the
 * folder constructor, and cleared only by save().
 */
package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class MutableQuestion  extends Question {

    public static final String LOG_TAG = MutableQuestion.class.getSimpleName();
    private static final String SHAPE_PATH = "shape0.plist";
    private static final String AUDIO_EXTENSION = "aac";
    private static final String THUMB_IMAGE_PATH = "imageThumb."  + Settings.getOpacityImageExtension();

    /**
     * Counters for the numbered recording names; each getFuture call uses the current value and
     * then increments it, so the first question path ends in question0.aac and the next in
     * question1.aac.
     */
    int incrementalQ = 0;
    int incrementalA = 0;
    int incrementalW = 0;

    private String basePath;

    /**
     * Factor applied to every x and y when the outline is written in saveShapePath; 1 keeps
     * coordinates unchanged.
     */
    private float pathScale = 1;

    private boolean questionChanged = false;
    
    public MutableQuestion(Question source) {
        // The folder is everything before the last '/' of the shape path, so "/q/3/shape0.plist"
        // gives "/q/3"; the source must have a non-null shape path containing '/', or this line
        // throws.
        basePath = source.getShapePath().substring(0, source.getShapePath().lastIndexOf('/'));
        shapePath = source.getShapePath();
        shapeImagePath = source.getShapeImagePath();
        questionsRecordingPath = source.getQuestionsRecordingPath();
        answerRecordingPath = source.getAnswerRecordingPath();
        wrongRecordingPath = source.getWrongRecordingPath();
        points = source.getPoints();
        date = source.getDate();
    }

    /**
     * Starts a new question in a fresh folder, created along with any missing parents, and marks
     * it changed so isQuestionChanged reports true before the first save.
     */
    MutableQuestion(String path) {
        basePath = path;
        new File(basePath).mkdirs();
        questionChanged = true;
    }

    /**
     * Returns a name only and creates no file; the path becomes the question's recording only once
     * it is passed to questionRecordedSuccesfully.
     */
    public String getFutureQuestionRecordingPath() {
        return basePath + File.separator + "question" + (incrementalQ++) + "." + AUDIO_EXTENSION;
    }

    public String getFutureAnswerRecordingPath() {
        return basePath + File.separator + "answer" + (incrementalA++) + "." + AUDIO_EXTENSION;
    }

    public String getFutureWrongAnswerRecordingPath() {
        return basePath + File.separator + "wrong" + (incrementalW++) + "." + AUDIO_EXTENSION;
    }

    public void questionRecordedSuccesfully(String qFilePath) {
        questionChanged = true;
        questionsRecordingPath = qFilePath;
    }

    public void answerRecordedSuccesfully(String aFilePath) {
        questionChanged = true;
        answerRecordingPath = aFilePath;
    }

    public void wrongAnswerRecordedSuccesfully(String wFilePath) {
        questionChanged = true;
        wrongRecordingPath = wFilePath;
    }

    @Override
    public void setPoints(List<Point> points) {
        questionChanged = true;
        super.setPoints(points);
    }

    public String getFutureShapeImagePath() {
        return basePath + File.separator + THUMB_IMAGE_PATH;
    }

    /**
     * Stores a quarter-size copy, so 800x600 becomes 200x150, compressed at quality 100 in the
     * format from Settings; shapeImagePath changes only after the write succeeds, and a null image
     * or an IOException leaves it as it was.
     */
    public void saveShapeImage(Bitmap image) {

        if (image != null) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(getFutureShapeImagePath());
                Log.d(LOG_TAG, "File path: " + getFutureShapeImagePath());
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, image.getWidth() / 4, image.getHeight() / 4, true);
                scaledBitmap.compress(Settings.getOpacityCompressFormat(), 100, out);
                out.close();
                
                shapeImagePath = getFutureShapeImagePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The shape file is written before unused audio is removed, and removal runs before the null
     * fallbacks below, so a fallback path taken here is a fresh numbered name that goes into the
     * map but is not kept in the fields.
     */
    public Map<String, Object> save() {
        shapePath = saveShapePath();

        removeUnusedFiles();

        Map<String, Object> quest = new HashMap<String, Object>();
        quest.put("ManagedObjectName", "Question");
        quest.put("Name", "Question");
        // The date is set once, on the first save without one, and kept on later saves.
        date = date != null ? date : new Date();
        quest.put("date",date);
        quest.put("filePathAnswerRecording", answerRecordingPath == null ? getFutureAnswerRecordingPath() : answerRecordingPath);
        quest.put("filePathWrongRecording", wrongRecordingPath == null ? getFutureWrongAnswerRecordingPath() : wrongRecordingPath);
        quest.put("filePathQuestionRecording", questionsRecordingPath == null ? getFutureQuestionRecordingPath() : questionsRecordingPath);
        quest.put("filePathShape", shapePath);
        quest.put("filePathShapeImage", getShapeImagePath());
        quest.put("isReady", isCompleted() ? 1 : 0);
        // Play statistics are always written as zero here.
        quest.put("correctAnswers", 0);
        quest.put("playCount", 0);
        quest.put("wrongAnswers", 0);

        questionChanged = false;
        return quest;
    }

    /**
     * Deletes every file in the folder whose absolute path ends with the audio extension and
     * matches, ignoring case, none of the three current recording paths, which drops numbered
     * recordings that were replaced by a later one.
     */
    private void removeUnusedFiles() {
        File f = new File(basePath);
        File[] files = f.listFiles();
        for(File file : files) {
            String path = file.getAbsolutePath();
            if(path.endsWith(AUDIO_EXTENSION)) {
                boolean answerPathNotChanged = answerRecordingPath == null || !path.equalsIgnoreCase(answerRecordingPath);
                boolean wrongPathNotChanged = wrongRecordingPath == null || !path.equalsIgnoreCase(wrongRecordingPath);
                boolean questionPathNotChanged = questionsRecordingPath == null || !path.equalsIgnoreCase(questionsRecordingPath);
                if(answerPathNotChanged && wrongPathNotChanged && questionPathNotChanged) {
                    file.delete();
                }
            }
        }
    }

  /**
   * Writes the outline as a plist list: a leading true, one map per move-to or line-to point
   * holding its type and 8 bytes of x then y, and a final close entry with 8 zero bytes; other
   * point types are skipped. Returns null when there are no points or the write fails.
   */
  private String saveShapePath() {
      if(points == null) {
          return null;
      }
      String tmpPath = null;
      try {
          tmpPath = basePath + File.separator + SHAPE_PATH;
          ArrayList<Object> pts = new ArrayList<Object>();

          pts.add(true);
          for(Point pt : points) {
              if(pt.getType() == Point.POINT_MOVE_TO) {
                  Map<String, Object> map = new HashMap<String, Object>();
                  map.put("type",  Point.POINT_MOVE_TO);
                  byte[] ptArray = new byte[8];
                  int offset = 0;
                  // With pathScale 2 a point at (3, 4) stores 6.0f and 8.0f; 6.0f has bits
                  // 0x40C00000 and lands as bytes 00 00 C0 40.
                  offset += enc_ufloat32be(pt.getX() * pathScale, ptArray, offset);
                  offset += enc_ufloat32be(pt.getY() * pathScale, ptArray, offset);
                  map.put("points", ptArray);
                  pts.add(map);
              } else  if(pt.getType() == Point.POINT_LINE_TO) {
                  Map<String, Object> map = new HashMap<String, Object>();
                  map.put("type",  Point.POINT_LINE_TO);
                  byte[] ptArray = new byte[8];
                  int offset = 0;
                  offset += enc_ufloat32be(pt.getX() * pathScale, ptArray, offset);
                  offset += enc_ufloat32be(pt.getY() * pathScale, ptArray, offset);
                  map.put("points", ptArray);
                  pts.add(map);
              }
          }

          Map<String, Object> map = new HashMap<String, Object>();
          map.put("type",  Point.POINT_CLOSE);
          map.put("points", new byte[8]);
          pts.add(map);

          Plist.storeObject(pts,tmpPath);
      } catch (IOException e) {
          e.printStackTrace();
          tmpPath = null;
      }
      return tmpPath;
  }

  // Writes the float's bits into buf low byte first; always returns 4.
  public static int enc_ufloat32be(float d, byte[] buf, int offset) {
      int ival = Float.floatToIntBits(d);

      buf[offset++] = (byte) (ival & 0xFF);
      buf[offset++] = (byte) ((ival >> 8) & 0xFF);
      buf[offset++] = (byte) ((ival >> 16) & 0xFF);
      buf[offset] = (byte) ((ival >> 24) & 0xFF);

      return 4;
  }

    public float getPathScale() {
        return pathScale;
    }

    public void setPathScale(float pathScale) {
        this.pathScale = pathScale;
    }

    public boolean isQuestionChanged() {
        return questionChanged;
    }

    String getBasePath() {
        return basePath;
    }
}
