/*
 * Models one photo of a game together with the questions or activities attached to it and the
 * engine type that decides how it is played and labelled. The engine type comes from a one-letter
 * marker and must be set before setActivities, which copies reading and puzzle mode into each
 * activity. Replacing the question or activity list notifies observers with the new list. The
 * loading task prepares every question, then every activity, one at a time, waiting for each to
 * finish and stopping at the first that does not load. Images are decoded from disk on request,
 * with the thumbnail cached after its first successful load.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.ImageUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Photo extends StateObservable implements Comparable<Photo> {
	protected Integer order;

	protected String folderPath;

	protected String imagePath;
	protected Bitmap thumbImage;
	protected String thumbImagePath;

	/**
	 * Null until a marker has been set or when the marker matched no type; getEngineType turns
	 * null into QUESTION_ENGINE.
	 */
	protected EngineType mEngineType;
	protected List<ActivityType> mActivities;

	protected List<Question> questions;

	/**
	 * Engine types related to content of the file
	 */
	public static enum EngineType {

		READING_ENGINE("R"),

		SOUNDBOARD_ENGINE("A"),

		VIDEO_ENGINE("V"),

		QUESTION_ENGINE(""),

		PUZZLE_ENGINE("P");

		private String mEngineMarker;

		private EngineType(String marker) {
			mEngineMarker = marker;
		}

		public String getEngineTypeMarker() {
			return mEngineMarker;
		}
	}

	/**
	 * Compares the marker with each type's own marker; a null or unknown marker yields null.
	 */
	private EngineType getEngineTypeByMarker(String marker) {
		EngineType ef = null;
		if (marker != null) {
			EngineType[] typearray = EngineType.values();
			for (EngineType type : typearray) {
				if(marker.equals(type.getEngineTypeMarker())) {
					ef = type;
				}
			}
		}
		
		return ef;
	}

	public boolean isPhotoWithActivities() {
		return mActivities != null && !mActivities.isEmpty();
	}

	public EngineType getEngineType() {
		if (mEngineType == null) {
			mEngineType = EngineType.QUESTION_ENGINE;
		}
		return mEngineType;
	}
	
	public void setEngineType(String marker) {
		 mEngineType = getEngineTypeByMarker(marker);
	}

	/**
	 * Nothing happens when the same list instance is passed again. Otherwise each activity's
	 * reading-only and puzzle flags are taken from the engine type current at this moment, and
	 * observers receive the new list.
	 */
	public void setActivities(List<ActivityType> activities) {
		if (mActivities != activities) {
			mActivities = activities;
			
			for (ActivityType activity : activities) {
				activity.setReadingOnly(mEngineType == EngineType.READING_ENGINE);
				activity.setPuzzleMode(mEngineType == EngineType.PUZZLE_ENGINE);
			}
			
			setChanged();
			notifyObservers(activities);
		}
	}

	@SuppressWarnings("unchecked")
	public List<? extends ActivityType> getActivities() {
		return mActivities;
	}

	@SuppressWarnings("unchecked")
	public List<? extends Question> getQuestions() {
		return questions;
	}

	public void setQuestions(List<Question> questions) {
		if (this.questions != questions) {
			this.questions = questions;
			setChanged();
			notifyObservers(questions);
		}
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public Pair<Bitmap, Point> getImage(int requestedWidth, int requestedHeight) { 

		Pair<Bitmap, Point> result = null;

		// Decodes in two passes: the first reads only the image bounds so ImageUtils can pick a
		// sample size for the requested width and height, and the second decodes at that size.
		// Returns null when no file exists at imagePath.
		File image = new File(imagePath);
		Log.d("Bitmap", "Bitmap length is " + image.length());
		if (image.exists()) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			Log.d("Bitmap", "Bitmap load game image");
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(image.getAbsolutePath(), options);
			Pair<Integer, Point> out = ImageUtils
					.calculateInSampleSize(options, requestedWidth, requestedHeight);

			// BitmapFactory decodes at 1/inSampleSize of each dimension, so a value of 4 turns a
			// 2000 by 1600 file into roughly 500 by 400.
			options.inSampleSize = out.first;
			options.inJustDecodeBounds = false;

			Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(),
					options);
			result = new Pair<Bitmap, Point>(bitmap, out.second);
		}

		return result;
	}

	public void setThumbImagePath(String thumbImagePath) {
		this.thumbImagePath = thumbImagePath;
	}

	public String getThumbImagePath() {
		return thumbImagePath;
	}

	/**
	 * The first non-null bitmap is kept and reused, so a later call with another density gets the
	 * cached bitmap as it is; a null result leaves the cache empty and the next call tries again.
	 */
	public Bitmap getThumbImage(int density) {

		if (thumbImage == null) {
			thumbImage = loadThumbImage(density);
		}
		return thumbImage;
	}

	private Bitmap loadThumbImage(int density) {
		Bitmap result = null;
		if (thumbImagePath != null) {
			Log.d("Bitmap", "Bitmap load thumb image");
			File image = new File(thumbImagePath);
			if (image.exists()) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Treats the file as 160 dpi and scales by density/160, so a density of 320
				// doubles each dimension and 120 scales it to three quarters.
				options.inDensity = 160;
				options.inTargetDensity = density;
				options.inScaled = true;
				result = BitmapFactory.decodeFile(image.getAbsolutePath(),
						options);
			}
		}
		return result;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/*
	 * Sort photos depending on the order field
	 */
	@Override
	public int compareTo(Photo another) {
		// Sorts photos by ascending order value.
		return getOrder().compareTo(another.getOrder());
	}

	@Override
	protected LoadingTask createLoadingTask() {
		LoadingTask lt = new LoadingTask(this) {
			@Override
			protected Photo.State doInBackground(Void... arg0) {
				Log.d("Photo", "doInBackground " + getImagePath());
				// Starts at LOADED, so a photo with no questions and no activities counts as
				// loaded at once.
				Photo.State result = Photo.State.LOADED;
				if (getQuestions() != null) {
					float count = getQuestions().size();
					float step = 0;
					for (Question question : getQuestions()) {
						Log.d("Photo", "pre question loop " + question.getName());
						LoadingTask lt = question.prepareAsync();
						Log.d("Photo", "question loop " + question.getName());
						result = waitLoadingTaskToFinish(lt);
						if (result != Photo.State.LOADED) {
							break;
						}
						// Progress is published before the step is counted, so four questions
						// report 0, 0.25, 0.5 and 0.75.
						publishProgress(step / count);
						step++;
					}
				}
				
				// Activities are prepared only when every question loaded.
				if (result == Photo.State.LOADED && getActivities() != null) {
					for (ActivityType activity : getActivities()) {
						LoadingTask lt = activity.prepareAsync();
						result = waitLoadingTaskToFinish(lt);
						if (result != Photo.State.LOADED) {
							break;
						}
					}
				}
				return result;
			}
		};
		return lt;
	}

	/**
	 * Blocks the caller until the given task returns its state; an interruption or an exception
	 * thrown inside the task is reported as LOADING_FAILED.
	 */
	protected State waitLoadingTaskToFinish(
			com.alvovan.lib.repository.StateObservable.LoadingTask lt) {
		State result = State.LOADED;
		try {
			result = lt.get();
		} catch (InterruptedException e) {
			result = Photo.State.LOADING_FAILED;
			e.printStackTrace();
		} catch (ExecutionException e) {
			result = Photo.State.LOADING_FAILED;
			e.printStackTrace();
		}
		return result;
	}

	private Question getQuestionWithIndex(int position) {
		Question act = null;
		List<? extends Question> questions = getQuestions();
		if (questions != null && questions.size() > position) {
			act = questions.get(position);
		}
		return act;
	}

	private ActivityType getActivityWithIndex(int position) {
		ActivityType act = null;
		List<? extends ActivityType> activities = getActivities();
		if (activities != null && activities.size() > position) {
			act = activities.get(position);
		}
		return act;
	}

	/**
	 * Questions are looked up first, so an activity is returned only when no question exists at
	 * that position.
	 */
	public Action getActionWithIndex(int position) {
		Action act = null;
		if ((act = getQuestionWithIndex(position)) == null) {
			act = getActivityWithIndex(position);
		}
		return act;
	}

	/**
	 * A photo with a non-empty activity list uses activities; otherwise it falls back to
	 * questions, which may be null.
	 */
	public List<? extends Action> getActions() {
		List<? extends Action> result;
		if (isPhotoWithActivities()) {
			result = getActivities();
		} else {
			result = getQuestions();
		}

		return result;
	}
	
	/**
	 * True as soon as any one action reports itself completed; false when there are no actions.
	 */
	public boolean isReady() {
		if (getActions() != null) {
			for (Action action : getActions()) {
				if (action.isCompleted()) {
					return true;
				}
			}
		}
		
		return false;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getPhotoDescription() {
		String description = null;

		if (getEngineType() != null) {
			switch (getEngineType()) {
			case READING_ENGINE:
				description = "Reading";
				break;
			case SOUNDBOARD_ENGINE:
				description = "Soundboard";
				break;
			case VIDEO_ENGINE:
				description = "Video";
				break;
			case QUESTION_ENGINE:
				description = "Question";
				break;
			case PUZZLE_ENGINE:
				description = "Shape Puzzle";
				break;
			}
		}

		return description;
	}

	public String getLongPhotoDescription() {
		String description = null;
		if (getEngineType() != null) {
			if (getEngineType() == EngineType.QUESTION_ENGINE) {
				description = getPhotoDescription();
				int count = 0;
				if (getActions() != null) {
					count = getActions().size();
				}
				// Only a question photo with more than one action gets a count, so three actions
				// give "Question (3)" and one gives "Question".
				description+= (count > 1 ? " " + "(" + count + ")" : "");
			} else {
				description = getPhotoDescription();
			}
		}

		return description;
	}

	public int getEngineBitmapResource() {
		int result = 0;

		if (getEngineType() != null) {
			switch (getEngineType()) {
			case READING_ENGINE:
				result = R.drawable.engine_thumb_reading;
				break;
			case SOUNDBOARD_ENGINE:
				result = R.drawable.engine_thumb_audio;
				break;
			case VIDEO_ENGINE:
				result = R.drawable.engine_thumb_video;
				break;
			case QUESTION_ENGINE:
				result = R.drawable.engine_thumb_question;
				break;
			case PUZZLE_ENGINE:
				result = R.drawable.engine_thumb_shape;
				break;
			default:
				break;
			}
		}

		return result;
	}
	
	public boolean isLinkIconVisible() {
		boolean result = false;
		
		// Only soundboard and reading photos can show the link icon, and only when at least one
		// activity asks to link to the photo.
		if ((getEngineType() == EngineType.SOUNDBOARD_ENGINE || getEngineType() == EngineType.READING_ENGINE) &&
			(getActivities() != null && !getActivities().isEmpty())) {
			for (Action action : getActivities()) {
				if (action.shouldLinkToPhoto()) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}



}
