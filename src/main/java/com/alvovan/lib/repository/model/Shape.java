/*
 * Holds one shape's stored data: outline points, order, file paths for its image, thumbnail and
 * two recordings, and an extended-info plist string. Setting the extended info parses it once into
 * a photo link and a transform array. getTranslate and the completeness checks then read those
 * parsed values. Shapes sort by their order.
 */
package com.alvovan.lib.repository.model;

import android.util.Pair;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class Shape implements Comparable<Shape>{

	protected static final String LINK_KEY = "linkToPage";
	protected static final String TRANSFORM_KEY = "originTransform";
	
	protected String mExtendedInfo;
	protected Integer mOrder;
	protected Map<String, Object> mParsedInfo;
	/**
	 * -1 means no linked photo; isCompletedForSoundboard counts any value of 0 or more as a link.
	 */
	protected int mLinkToPhoto = -1;
	
	protected String mFilePath;
	protected String mFilePathThumb;
	protected String mFilePathRecording1;
	protected String mFilePathRecording2;
	
	protected String mFolderPath;
	protected List<Point> mPoints;
	/**
	 * Set only from the originTransform JSON in the extended info; stays null when that key is
	 * absent.
	 */
	protected Float[] mParsedTransform;
	protected boolean mFlat;

	@Override
	public int compareTo(Shape another) {
		// When this shape has no order, the two shapes compare as equal (0).
		if (getOrder() != another.getOrder() && getOrder()!=null)
			return getOrder().compareTo(another.getOrder());
		return 0;	
	}
	
	public List<Point> getPoints() {
		return mPoints;
	}

	public void setPoints(List<Point> mPoints) {
		this.mPoints = mPoints;
	}

	public String getExtendedInfo() {
		return mExtendedInfo;
	}

	/**
	 * Parses the XML plist into mParsedInfo, reads linkToPage as an Integer photo index and
	 * decodes originTransform, a JSON float-array string, with Gson. Any exception is printed and
	 * swallowed, so fields assigned before the failure keep their new values.
	 */
	public void setExtendedInfo(String mExtendedInfo) {
		this.mExtendedInfo = mExtendedInfo;
		if(mExtendedInfo!=null){
			try{
				mParsedInfo = Plist.fromXml(mExtendedInfo);
				if (mParsedInfo != null && mParsedInfo.containsKey(LINK_KEY)) {
					mLinkToPhoto = (Integer) mParsedInfo.get(LINK_KEY);
				}
				String transform = (String) mParsedInfo.get(TRANSFORM_KEY);
				if(transform!=null){
					mParsedTransform = new Gson().fromJson(transform, Float[].class);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}


	public String getFilePath() {
		return mFilePath;
	}
	
	public int getLinkedPhoto() {
		return mLinkToPhoto;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getFilePathFirstRecording() {
		return mFilePathRecording1;
	}

	public void setFilePathFirstRecording(String mFilePathRecording1) {
		this.mFilePathRecording1 = mFilePathRecording1;
	}

	public String getFilePathSecondRecording() {
		return mFilePathRecording2;
	}

	public void setFilePathSecondRecording(String mFilePathRecording2) {
		this.mFilePathRecording2 = mFilePathRecording2;
	}

	public String getFilePathThumb() {
		return mFilePathThumb;
	}

	public void setFilePathThumb(String mFilePathThumb) {
		this.mFilePathThumb = mFilePathThumb;
	}

	public String getFolderPath() {
		return mFolderPath;
	}

	public void setFolderPath(String mFolderPath) {
		this.mFolderPath = mFolderPath;
	}

	public Integer getOrder() {
		return mOrder;
	}

	public void setOrder(int mOrder) {
		this.mOrder = mOrder;
	}

	public boolean isFlat() {
		return mFlat;
	}

	public void setFlat(boolean mFlat) {
		this.mFlat = mFlat;
	}

	/**
	 * Uses the last two transform entries as the x and y offset, e.g. [a, b, c, d, 40, -12] gives
	 * (40, -12); with no array or fewer than three entries it returns (0, 0).
	 */
	public Pair<Float, Float> getTranslate() {
		if (mParsedTransform != null && mParsedTransform.length >= 3) {
			return new Pair<Float, Float>(mParsedTransform[mParsedTransform.length-2], mParsedTransform[mParsedTransform.length-1]);
		}
		return new Pair<Float, Float>(0f, 0f);
	}
	
	public Float[] getParsedTransform(){
		return mParsedTransform;
	}
	
	/**
	 * Completed for the puzzle - when we have points which represent the path.
	 * @return whether or not the shape has points
	 */
	public boolean isCompletedforPuzzle() {
		return hasPoints();
	}

	/**
	 * Needs points plus either a first recording that exists on disk or a photo link.
	 */
	public boolean isCompletedForSoundboard() {
		return hasPoints() && (hasAudio() || mLinkToPhoto >= 0);
	}

	public boolean hasPoints() {
		return getPoints() != null && getPoints().isEmpty() == false;
	}

	public boolean hasAudio() {
		return mFilePathRecording1 != null
				&& new File(mFilePathRecording1).exists();
	}

}
