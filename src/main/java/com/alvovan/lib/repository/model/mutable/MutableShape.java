/*
 * Editable version of a shape stored in its own folder: it can be built from an existing shape or
 * from new points, holds a translation, a linked page and recordings, and records whether anything
 * changed. save() writes the outline to a plist file, builds an extended-info plist holding the
 * transform as JSON and the page link, deletes audio files the shape no longer uses, and returns a
 * map of fields for the caller to store. After save the changed flag stays set only if points
 * exist but the outline file could not be written.
 */
package com.alvovan.lib.repository.model.mutable;

import com.google.gson.Gson;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

public class MutableShape extends Shape {

    private static final String SHAPE_PATH = "shapePath.plist";
    private static final String AUDIO_EXTENSION = "aac";

    int incrementalA = 0;
    private boolean shapeChanged = false;

    /**
     * Counter behind getFutureRecordingPath, giving record1_0.aac, then record1_1.aac, and so on.
     */
    int incrementalQ = 0;

    public MutableShape(Shape shape) {
        mFolderPath = shape.getFolderPath();
        mFilePath = shape.getFilePath();
        mFilePathRecording1 = shape.getFilePathFirstRecording();
        mFilePathRecording2 = shape.getFilePathSecondRecording();
        mFilePathThumb = shape.getFilePathThumb();
        mOrder = shape.getOrder();
        mFlat = shape.isFlat();
        mPoints = shape.getPoints();
        mParsedTransform = shape.getParsedTransform();
        mLinkToPhoto = shape.getLinkedPhoto();
    }

    /**
     * Creates the folder and any missing parents, and marks the new shape as changed.
     */
    public MutableShape(String basePath, ArrayList<Point> points) {
        mFolderPath = basePath;
        new File(basePath).mkdirs();

         setPoints(points);
         shapeChanged = true;
    }
    
    /**
     * Six-value transform whose first four entries are 1, 0, 0, 1 and whose last two are the
     * translation that setTranslate overwrites; directions (1, -1) give a translation of (50,
     * -50).
     */
    public void initParsedTransform(int direction1, int direction2){
        mParsedTransform = new Float[]{ 1.0f, 0.0f, 0.0f, 1.0f, direction1 * 50.0f, direction2 * 50.0f};
    }

    public void setTranslate(float x, float y){
        // With no transform yet a default one is made first, so only its 1, 0, 0, 1 part survives
        // the two writes below.
        if (mParsedTransform == null){
            initParsedTransform(1,1);
        }
        mParsedTransform[4] = x;
        mParsedTransform[5] = y;
        
        shapeChanged = true;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(!(o instanceof MutableShape)) {
            result = false;
        } else {
            Shape obj = (Shape) o;
            result = obj.getFolderPath().equals(getFolderPath());
        }
        return result;
    }

    public void audioRecordedSuccessfully(String qFilePath) {
        mFilePathRecording1 = qFilePath;
        shapeChanged = true;
    }

    public String getFutureRecordingPath() {
        return mFolderPath + File.separator + "record1_" + (incrementalQ++) + "." + AUDIO_EXTENSION;
    }

    public boolean isShapeChanged() {
        return shapeChanged;
    }

    /**
     * Order matters: the outline file and extended info are produced first, and unused audio is
     * removed while the recording fields may still be null, before the fallbacks below fill them.
     */
    public Map<String, Object> save() {
        mFilePath = saveShapePath();
        mExtendedInfo = generateExtendedInfo();

        removeUnusedFiles();

        Map<String, Object> shape = new HashMap<String, Object>();
        shape.put("ManagedObjectName", "Shape");
        shape.put("folderPath", mFolderPath);
        shape.put("extendedInfo", mExtendedInfo.getBytes(Charset.forName("UTF-8")));
        // The thumbnail path is always this fixed name in the folder, not mFilePathThumb.
        shape.put("filePathThumb", mFolderPath + File.separator + "shapeImg." + Settings.getImageExtension());
        shape.put("filePath", mFilePath);
        // Missing recordings get fresh numbered names that are kept in the fields; with both null
        // and the counter at 0, the first becomes record1_0.aac and the second record1_1.aac.
        mFilePathRecording1 = mFilePathRecording1 != null ? mFilePathRecording1 : getFutureRecordingPath();
        mFilePathRecording2 = mFilePathRecording2 != null ? mFilePathRecording2 : getFutureRecordingPath();
        shape.put("filePathRecording1", mFilePathRecording1);
        shape.put("filePathRecording2", mFilePathRecording2);

        // Stays true only when there are points but saveShapePath returned null after a failed
        // write.
        shapeChanged = mPoints != null && mFilePath == null;
        return shape;
    }

    private String generateExtendedInfo() {
        Map<String, Object> extendedInfo = new HashMap<String, Object>();
        extendedInfo.put("originTransform", new Gson().toJson(mParsedTransform));
        // A negative value means no linked page, and the key is left out.
        if(mLinkToPhoto>=0) extendedInfo.put("linkToPage",mLinkToPhoto);

        return Plist.toPlist(extendedInfo);
    }

    /**
     * Same plist layout as the question outline: a leading true, one entry per move-to or line-to
     * point with 8 bytes of x then y, and a closing entry of 8 zero bytes; here the scale is fixed
     * at 1 and the file is shapePath.plist.
     */
    private String saveShapePath() {
        String tmpPath = null;

        if(mPoints == null) {
            return null;
        }

        float pathScale = 1;

        try {
            tmpPath = mFolderPath + File.separator + SHAPE_PATH;
            ArrayList<Object> pts = new ArrayList<Object>();

            pts.add(true);
            for(Point pt : getPoints()) {
                if(pt.getType() == Point.POINT_MOVE_TO) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("type",  Point.POINT_MOVE_TO);
                    byte[] ptArray = new byte[8];
                    int offset = 0;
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

    /**
     * Keeps only the audio files named by the two recording fields, compared on absolute path
     * ignoring case; any other file ending with the audio extension is deleted.
     */
    private void removeUnusedFiles() {
        File f = new File(mFolderPath);
        File[] files = f.listFiles();
        for(File file : files) {
            String path = file.getAbsolutePath();
            if(path.endsWith(AUDIO_EXTENSION)) {
                boolean answerPathNotChanged = mFilePathRecording1 == null || !path.equalsIgnoreCase(mFilePathRecording1);
                boolean wrongPathNotChanged = mFilePathRecording2 == null || !path.equalsIgnoreCase(mFilePathRecording2);
                if(answerPathNotChanged && wrongPathNotChanged) {
                    file.delete();
                }
            }
        }
    }

    public void setLinkedPhoto(int linkToPhoto) {
        // Only a real change of value marks the shape changed.
        if(mLinkToPhoto!=linkToPhoto){
            shapeChanged = true;
        }
        mLinkToPhoto = linkToPhoto;
    }
}
