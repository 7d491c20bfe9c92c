/*
 * Holds the key strings used to look up values in the game plists, grouped by the entity whose
 * dictionary they belong to. GameXmlRepresentation reads them with exact Map.get lookups, so case
 * and spelling matter there. The SAX handler in GameFastLoadFromXml compares only the album name,
 * order and coverType keys, and it ignores case.
 */
package com.alvovan.lib.repository.model.loader;

public class PlistKeys {
	
	/**
	 * Keys of the top-level album dictionary; photos names the array of photo dicts that
	 * assetsFromPlist reads.
	 */
	public static class Album {
		
		public static final String NAME_KEY = "name";
		public static final String VERSION_KEY = "version";
		public static final String MUSIC_FILE_KEY = "musicFile";
		public static final String IS_READY_KEY = "isReady";
		public static final String PHOTOS_EVER_ADDED_COUNT_KEY = "photosEverAddedCount";
		public static final String WRONG_ANSWER_KEY = "wrongAnswer"; // note, the name of the key is 'answer' not 'answers'
		public static final String ORDER_KEY = "order";
		public static final String PLAY_COUNT_KEY = "playCount";
		public static final String COVER_IMAGE_PATH_KEY = "coverImagePath";
		public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
		public static final String COVER_TYPE_KEY = "coverType";
		public static final String HIGHEST_SCORE_KEY = "highestScore";
		public static final String PRODUCT_IDENTIFIER_KEY = "productIdentifier";
		public static final String DOC_VERSION_KEY = "docVersion";
		public static final String IS_RETINA_KEY = "isRetina";
		public static final String ORIGIN_ID_KEY = "originId";
		public static final String UNIQUE_ID_KEY = "uniqueId";
		public static final String SHUFFLE_TYPE_KEY = "shuffleType";
		public static final String DATE_KEY = "date";
		/**
		 * albumFromPlist looks up the modified date with exactly this spelling.
		 */
		public static final String MODIFIED_DATE_KEY = "modifedDate";
		public static final String UPLOAD_DATE_KEY = "uploadDate";
		public static final String FOLDER_PATH_KEY = "folderPath";
		public static final String PHOTOS_KEY = "photos";
		public static final String ACTIVITIES_KEY = "activities";

	}
	
	/**
	 * Keys of each entry in the album's photos array; questions and activities name the nested
	 * arrays.
	 */
	public static class Photo {
		
		public static final String FILE_PATH_IMAGE_KEY = "filePathImage";
		public static final String FILE_PATH_IMAGE_THUMB_KEY = "filePathImageThumb";
		public static final String QUESTION_EVER_ADDED_KEY = "questionsEverAddedCount";
		public static final String PLAY_COUNT_KEY = "playCount";
		public static final String ENGINE_TYPE_KEY = "engineType";
		public static final String IS_READY_KEY = "isReady";
		public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
		public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
		public static final String ORDER_KEY = "order";
		public static final String DATE_KEY = "date";
		public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
		public static final String FOLDER_PATH_KEY = "folderPath";
		public static final String QUESTIONS_KEY = "questions";
		public static final String ACTIVITIES_KEY = "activities";

	}
	
	public static class Question {
		
		/**
		 * Capitalized, unlike the other name keys, and read with an exact lookup in
		 * questionsFromPlist.
		 */
		public static final String NAME_KEY = "Name";
		public static final String IS_READY_KEY = "isReady";
		public static final String FILE_PATH_ANSWER_RECORDING_KEY = "filePathAnswerRecording";
		public static final String FILE_PATH_WRONG_RECORDING_KEY = "filePathWrongRecording";
		public static final String FILE_PATH_QUESTION_RECORDING_KEY = "filePathQuestionRecording";
		public static final String FILE_PATH_SHAPE_KEY = "filePathShape";
		public static final String FILE_PATH_SHAPE_IMAGE_KEY = "filePathShapeImage";
		public static final String PLAY_COUNT_KEY = "playCount";
		public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
		public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
		public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
		public static final String ORDER_KEY = "order";
		public static final String DATE_KEY = "date";
		public static final String FOLDER_PATH_KEY = "folderPath";

	}
	
	
	/**
	 * Keys of each activity dict; extendedInfo holds XML plist bytes that getActivitiesFromPlist
	 * parses, and shapes names the nested shape array.
	 */
	public static class Activity {
		
		public static final String IS_READY_KEY = "isReady";
		public static final String FILE_PATH_INTRO_RECORDING_KEY = "filePathIntroRecording";
		public static final String PLAY_COUNT_KEY = "playCount";
		public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
		public static final String CORRECT_ANSWERS_KEY = "correctAnswers";
		public static final String WRONG_ANSWERS_KEY = "wrongAnswers";
		public static final String ORDER_KEY = "order";
		public static final String DATE_KEY = "date";
		public static final String EXTENDED_INFO_KEY = "extendedInfo";
		public static final String FOLDER_PATH_KEY = "folderPath";
		public static final String SHAPES_ARRAY_KEY = "shapes";

	}
	
	/**
	 * A non-static inner class, which Java still allows to declare these compile-time constant
	 * fields, so they are read as PlistKeys.Shape fields without an instance.
	 */
	public class Shape {

		/**
		 * Its value also gives the path of the shape's own points plist, which
		 * setShapesForActivity reads.
		 */
		public static final String FILE_PATH_KEY = "filePath";
		public static final String FILE_PATH_FIRST_RECORDING_KEY = "filePathRecording1";
		public static final String FILE_PATH_SECOND_RECORDING_KEY = "filePathRecording2";
		public static final String FILE_PATH_SHAPE_THUMB_KEY = "filePathThumb";
		public static final String FOLDER_PATH_KEY = "folderPath";
		public static final String ORDER_KEY = "order";
		public static final String MANAGED_OBJECT_NAME_KEY = "ManagedObjectName";
		/**
		 * For shapes, these bytes are only decoded to a string and are not parsed.
		 */
		public static final String EXTENDED_INFO_KEY = "extendedInfo";

	}
	
	/**
	 * Keys inside each dict of a points file: type becomes the point's type, and the first eight
	 * bytes of points are the point's little-endian x and y floats.
	 */
	public class Path {
		
		public static final String TYPE_KEY = "type";
		public static final String POINTS_KEY = "points";

	}
}
