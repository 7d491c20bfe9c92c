/*
 * Holds one activity step: its shapes, intro recording path, order and a map of extended info
 * whose keys switch modes and features on. Most mode queries read that map, so setExtendedInfoData
 * should run before setShapes, which copies the sound-flat flag onto each shape. The ready-shape
 * list is built lazily, once, from the shapes and filtered by puzzle mode. Background loading
 * hands this object to PointsFastLoadFromXml.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityType extends Action
{
	private static final String TAG = ActivityType.class.getSimpleName();
	
    protected static final String TRANSFORM_KEY = "transform";

    protected static final String VIDEO_URL_KEY = "videoURL";

	protected static final String VIDEO_RANGE_KEY = "videoRange";

	protected static final String SHOW_SHAPE_KEY = "showShape";

	protected static final String SOUND_FLAT_MODE_KEY = "soundFlatMode";

	protected static final String SOUND_FUN_MODE_KEY = "soundFunMode";

	protected static final String FUN_MODE_KEY = "funMode";

	protected static final String LINK_TO_PAGE_KEY = "linkToPage";

	protected static final String SHAPE_PUZZLE_THEME_KEY = "ShapePuzzleTheme";

	protected static final String ADVANCE_KEY = "advance";

	/**
	 * Maps the numeric theme markers from the extended info to a puzzle look.
	 */
	public static enum PuzzleStyle
	{
		STYLE_3D(0), STYLE_FLAT(1);
		
		private int mMarker; 
		
		private PuzzleStyle(int m)
		{
			mMarker = m;
		}
		
		public int getMarker() 
		{
			return mMarker;
		}
	}
	
	protected String mFolderPath;
	protected boolean mReadingOnly;
	private List<Shape> mShapes;
	protected String mActivityIntroRecordingPath;
	protected Integer mOrder;
	protected Map<String, Object> mExtendedInfoData;
	private List<Shape> mReadyShapes;
	private Float[] mParsedTransform;
	protected PuzzleStyle mPuzzleStyle;
	protected boolean mPuzzleMode;

	public ActivityType() 
	{
		mReadingOnly = false;
		mPuzzleMode = false;
	}
	
	/**
	 * Scans both styles linearly; a marker that matches neither, e.g. 5, falls back to STYLE_3D.
	 */
	private PuzzleStyle getPuzzleStyle(int m) 
	{
		PuzzleStyle style = PuzzleStyle.STYLE_3D;
	 	for (PuzzleStyle s : PuzzleStyle.values()) 
		{
			if (m == s.getMarker())
			{
				style = s;
				break;
			}
		}
		return style;
	}

	public String getFolderPath() 
	{
		return mFolderPath;
	}
	
	public void setFolderPath(String folderPath) 
	{
		mFolderPath = folderPath;
	}

	/**
	 * Builds the cache only while it is null, so the filter uses the shapes and puzzle mode as
	 * they are at the first call; later setShapes or setPuzzleMode calls do not rebuild it.
	 */
	private void generateReadyShapesIfNeeded() 
	{
		if (mReadyShapes == null) 
		{
			mReadyShapes = new ArrayList<Shape>();
			for (Shape shape : mShapes) 
			{
			    // In puzzle mode a shape must be complete for the puzzle, otherwise complete for
			    // the soundboard.
			    if((isPuzzleMode()) ? shape.isCompletedforPuzzle() : shape.isCompletedForSoundboard())
				{
					mReadyShapes.add(shape);
				}
			}
		}
	}

	
	@Override
	public List<? extends Shape> getReadyShapes()
	{
		generateReadyShapesIfNeeded();
		return mReadyShapes;
	}

	
	public List<? extends Shape> getShapes() 
	{
		return mShapes;
	}

	/**
	 * The flat flag comes from the extended info map, so if that map is not set yet every shape
	 * gets false.
	 */
	public void setShapes(List<Shape> shapes)
	{
		mShapes = shapes;
		
		if (shapes != null)
		{
		    boolean flat = isSoundFlatMode();
		    for (Shape s : shapes) 
		    {
		        s.setFlat(flat);
		    }
		}
	}

	public void setActivityIntroRecordingPath(String introRecordingPath)
	{
		mActivityIntroRecordingPath = introRecordingPath;
	}
	
	@Override
	public int compareTo(Action another)
	{
	    if (getOrder() == another.getOrder() || getOrder()==null) 
	    {
	        return 0;
	    }
	    else 
	    {
            return getOrder().compareTo(another.getOrder());
        }
	}
	
	@Override
	protected LoadingTask createLoadingTask()
	{
		return new StateObservable.LoadingTask(this) 
		{
			@Override
			protected State doInBackground(Void... params) 
			{
				// Positive values lower priority; 9 sits just above Android's background level of
				// 10.
				android.os.Process.setThreadPriority(9);
				long start = System.currentTimeMillis();
				Log.d(TAG, "Loading shape points strated");
				PointsFastLoadFromXml points = new PointsFastLoadFromXml();
				points.fastLoadInfoFromActivity(ActivityType.this);
				start = System.currentTimeMillis() - start;
				Log.d(TAG, "Loading shape points finished: " + start);
				
				return (points != null) ? State.LOADED : State.LOADING_FAILED;  
			}
		};
	}

	public Integer getOrder() 
	{
		return mOrder;
	}

	public void setOrder(Integer drawOrder) 
	{
		mOrder = drawOrder;
	}

	
	@Override
	public boolean isCompleted()
	{
		return true;
	}
	public Map<String, Object> getExtendedInfoData() 
	{
		return mExtendedInfoData;
	}

	/**
	 * data must be non-null. A transform entry must be a JSON array string, e.g. "[1, 0, 0, 1]"
	 * parses to four Floats kept for getAffineTransform; without the entry the previously parsed
	 * value stays.
	 */
	public void setExtendedInfoData(Map<String, Object> data) 
	{
		mExtendedInfoData = data;
		
		if (data.get(TRANSFORM_KEY) != null)
		{
		    String transform = (String) data.get(TRANSFORM_KEY);
		    mParsedTransform = new Gson().fromJson(transform, Float[].class);
		}
	}
	
	public String getIntroRecordingPath() 
	{
		return mActivityIntroRecordingPath;
	}
	
	/**
	 * Both conditions must hold: the activity is reading-only and the advance flag is true. A
	 * missing key gives false.
	 */
	public boolean shouldGoNextAfterQuestionFinishPlaying() 
	{
		boolean goNext = false;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(ADVANCE_KEY))
		{
			// The stored value must be a Boolean; the flag readers below follow the same rule, and
			// a null stored under the key fails on unboxing.
			goNext = (Boolean) mExtendedInfoData.get(ADVANCE_KEY);
		}

		return mReadingOnly && goNext;
	}

	/**
	 * Returns -1 when there is no map or no linkToPage entry, otherwise the stored Integer.
	 * Action.shouldLinkToPhoto treats 0 or more as a link.
	 */
	public int getLinkToPhoto() 
	{
		Integer link = -1;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(LINK_TO_PAGE_KEY))
		{
			link = (Integer) mExtendedInfoData.get(LINK_TO_PAGE_KEY);
		}

		return link;
	}	

	public void setReadingOnly(boolean doNotPlayAudio) 
	{
		this.mReadingOnly = doNotPlayAudio;
	}

	public boolean isReadingOnly() 
	{
		return mReadingOnly;
	}

	/**
	 * Puzzle mode never repeats; otherwise the question repeats only when at least one shape
	 * passed the ready filter.
	 */
	@Override
	public boolean shouldRepeatQuestion()
	{
		boolean shouldRepeat = false;
	    if (isPuzzleMode())
	    {
	        shouldRepeat = false;
	    }
	    else
	    {
	        if (getReadyShapes() != null && getReadyShapes().size() > 0)
	        {
	            shouldRepeat = true;
	        }
	    }
	    return shouldRepeat;
	}

	@Override
	public boolean shouldPlayVideo() 
	{
		return getVideoURL() != null;
	}
	
	@Override
	public String getVideoURL()
	{
		String url = null;
		if (mExtendedInfoData != null)
		{
			url = (String) mExtendedInfoData.get(VIDEO_URL_KEY);
			Log.e("ActivityType","video URL:" + url);
		}
		return url;
	}
	
	@Override
	public boolean isSoundFunMode() 
	{
		boolean soundFunMode = false;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SOUND_FUN_MODE_KEY))
		{
			soundFunMode = (Boolean) mExtendedInfoData.get(SOUND_FUN_MODE_KEY);
		}
		return soundFunMode;
	}

	@Override
	public boolean isSoundFlatMode()
	{
		boolean soundFlatMode = false;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SOUND_FLAT_MODE_KEY))
		{
			soundFlatMode = (Boolean) mExtendedInfoData.get(SOUND_FLAT_MODE_KEY);
		}
		return soundFlatMode;
	}

	@Override
	public boolean isFunMode()
	{
		boolean funMode = false;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(FUN_MODE_KEY))
		{
			funMode = (Boolean) mExtendedInfoData.get(FUN_MODE_KEY);
		}
		return funMode;
	}
	
	/**
	 * Easy mode is driven by the showShape key.
	 */
	@Override
	public boolean isEasyMode()
	{
		boolean easyMode = false;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SHOW_SHAPE_KEY))
		{
			easyMode = (Boolean) mExtendedInfoData.get(SHOW_SHAPE_KEY);
		}
		return easyMode;
	}

	/**
	 * Accepts only a String value. Its first and last characters are stripped and the rest is
	 * split on ", ", so "[2.5, 10]" gives (2.5, 10.0). Strings shorter than six characters, or
	 * with no second part, give null; non-numeric parts make parseFloat throw.
	 */
	@Override
	public Pair<Float, Float> getVideoTimeFrame() 
	{
		Pair<Float, Float> pair = null;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(VIDEO_RANGE_KEY))
		{
			if (mExtendedInfoData.get(VIDEO_RANGE_KEY) instanceof String)
			{
				String rangeString = (String)mExtendedInfoData.get(VIDEO_RANGE_KEY);
				if (rangeString.length() < 6)
				{
					return pair;
				}
				rangeString = rangeString.substring(1, rangeString.length() - 1);
				String[] separated = rangeString.split(", ");
				if (separated.length < 2)
				{
					return pair;
				}
				String fromSeconds = separated[0];
				String toSeconds = separated[1];
				return new Pair<Float, Float>(Float.parseFloat(fromSeconds), Float.parseFloat(toSeconds));
			}
		}
		return pair;
	}
	
	
	/**
	 * Only puzzle activities count score.
	 */
	@Override
	public boolean shouldCountScore()
	{
		return isPuzzleMode();
	}
	
	/**
	 * Reads the ShapePuzzleTheme marker, defaulting to 0, which maps to STYLE_3D.
	 */
	public PuzzleStyle getPuzzleStyle()
	{
        int marker = 0;
		if (mExtendedInfoData != null && mExtendedInfoData.containsKey(SHAPE_PUZZLE_THEME_KEY))
		{
		    marker = (Integer) mExtendedInfoData.get(SHAPE_PUZZLE_THEME_KEY);
		}
		return getPuzzleStyle(marker);
	}

	@Override
	public boolean isPuzzleMode() 
	{
		return mPuzzleMode;
	}

	public void setPuzzleMode(boolean puzzleMode) 
	{
		this.mPuzzleMode = puzzleMode;
	}

	public Float[] getAffineTransform()
	{
		return mParsedTransform;
	}
}
