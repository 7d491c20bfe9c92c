/*
 * Builds a full Album model from its plist, turning nested dictionaries into Photo, Question,
 * ActivityType and Shape objects whose file paths are resolved against the plist's folder.
 * loadWithPath parses the XML with xmlwise and passes the root dict to albumFromPlist. That method
 * walks down through assetsFromPlist, questionsFromPlist, getActivitiesFromPlist and
 * getActivityShapes, and each level builds a list and sorts it by the model's own ordering. Point
 * data is not read at this stage. setShapesForActivity and setPointsForQuestion are called
 * separately later; each reads a shape's own points plist and decodes two little-endian floats per
 * entry.
 */
package com.alvovan.lib.repository.model.loader;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

public class GameXmlRepresentation {

	/**
	 * Returns null when the file cannot be read or parsed, or when the root dict is empty; both
	 * exceptions are swallowed without logging. The base path is the plist's parent directory, so
	 * a plist at /data/g1/album.plist gives /data/g1.
	 */
	public static Album loadWithPath(String path) {

		Album album = null;

		try {

			XmlElement recordsNode = Xmlwise.loadXml(path); 
			album = albumFromPlist(Plist.fromXmlElement(recordsNode), new File(path).getParentFile().getAbsolutePath());

		} catch (IOException e) {
		} catch (XmlParseException e) {
		}

		return album;
	}

	private static Album albumFromPlist(Map<String, Object> dict, String basePath) {
		Album album = null;
		// A null or empty dict yields a null album. The casts require these plist types: strings,
		// integers for order, coverType and isRetina, a real number for docVersion, and dates for
		// the three date keys.
		if (dict != null && dict.size() != 0) {
			String name = (String) dict.get(PlistKeys.Album.NAME_KEY);
			String originID = (String) dict.get(PlistKeys.Album.ORIGIN_ID_KEY);
			String uniqueID = (String) dict.get(PlistKeys.Album.UNIQUE_ID_KEY);
			String folderPath = (String) dict.get(PlistKeys.Album.FOLDER_PATH_KEY);
			String musicFile = (String) dict.get(PlistKeys.Album.MUSIC_FILE_KEY);
			Integer order = (Integer) dict.get(PlistKeys.Album.ORDER_KEY);
			Integer coverType = (Integer) dict.get(PlistKeys.Album.COVER_TYPE_KEY);
			Integer isRetina = (Integer) dict.get(PlistKeys.Album.IS_RETINA_KEY);
			Double docVersion = (Double) dict.get(PlistKeys.Album.DOC_VERSION_KEY);
			Date date = (Date) dict.get(PlistKeys.Album.DATE_KEY);
			Date modifedDate = (Date) dict.get(PlistKeys.Album.MODIFIED_DATE_KEY);
			Date uploadDate = (Date) dict.get(PlistKeys.Album.UPLOAD_DATE_KEY);
			// The photos array must be present, because assetsFromPlist loops over it directly; a
			// missing key fails with a NullPointerException rather than giving an empty list.
			List<Photo> photos = assetsFromPlist(
					(List<Map<String, Object>>) dict.get(PlistKeys.Album.PHOTOS_KEY),
					basePath);

			// With inJustDecodeBounds set, only the header of the first photo after sorting is
			// read, which fills outWidth without allocating pixels. With no photos nothing is
			// decoded, and outWidth keeps the value the new Options object starts with.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (!photos.isEmpty())
				BitmapFactory.decodeFile(photos.get(0).getImagePath(), options);
			int imageWidth = options.outWidth;

			// The album is flagged as high resolution if the first photo is wider than 1024 pixels
			// or the plist sets isRetina to 1. For example, a width of 2048 gives true, and a
			// width of 1024 with no isRetina gives false.
			album = new Album(
					name,
					photos,
					imageWidth > 1024 || (isRetina != null && isRetina == 1) ? true : false);

			album.setOrder(order);
			album.setMusicFile(musicFile);
			album.setCoverType(coverType);
			album.setOriginID(originID);
			album.setUniqueId(uniqueID);
			album.setDate(date);
			album.setDocVersion(docVersion);
			album.setModifiedDate(modifedDate);
			album.setUploadDate(uploadDate);
			album.setFolderPath(folderPath);
		}

		return album;
	}

	private static List<Photo> assetsFromPlist(List<Map<String, Object>> dict, String basePath) {

		List<Photo> photos = new ArrayList<Photo>();

		for (Map<String, Object> photoDict : dict) {
			Photo photo = new Photo();

			// Relative paths are joined to basePath with a slash; basePath /g1 and filePathImage
			// p1.jpg give /g1/p1.jpg. A missing key is concatenated as the text null.
			photo.setImagePath(basePath + "/" + photoDict.get(PlistKeys.Photo.FILE_PATH_IMAGE_KEY));
			photo.setThumbImagePath(basePath
					+ "/"
					+ photoDict
							.get(PlistKeys.Photo.FILE_PATH_IMAGE_THUMB_KEY));

			// The questions array must be present, since questionsFromPlist loops over it without
			// a null check.
			photo.setQuestions(questionsFromPlist(
					(List<Map<String, Object>>) photoDict
							.get(PlistKeys.Photo.QUESTIONS_KEY),
					basePath));

			photo.setEngineType((String) photoDict.get(PlistKeys.Photo.ENGINE_TYPE_KEY));
			photo.setActivities(getActivitiesFromPlist(
					(List<Map<String, Object>>) photoDict.get(PlistKeys.Photo.ACTIVITIES_KEY),
					basePath));
			photo.setOrder((Integer) photoDict.get(PlistKeys.Photo.ORDER_KEY));
			photo.setFolderPath(basePath + "/" + photoDict.get(PlistKeys.Photo.FOLDER_PATH_KEY));
			photos.add(photo);

		}
		// Sorting uses Photo's compareTo, so the order of the plist array does not decide the
		// final order.
		Collections.sort(photos);
		return photos;
	}

	private static List<ActivityType> getActivitiesFromPlist(List<Map<String, Object>> dict, String basePath) {
		List<ActivityType> activities = new ArrayList<ActivityType>();

		// Unlike photos and questions, a missing activities array gives an empty list.
		if (dict != null) {

			for (Map<String, Object> activity : dict) {
				ActivityType activityObject = new ActivityType();

				try {

					// extendedInfo holds raw bytes that are themselves an XML plist; they are
					// decoded as UTF-8 and parsed into a map. Any failure, including a missing
					// entry, is printed and leaves the extended info unset, and the activity is
					// still built.
					String decodedString = new String(
							(byte[]) activity.get(PlistKeys.Activity.EXTENDED_INFO_KEY),
							"UTF-8");
					activityObject.setExtendedInfoData(Plist.fromXml(decodedString));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Shapes are built here without points; setShapesForActivity fills those in later.
				activityObject.setShapes(getActivityShapes(activity, basePath));

				activityObject.setActivityIntroRecordingPath(basePath
						+ File.separator
						+ activity.get(PlistKeys.Activity.FILE_PATH_INTRO_RECORDING_KEY));

				activityObject.setFolderPath(basePath + File.separator + activity.get(PlistKeys.Activity.FOLDER_PATH_KEY));
				activityObject.setOrder((Integer) activity.get(PlistKeys.Activity.ORDER_KEY));
				activities.add(activityObject);
			}

			Collections.sort(activities);
		}
		return activities;
	}

	private static List<Shape> getActivityShapes(Map<String, Object> activity, String basePath) {
		List<Shape> shapes = new ArrayList<Shape>();

		// Each activity must carry a shapes array, because the loop below has no null check.
		List<Map<String, Object>> shapesDict = (List<Map<String, Object>>) activity
				.get(PlistKeys.Activity.SHAPES_ARRAY_KEY);

		for (Map<String, Object> dict : shapesDict) {
			Shape shape = new Shape();

			try {

				// Unlike the activity, a shape keeps its extended info as the decoded string and
				// does not parse it.
				String decodedString = new String(
						(byte[]) dict.get(PlistKeys.Shape.EXTENDED_INFO_KEY),
						"UTF-8");
				shape.setExtendedInfo(decodedString);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			shape.setFilePath(basePath
					+ File.separator
					+ dict.get(PlistKeys.Shape.FILE_PATH_KEY));
			shape.setFilePathFirstRecording(basePath
					+ File.separator
					+ dict.get(PlistKeys.Shape.FILE_PATH_FIRST_RECORDING_KEY));
			shape.setFilePathSecondRecording(basePath
					+ File.separator
					+ dict.get(PlistKeys.Shape.FILE_PATH_SECOND_RECORDING_KEY));

			shape.setFilePathThumb(basePath
					+ File.separator
					+ dict.get(PlistKeys.Shape.FILE_PATH_SHAPE_THUMB_KEY));

			shape.setFolderPath(basePath
					+ File.separator
					+ dict.get(PlistKeys.Shape.FOLDER_PATH_KEY));
			shape.setOrder((Integer) dict.get(PlistKeys.Shape.ORDER_KEY));

			shapes.add(shape);
		}

		Collections.sort(shapes);

		return shapes;
	}

	/**
	 * Loads the points file named by each shape's file path; a null activity is ignored. Points
	 * are set on a shape only after its whole file is read. A parse or I/O error returns at once,
	 * leaving that shape and every later shape without new points.
	 */
	public static void setShapesForActivity(ActivityType activity) {

		if (activity != null) {
			for (Shape shape : activity.getShapes()) {

				List<Point> pointsArray = new ArrayList<Point>();

				try {
					Log.d(GameXmlRepresentation.class.getName(), "Loading points plist " + shape.getFilePath());

					// The file's top-level object is cast to ArrayList, so it must be an array;
					// entries that are not dicts are skipped.
					ArrayList<Object> pathArray = (ArrayList<Object>) Plist.loadObject(new File(shape.getFilePath()));

					for (Object pointObject : pathArray) {
						if (pointObject instanceof Map<?, ?>) {
							// There is an outer array in a plist file that
							// wraps list of points
							Map<String, Object> pointDict = (Map<String, Object>) pointObject;
							Integer pointType = (Integer) pointDict.get(PlistKeys.Path.TYPE_KEY);
							byte[] byteArray = (byte[]) pointDict.get(PlistKeys.Path.POINTS_KEY);

							// Only the first eight bytes are read, as two little-endian floats, x
							// then y; shorter data drops the entry. For example, bytes 00 00 80 3F
							// 00 00 00 40 give x 1.0 and y 2.0, and any bytes past the eighth are
							// ignored.
							if (byteArray.length >= 8) {
								ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, 0, 8);
								byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
								float x = byteBuffer.getFloat();
								float y = byteBuffer.getFloat();
								pointsArray.add(new Point(pointType, x, y));
							}
						}
					}

				} catch (XmlParseException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				Log.d(GameXmlRepresentation.class.getName(), "Loaded points plist " + shape.getFilePath());

				shape.setPoints(pointsArray);
			}
		}
	}

	/**
	 * The questions list must not be null. Question paths are joined with File.separator, and the
	 * name comes from the capitalized Name key.
	 */
	private static List<Question> questionsFromPlist(List<Map<String, Object>> dict, String basePath) {
		List<Question> questions = new ArrayList<Question>();

		for (Map<String, Object> questionDict : dict) {
			Question question = new Question();

			question.setName((String) questionDict.get(PlistKeys.Question.NAME_KEY));

			String shapePathString = basePath + File.separator
					+ questionDict.get(PlistKeys.Question.FILE_PATH_SHAPE_KEY);
			question.setShapePath(shapePathString);

			String shapeImagePathString = basePath + File.separator
					+ questionDict.get(PlistKeys.Question.FILE_PATH_SHAPE_IMAGE_KEY);
			question.setShapeImagePath(shapeImagePathString);

			String questionRecordingPathString = basePath + File.separator
					+ questionDict.get(PlistKeys.Question.FILE_PATH_QUESTION_RECORDING_KEY);
			question.setQuestionsRecordingPath(questionRecordingPathString);

			String answerRecordingPathString = basePath + File.separator
					+ questionDict.get(PlistKeys.Question.FILE_PATH_ANSWER_RECORDING_KEY);
			question.setAnswerRecordingPath(answerRecordingPathString);

			String wrongRecordingPathString = basePath + File.separator
					+ questionDict.get(PlistKeys.Question.FILE_PATH_WRONG_RECORDING_KEY);
			question.setWrongRecordingPath(wrongRecordingPathString);

			question.setOrder((Integer) questionDict.get(PlistKeys.Question.ORDER_KEY));
			question.setDate((Date) questionDict.get(PlistKeys.Question.DATE_KEY));
			questions.add(question);

		}

		Collections.sort(questions);

		return questions;
	}

	/**
	 * Uses the same decoding as setShapesForActivity, but for one question's shape file. On a
	 * parse or I/O error the question's points are left unchanged. The question must not be null,
	 * because its shape path is read first.
	 */
	public static void setPointsForQuestion(Question question) {

		List<Point> pointsArray = new ArrayList<Point>();

		try {
			Log.d(GameXmlRepresentation.class.getName(), "Loading " + question.getShapePath());

			ArrayList<Object> pathArray = (ArrayList<Object>) Plist.loadObject(new File(question.getShapePath()));

			for (Object pointObject : pathArray) {
				if (pointObject instanceof Map<?, ?>) {
					// There is an outer array in a plist file that
					// wraps list of points
					Map<String, Object> pointDict = (Map<String, Object>) pointObject;
					Integer pointType = (Integer) pointDict.get(PlistKeys.Path.TYPE_KEY);
					byte[] byteArray = (byte[]) pointDict.get(PlistKeys.Path.POINTS_KEY);

					if (byteArray.length >= 8) {
						ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray, 0, 8);
						byteBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
						float x = byteBuffer.getFloat();
						float y = byteBuffer.getFloat();
						pointsArray.add(new Point(pointType, x, y));
					}
				}
			}

		} catch (XmlParseException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		Log.d(GameXmlRepresentation.class.getName(), "Loaded " + question.getShapePath());

		question.setPoints(pointsArray);
	}

}
