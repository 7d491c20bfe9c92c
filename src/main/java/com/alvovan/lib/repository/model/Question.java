/*
 * Represents one question on a photo: its name, order, date, the recording files it plays and the
 * shape the answer is checked against. Its loading task reads the shape's points through
 * PointsFastLoadFromXml into points. It counts as completed only when both its question recording
 * and its shape image exist on disk, and it maps its own recording paths onto the Action intro,
 * right-answer and wrong-answer paths.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.PointsFastLoadFromXml;

import java.io.File;
import java.util.Date;
import java.util.List;

public class Question extends Action {

	protected String name;

	protected List<Point> points;
	protected String shapePath;

	protected String shapeImagePath;

	protected String answerRecordingPath;
	protected String questionsRecordingPath;
	protected String wrongRecordingPath;
	protected Integer order;
	protected Date date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public List<Point> getPoints() {
		return points;
	}

	public void setPoints(List<Point> points) {
		this.points = points;
	}

	public String getShapePath() {
		return shapePath;
	}

	public void setShapePath(String sharepPath) {
		this.shapePath = sharepPath;
	}

	public String getAnswerRecordingPath() {
		return answerRecordingPath;
	}

	public void setAnswerRecordingPath(String answerRecordingPath) {
		this.answerRecordingPath = answerRecordingPath;
	}

	public String getQuestionsRecordingPath() {
		return questionsRecordingPath;
	}

	public void setQuestionsRecordingPath(String questionRecordingPath) {
		this.questionsRecordingPath = questionRecordingPath;
	}

	public String getWrongRecordingPath() {
		return wrongRecordingPath;
	}

	public void setWrongRecordingPath(String wrongRecordingPath) {
		this.wrongRecordingPath =  wrongRecordingPath;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		LoadingTask lt = new LoadingTask(this) {
			@Override
			protected Question.State doInBackground(Void... arg0) {
				Log.d("Question", "doInBackground");
				// Lowers the priority of the thread reading the points, then logs how many
				// milliseconds the read took.
				android.os.Process.setThreadPriority(9);
				long time = System.currentTimeMillis();
				Log.d("Question", "Loading points strated");
				PointsFastLoadFromXml pdh = new PointsFastLoadFromXml();
				// Replaces points with whatever the loader builds from this question, so it runs
				// on the data this object holds at load time.
				points = pdh.fastLoadInfoFromQuestion(Question.this);
				time = System.currentTimeMillis() - time;
				Log.d("Question", "Loading points finished: " + time);
				return pdh != null ? Question.State.LOADED : Question.State.LOADING_FAILED;
			}

		};
		return lt;
	}

	@Override
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * The intro, right-answer and wrong-answer hooks map onto the question, answer and wrong
	 * recordings.
	 */
	@Override
	public String getIntroRecordingPath() {
		return getQuestionsRecordingPath();
	}

	@Override
	public String getAudioRightAnswerPath() {
		return getAnswerRecordingPath();
	}

	@Override
	public String getAudioWrongAnswerPath() {
		return getWrongRecordingPath();
	}

	@Override
	public boolean shouldCountScore() {
		return true;
	}

	public String getShapeImagePath() {
		return shapeImagePath;
	}

	public void setShapeImagePath(String shapeImagePath) {
		this.shapeImagePath = shapeImagePath;
	}

	@Override
	public boolean isCompleted() {
		boolean result = haveRecording();
		result = result && haveAnswerShape();
		return result;
	}

	public boolean haveAnswerShape() {
		// A null path returns false without touching the file system, because the second check
		// runs only when the first is true; the same holds for the recording checks below.
		boolean result = shapeImagePath != null;
		result = result && new File(shapeImagePath).exists();
		return result;
	}

	public boolean haveRecording() {
		boolean result = questionsRecordingPath != null;
		result = result && new File(questionsRecordingPath).exists();
		return result;
	}
	
	public boolean haveAnswerRecording() {
		boolean result = answerRecordingPath != null;
		result = result && new File(answerRecordingPath).exists();
		return result;
	}
	
	public boolean haveWrongRecording() {
		boolean result = wrongRecordingPath != null;
		result = result && new File(wrongRecordingPath).exists();
		return result;
	}

	@Override
	public boolean hasIntro() {
		return haveRecording();
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
