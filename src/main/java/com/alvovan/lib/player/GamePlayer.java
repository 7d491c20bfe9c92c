/*
 * Runs one play session of a game: it walks the album's ready photos and their actions, plays
 * question and answer audio, loops background music and keeps score through ScoreCounter. The
 * position is an IndexPath pair, current and next. transitionFinished computes the next pair and
 * starts the question; answering moves current to next or ends the game with results when next is
 * unset. State changes reach Observers by setting currentState, notifying, then setting it back.
 * Game and album loading is observed, and when the next action is not loaded a progress dialog
 * holds setup until the album notifies. Listener callbacks are posted to the UI thread through the
 * activity.
 */
package com.alvovan.lib.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.audio.MediaLibrary;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.youtube.YoutubeUtils;
import com.alvovan.lib.views.PlayGameView;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes Game and Album for loading progress, is observed by views for state broadcasts, and
 * receives audio-completion and view events through the two listener interfaces.
 */
public class GamePlayer extends Observable implements AudioPlayer.AudioUtilsListener, PlayGameView.PlayGameViewListener, Observer {
	/**
	 * Marks an unset index; because IndexPath.isPhotoSet tests photo >= 0, a path of -1 counts as
	 * unset.
	 */
	private static final int UNDEFINED = -1;
	/**
	 * Music volume used at setup and restored by transitionFinished on every page that is not a
	 * video page.
	 */
	private static final float BM_VOLUME = 0.14f;
	/**
	 * With 2, the first two wrong answers each play a wrong sound and lower the score; the third
	 * shows help instead and resets the counter to 0.
	 */
	private static final int WRONG_ATTMEPS_BEFORE_HELP = 2;
	private Activity context;
	private Game game;
	/**
	 * Holds a non-IDLE value only while notifyObservers runs, so observers must read
	 * getCurrentState inside their update callback.
	 */
	private State currentState = State.IDLE;
	public enum State {
		IDLE, CHANGE_RESULT, PRE_SETUP, SETUP, START_HELP, FINISH_HELP,MAKE_SCREENSHOT,HIGHLIGHT_SHAPES
	}

	/**
	 * Tracks what audioUtils is doing; a *_PENDING value names the step that handleSoundSwitchers
	 * takes once the current sound ends.
	 */
	public enum SoundStatus {
		IDLE,
		QUESTION_PLAYING,
		QUESTION_PENDING,
		RIGHT_ANSWER_PLAYING,
		RIGHT_ANSWER_PENDING,
		WRONG_ANSWER_PLAYING
	}

	public enum GameState {
		NOT_STARTED,
		STARTED,
		PAUSED,
		FINISHED
	}

	/**
	 * Why an answer moves on; the score counts the question as answered only for ANSWER, or on
	 * soundboard and reading pages.
	 */
	public enum NextPhotoLink {
		ANSWER,
		MOVE,
		LINK
	}
	private SoundStatus currentSoundStatus = SoundStatus.IDLE;
	private GameState gameState = GameState.NOT_STARTED;
	/**
	 * Only this player reports completion and errors back here; the music and puzzle players are
	 * created with a null listener.
	 */
	private AudioPlayer audioUtils = AudioPlayer.create(this);
	private AudioPlayer audioPuzzleUtils = null;
	private AudioPlayer backgroundMusicPlayer = AudioPlayer.create(null);
	/**
	 * Both paths start unset; when a photo is unset, lookups fall back to the first ready photo
	 * and its first action.
	 */
	private IndexPath currentIndexPath = IndexPath.undefinedIndexPath();
	private IndexPath nextIndexPath = IndexPath.undefinedIndexPath();
	private ScoreCounter scoreCounter;
	private ProgressDialog progressDialog;
	/**
	 * Set by any user interaction; it stops the repeat-question timer from being armed and stops
	 * shape highlighting until initWaitingHandler clears it.
	 */
	private boolean actionPerformed = false;
	/**
	 * While true, goToPhoto returns at once and taps are ignored; transitionFinished or the
	 * delayed linked-photo jump clears it.
	 */
	private boolean waitForTransitionEnd = false;
	private OnPageChangedListener pageChangedListener;
	/**
	 * Replays the question when the repeat timer fires; setupWaitingHandler posts it and
	 * cancelWaitingHandler removes it.
	 */
	Runnable questionRun = new Runnable() {

		@Override
		public void run() {
			playCurrentQuestion();
		}
	};
	private Handler currentWaitingHandler;
	/**
	 * Each rescheduling adds 5000 ms before posting, so repeats come after 5 s, 10 s, 15 s and so
	 * on until initWaitingHandler resets the delay to 0.
	 */
	private static final int WAITING_INCREACE_TIME = 5000;
	private static final int WAITING_START_TIME = 0;
	private int currentWaitingTime = WAITING_START_TIME;
	private int wrongAnswerCounter;

	/**
	 * While false, answerCurrentQuestion holds the answer on a polling thread until navigation
	 * closes.
	 */
	private boolean isNavigationClosed = true;
	/**
	 * True once PRE_SETUP has been broadcast for the coming page or a right answer plays with the
	 * next question ready; changeStateToSetup then skips PRE_SETUP, and resume and startAudio
	 * treat the page as being answered.
	 */
	private boolean isPresetupInProgress = false;
	private Thread answerWaitingThread;
	private boolean isDrawingStarted = false; // audio starts only after drawing has started
	/**
	 * Set by goToPhoto and finilize and cleared by transitionFinished; it ends a pending
	 * answer-waiting thread and blocks question playback in startAudio.
	 */
	private boolean goToAnotherPage = false;
	/**
	 * Uses the first entry File.listFiles returns from the game's music folder; File does not
	 * define that order. Otherwise it uses the album's music file through MediaLibrary.
	 * isBMPlaying records whether playback started, so resumeMusic resumes only music that was
	 * playing.
	 */
	private void setupBackgroundMusic() {	
		//get first backgroundMusic and loop it
		String customMusicPath = this.game.getPath() + "/music";
		File f = new File(customMusicPath);
		String musicFilePath = "";
		if (f.isDirectory()) {
			File[] listOfFiles = f.listFiles();
			if (listOfFiles != null && listOfFiles.length > 0) {
				musicFilePath = listOfFiles[0].getAbsolutePath();
			}
		}
		if(!musicFilePath.isEmpty())
			isBMPlaying = backgroundMusicPlayer.playSound(musicFilePath);
		else
		{
			musicFilePath = this.game.getAlbum().getMusicFile();
			isBMPlaying = MediaLibrary.playBackgroundMusic(backgroundMusicPlayer, musicFilePath, context);
		}
		Log.d("GamePlayer", "musicFile= "+musicFilePath);
		backgroundMusicPlayer.setVolume(BM_VOLUME);
		backgroundMusicPlayer.setLooping(true);
	}
	private GameEventsListener listener;
	
	/**
	 * Position as a photo index into the album's ready photos plus an action index within that
	 * photo; the copy constructor keeps current and next as separate objects.
	 */
	private static class IndexPath {
		private IndexPath(int photo, int action) {
			super();
			this.photo = photo;
			this.action = action;
		}
		private IndexPath(int photo) {
			super();
			this.photo = photo;
			this.action = 0;
		}
		private IndexPath(IndexPath indexPath)
		{
			this.photo = indexPath.getPhoto();
			this.action = indexPath.getAction();
		}
		
		int photo;
		int action;
		private int getPhoto() {
			return photo;
		}
		private int getAction() {
			return action;
		}
		private boolean isPhotoSet() {
			return photo >= 0;
		}
		private boolean isActionSet() {
			return photo >= 0;
		}
		/**
		 * Moving to the next photo always starts at its action 0.
		 */
		private IndexPath getNextPhotoIndexPath()
		{
			return new IndexPath(photo + 1);
		}
		private IndexPath getNextActionIndexPath()
		{
			return new IndexPath(photo, action + 1);
		}
		private static IndexPath undefinedIndexPath() {
			return new IndexPath(UNDEFINED, UNDEFINED);
		}
	}

	public Game getGame() {
		return game;
	}
	
	boolean isBMPlaying = false;

	/**
	 * Throws IllegalArgumentException for a null game or activity. With an album already present
	 * it calls update directly to chain album loading; otherwise it starts async loading and waits
	 * for the Game notification.
	 */
	public GamePlayer(Game game, Activity activity) {
		super();
		if (game == null) {
			throw new IllegalArgumentException("You must provide game to GamePlayer");
		}
		if (activity == null) {
			throw new IllegalArgumentException("You must provide context to GamePlayer");
		}
		this.context = activity;
		this.game = game;
		game.addObserver(this);
		if (game.getAlbum() != null) {
			update(game, null);
		} else {
			game.prepareAsync();
		}
		this.scoreCounter = new ScoreCounter(game, context);
		setupBackgroundMusic();
	}

	public boolean isGameStarted()
	{
		return gameState != GameState.NOT_STARTED;
	}
	
	public int getSelectedPhotoIndex() {
		return currentIndexPath.getPhoto();
	}

	/**
	 * Returns null when the ready photo list is null or empty; an index past the list's end makes
	 * List.get throw.
	 */
	private Photo getPhotoForIndexPath(IndexPath indexPath) {
		if (game == null || game.getAlbum().getReadyPhotos() == null
				|| game.getAlbum().getReadyPhotos().isEmpty()) {
			return null;
		}
		Photo photoObject = indexPath.isPhotoSet() == false ? game.getAlbum()
				.getReadyPhotos().get(0) : game.getAlbum().getReadyPhotos()
				.get(indexPath.getPhoto());
		return photoObject;
	}
	private Action getActionForIndexPath(IndexPath indexPath) {
		Photo photoObject = getPhotoForIndexPath(indexPath);
		if (photoObject == null) {
			return null;
		}
		Action questionObject = indexPath.isActionSet() == false? photoObject.getActions().get(0) :photoObject.getActionWithIndex(indexPath.getAction());
				
		return questionObject;
	}
	private Photo getCurrentPhoto() {
		return getPhotoForIndexPath(currentIndexPath);
	}

	private Action getCurrentAction() {
		return getActionForIndexPath(currentIndexPath);
	}

	public Photo getNextPhoto() {
		return getPhotoForIndexPath(nextIndexPath);
	}

	public Action getNextAction() {
		return getActionForIndexPath(nextIndexPath);
	}

	/**
	 * Ignored while a transition is pending. The next path is set first because SETUP observers
	 * read getNextPhoto and getNextAction. Clearing isPresetupInProgress makes changeStateToSetup
	 * broadcast PRE_SETUP again. If the first action is not loaded yet, a dialog is shown and
	 * update(Album) finishes setup later.
	 */
	public void goToPhoto(int photoIndex) {
		if (waitForTransitionEnd) {
			return;
		}
		waitForTransitionEnd = true;
		goToAnotherPage = true;
		nextIndexPath = new IndexPath(photoIndex);
		isPresetupInProgress = false;
		if (showProgressIfQuestionNotReadyYet()) {
			changeStateToSetup();
			if (listener != null){
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.animationStarted();	
					}
				});
			}
		} 
		currentIndexPath = new IndexPath(nextIndexPath);
		actionPerformed();
		notifyPageChanged();
	}

	/**
	 * Runs on the UI thread. If nextIndexPath is set, it becomes current and the page is set up;
	 * if it is unset, this was the last step, so results go to the listener and the
	 * level-completed sound plays.
	 */
	synchronized private void answerQuestionInternal(NextPhotoLink link)
	{
		boolean shouldAnswer = link == NextPhotoLink.ANSWER;
		Photo.EngineType engine = getCurrentPhoto().getEngineType();
		shouldAnswer =  shouldAnswer || engine == Photo.EngineType.SOUNDBOARD_ENGINE || engine == Photo.EngineType.READING_ENGINE;
		if (shouldAnswer) {
			scoreCounter.answerCurrentQuestion();
		}
		boolean isNext = false;
		if (nextIndexPath.isPhotoSet() && nextIndexPath.isActionSet()) {
			isNext = true;
			currentIndexPath = new IndexPath(nextIndexPath);
			notifyPageChanged();
		}
		// Stops the question sound so it does not run over the next page or the finished sound.
		if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
			audioUtils.pause();
		}
		if (isNext) {
			if (showProgressIfQuestionNotReadyYet()) {
				changeStateToSetup();
			}
		} else {
			calculateResultsAndNotifyListener();
			playGameFinishedSound();
		}
	}

	/**
	 * With navigation closed, the answer is posted to the UI thread at once. Otherwise a
	 * background thread checks every 30 ms until navigation closes. It gives up if interrupted or
	 * if another page is requested. Any earlier waiting thread is interrupted first, so only one
	 * answer is held at a time.
	 */
	private void answerCurrentQuestion(final NextPhotoLink link) {
		if (isNavigationClosed()) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					answerQuestionInternal(link);
				}
			});
			return;
		}
		if (answerWaitingThread != null) {
			answerWaitingThread.interrupt();
			answerWaitingThread = null;
		}
		answerWaitingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isNavigationClosed()) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					if (goToAnotherPage) {
						return;
					}
				}
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						answerQuestionInternal(link);	
					}
				});
				answerWaitingThread = null;
			}
		});	
		answerWaitingThread.start();
	}
	/**
	 * For example, at (2,2) on a photo with 3 actions there is no next action; with 5 photos the
	 * next path is (3,0), and on photo 4 it is unset, so the next answer ends the game. A link on
	 * the current action then overrides this. Album indices from 0 up to, but not including,
	 * Integer.MAX_VALUE count as a link.
	 */
	private void setupNextIndexes() {
		int questionsCount = getCurrentPhoto().getActions().size();
		int questionSetsCount = game.getAlbum().getReadyPhotos().size();
		boolean isNextAction = currentIndexPath.getAction() + 1 < questionsCount;
		boolean isNextPage = currentIndexPath.getPhoto() != UNDEFINED
				&& currentIndexPath.getPhoto() + 1 < questionSetsCount;
		int linkedPhotoIndex = game.getAlbum().getPhotoIndexForLink(getCurrentAction().getLinkToPhoto());
		if (isNextAction) {
			nextIndexPath = currentIndexPath.getNextActionIndexPath();
		} else if (isNextPage) {
			nextIndexPath = currentIndexPath.getNextPhotoIndexPath();
		} else {
			nextIndexPath = IndexPath.undefinedIndexPath();
		}
		//check for linkedPhotoIndex if linked to some photo value then go there.
		if(linkedPhotoIndex > UNDEFINED && linkedPhotoIndex < Integer.MAX_VALUE)
				nextIndexPath = new IndexPath(linkedPhotoIndex);
	}
	/**
	 * Reports a 1-based page number; current photo 0 of 5 ready photos gives pageChanged(1, 5).
	 */
	private void notifyPageChanged()
	{
		if (pageChangedListener != null)
		{
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageChangedListener.pageChanged(currentIndexPath.getPhoto() + 1, game.getAlbum().getReadyPhotos().size());
				}
			});
		}
	}
	private void playGameFinishedSound() {
		MediaLibrary.playLevelCompleted(audioUtils, context);
	}

	/**
	 * The repeat timer is cancelled and MAKE_SCREENSHOT is broadcast before the state becomes
	 * FINISHED, which makes resume skip all playback.
	 */
	private void calculateResultsAndNotifyListener() {
		final Pair<Integer,Boolean> result = scoreCounter.calculateResults();
		final int bestResult = scoreCounter.bestResult();
		final int perfectResult = scoreCounter.perfectResult();
		if (listener != null){
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.gameFinshedWithResult(bestResult, perfectResult,result);
					
				}
			});
			}
		cancelWaitingHandler();
		changeStateToMakeScreenshot();
		gameState = GameState.FINISHED;
	}
	
	private void changeStateToMakeScreenshot() {
		currentState = State.MAKE_SCREENSHOT;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}
	
	/**
	 * goToAnotherPage is set first so a pending answer-waiting thread stops. Observers, audio
	 * players, game, context and score counter are then released and nulled, so the instance
	 * cannot be used again.
	 */
	public void finilize() {
		Log.d("GamePlayer", "GamePlayer finilize");
		goToAnotherPage = true;
		deleteObservers();
		cancelWaitingHandler();
		if (audioUtils != null) {
			this.audioUtils.finilize();
		}
		audioUtils = null;
		if (backgroundMusicPlayer != null) {
			backgroundMusicPlayer.finilize();
		}
		backgroundMusicPlayer = null;
		if (game != null) {
			game.deleteObserver(this);
			if (game.getAlbum() != null) {
				game.getAlbum().deleteObserver(this);
			}
		}
		game = null;
		context = null;
		// The dialog exists only while a question load is awaited, so it is dismissed only in that
		// case.
		if (isWaitingForQuestionLoad()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		scoreCounter = null;
	}

	/**
	 * With both paths unset, getCurrentPhoto resolves to the first ready photo, so the score
	 * counter starts on that photo's action 0.
	 */
	private void resetGame() {
		isDrawingStarted  = false;
		currentIndexPath = IndexPath.undefinedIndexPath();
		nextIndexPath = IndexPath.undefinedIndexPath();
		
		this.scoreCounter.setCurrentAction(getCurrentPhoto().getActionWithIndex(0));
		scoreCounter.resetScore();
		gameState = GameState.NOT_STARTED;
	}

	/**
	 * Runs only from NOT_STARTED. The start is reported through ConnectionManager before
	 * resetting. Because next is unset, the readiness check looks at the first photo's first
	 * action.
	 */
	public void startGame() {
	    if(!isGameStarted()) {
            Log.d("GamePlayer", "GamePlayer startGame");
            ConnectionManager.playGameWithPK(game.metaInfo.storePk, context);
            resetGame();

			if (showProgressIfQuestionNotReadyYet()) {
				changeStateToSetup();
			}

			notifyPageChanged();
			gameState = GameState.STARTED;
			if (listener != null)
			{
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.gameStarted();
						
					}
				});
			}
		 }
	}

	/**
	 * Broadcasts PRE_SETUP first unless it was already sent for this page, defaults an unset
	 * current photo to 0, and clears the sound status before broadcasting SETUP.
	 */
	private void changeStateToSetup() {
		Log.d("GamePlayer", "GamePlayer changeStateToSetup start");

		if (isPresetupInProgress == false) {
			changeStateToPreSetup();
		}
		if (currentIndexPath.isPhotoSet() == false) {
			currentIndexPath = new IndexPath(0);
		}

		currentSoundStatus = SoundStatus.IDLE;
		currentState = State.SETUP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
		Log.d("GamePlayer", "GamePlayer changeStateToSetup done");
	}
	
	/**
	 * Guards against re-entry: an observer that triggers PRE_SETUP again during the broadcast gets
	 * an early return.
	 */
	private boolean presetupNotFinished = false;
	private void changeStateToPreSetup() {
		if (presetupNotFinished) {
			return;
		}
		presetupNotFinished = true;
		isPresetupInProgress = true;
		currentState = State.PRE_SETUP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
		Log.d("GamePlayer", "GamePlayer changeStateToPreSetup done");
		presetupNotFinished = false;
	}

	private void changeStateToStartHelp() {
		Log.d("GamePlayer", "GamePlayer changeStateToStartHelp");
		currentState = State.START_HELP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	private void changeStateToFinishHelp() {
		Log.d("GamePlayer", "GamePlayer changeStateToFinishHelp");
		currentState = State.FINISH_HELP;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	/**
	 * The current result is passed as the notification argument.
	 */
	private void changeStateToPostResult() {
		Log.d("GamePlayer", "GamePlayer changeStateToPostResult");
		currentState = State.CHANGE_RESULT;
		setChanged();
		notifyObservers(scoreCounter.currentResult());
		currentState = State.CHANGE_RESULT;
	}
	private void changeStateToHighlightShapes() {
		Log.d("GamePlayer", "GamePlayer changeStateToHighlightShapes");
		currentState = State.HIGHLIGHT_SHAPES;
		setChanged();
		notifyObservers();
		currentState = State.IDLE;
	}

	private void decreaceResult() {
		Log.d("GamePlayer", "GamePlayer decreaceResult");
		if (scoreCounter.decreaceResult()) {
			changeStateToPostResult();
		}
	}

	public void showHelp() {
		cancelWaitingHandler();
		Log.d("GamePlayer", "GamePlayer showHelp");
		changeStateToStartHelp();
	}

	/**
	 * Returns false without playing when no photo is set or a right answer is playing, and does
	 * not restart a question already playing. Whenever no intro sound starts, shapes are
	 * highlighted after 1 s on the UI thread and the repeat timer is armed. The result is true
	 * only when intro playback started.
	 */
	public boolean playCurrentQuestion() {
		if (!currentIndexPath.isPhotoSet()) {
			return false;
		}
		if(currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING){
			return false;
		}
		
		boolean result = false;
		Log.d("GamePlayer", "GamePlayer Audio playCurrentQuestion");
		Action action = getCurrentAction();
		if (action == null)
			return result;
		String introRecordingPath = action.getIntroRecordingPath();
		boolean mediaPlayerIsPlayingQuestion = audioUtils.isPlaying() && currentSoundStatus == SoundStatus.QUESTION_PLAYING;
		if (introRecordingPath != null && !mediaPlayerIsPlayingQuestion) {
			currentSoundStatus = SoundStatus.IDLE;
			result = audioUtils.playSound(introRecordingPath);
		}
		Log.d("GamePlayer", "playSound (" + result + ")" + introRecordingPath);
		if (result) {
			currentSoundStatus = SoundStatus.QUESTION_PLAYING;
		} else {
			context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									highlightShapesIfNeeeded();
								}
							}, 1000);
							setupWaitingHandler();
						}
					});
		}
		return result;
	}

	/**
	 * Marks presetup in progress when the next question is ready, so startAudio and resume treat
	 * the page as answered. If the action's own sound is missing or fails, the default good-answer
	 * sound is played. The status becomes RIGHT_ANSWER_PLAYING even if nothing started.
	 */
	private boolean playCurrentRightAnswer() {
		boolean result = true;
		Log.d("GamePlayer", "GamePlayer Audio playCurrentRightAnswer");
		if(!isQuestionNotReadyYet()) {
			isPresetupInProgress = true;
		}
		String audioRightAnswerPath = getCurrentAction()
				.getAudioRightAnswerPath();
		if (audioRightAnswerPath == null
				|| !audioUtils.playSound(audioRightAnswerPath)) {
			result = false;
		}
		if (result == false) {
			result = MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
		}
		currentSoundStatus = SoundStatus.RIGHT_ANSWER_PLAYING;
		return result;
	}

	/**
	 * Returns false when a wrong-answer sound is already playing. Otherwise a counted wrong answer
	 * lowers the score and plays the action's sound or the default one; at the threshold, help is
	 * shown instead.
	 */
	private boolean playCurrentWrongAnswer() {
		boolean result = false;
		if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			Log.d("GamePlayer", "GamePlayer wrong answer already playing");

		} else if (wrongAnswerCounter >= WRONG_ATTMEPS_BEFORE_HELP) {
			Log.d("GamePlayer", "GamePlayer showHelp instead of wrong answer");
			showHelp();
			wrongAnswerCounter = 0;
			result = true;
		} else {
			wrongAnswerCounter++;
			decreaceResult();
			String audioWrongAnswerPath = getCurrentAction()
					.getAudioWrongAnswerPath();
			if (audioWrongAnswerPath != null
					&& audioUtils.playSound(audioWrongAnswerPath)) {
				result = true;
			}
			if (!result) {
				result = MediaLibrary.playDefaultWrongAnswer(audioUtils,
						context);
			}
			currentSoundStatus = SoundStatus.WRONG_ANSWER_PLAYING;
		}
		return result;
	}

	@Override
	public void currentQuestionAnswered() {
		answerTheQuestion();
	}

	@Override
	public void currentQuestionWrongAnswered() {
		actionPerformed();
		playCurrentWrongAnswer();
	}


	/**
	 * Ignored while a transition is pending. The tap counts toward the score and stops any playing
	 * question. For a shape linked to a photo, the jump waits for the transition duration in
	 * seconds, so 0.5 gives 500 ms, and transitions are blocked meanwhile.
	 */
	@Override
	public void shapeTapped(final ShapeState shape, Float transitionDuration) {
        if(!waitForTransitionEnd) {
            if (scoreCounter != null && shape != null) {
                scoreCounter.shapeTapped(shape.getShape());
            }
            actionPerformed();
            if (currentSoundStatus == SoundStatus.QUESTION_PLAYING) {
                stopAudio();
            }
            if (transitionDuration != null && shape != null && hasLinkToPhoto(shape.getLinkedPhoto())) {
                waitForTransitionEnd = true;
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goToShapeLinkedPhoto(shape);
                    }
                }, (int)(1000f * transitionDuration));
            }
        }
	}
	private void goToShapeLinkedPhoto(ShapeState shape) {
		waitForTransitionEnd = false;
		if (shape != null && hasLinkToPhoto(shape.getLinkedPhoto())) {
			goToPhoto(getPhotoIndexFromLink(shape.getLinkedPhoto()));
		}
	}
	/**
	 * An album index from 0 up to, but not including, Integer.MAX_VALUE counts as a link.
	 */
	private boolean hasLinkToPhoto(int linkedPhotoIndex) {
		int photoIndexFromLink = getPhotoIndexFromLink(linkedPhotoIndex);
		boolean result =photoIndexFromLink >= 0 && photoIndexFromLink < Integer.MAX_VALUE;
		return result;
		
	}
	private int getPhotoIndexFromLink(int linkedPhotoIndex) {
		return game.getAlbum().getPhotoIndexForLink(linkedPhotoIndex);
	}

	@Override
	public void currentQuestionRightAnswerAnimationStarted() {
		if (listener != null)
		{
			context.runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					listener.animationStarted();			
				}
			});
		}
		actionPerformed();
		playCurrentRightAnswer();
	}

	public boolean isVoicePlaying() {
		boolean result = audioUtils.isPlaying();
		return result;
	}

	/**
	 * While the right-answer sound still plays, the answer is deferred as RIGHT_ANSWER_PENDING,
	 * and handleSoundSwitchers calls back here when that sound ends.
	 */
	private void answerTheQuestion() {
		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
			currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
		} else {
			actionPerformed();

			answerCurrentQuestion(NextPhotoLink.ANSWER);
		}
	}

	/**
	 * A loaded Game leads to observing its album and either handling it now or loading it async.
	 * An Album change resumes a setup held by the progress dialog, but only once the next action
	 * has loaded.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof Game) {
			Game g = (Game) observable;
			if (g.isLoaded()) {
				g.getAlbum().addObserver(this);
				if (g.getAlbum().isLoaded())
					update(g.getAlbum(), null);
				else
					g.getAlbum().prepareAsync();
			}
		}
		if (observable instanceof Album) {
			if (getNextAction() != null && getNextAction().isLoaded()
					&& isWaitingForQuestionLoad()) {
				progressDialog.dismiss();
				progressDialog = null;
				changeStateToSetup();
				if (listener != null) {
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listener.animationStarted();
						}
					});
				}
				notifyPageChanged();
				Log.e("GamePlayer", "GamePlayer Current Question is Loaded");
			}
			Log.d("GamePlayer", "GamePlayer Album notified changes");
		}
	}

	private boolean isWaitingForQuestionLoad() {
		boolean result = progressDialog != null;
		return result;
	}

	/**
	 * Returns true when the next action is ready and setup may go on. Otherwise it shows a
	 * cancelable dialog and returns false; cancelling it sends back-press to the activity.
	 */
	private boolean showProgressIfQuestionNotReadyYet() {
		boolean result = isQuestionNotReadyYet();
		if (result) {
			Log.e("GamePlayer",
					"GamePlayer Show progress dialog. Waiting for question");
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					context.onBackPressed();
					progressDialog = null;
				}
			});
			progressDialog.show();
		}
		return result ? false : true;
	}

	/**
	 * check if need to show progress dialog because either the game or the
	 * next question is not loaded
	 * 
	 * 
	 * @return true if question is loading, false - otherwise
	 */
	private boolean isQuestionNotReadyYet() {
		// Returns false when there is no next action. Throws IllegalStateException when the game
		// has loaded but the next action failed to load.
		boolean result = false;
		if (getNextAction() == null) {
			return result;
		}
		boolean isNotLoaded = !game.isLoaded()
				|| !getNextAction().isLoaded();
		if (isNotLoaded) {
			if (game.isLoaded() && getNextAction().isLoadingFailed()) {
				throw new IllegalStateException(
						"You should check game before start it with broken questions");
			} else {
				boolean gameIsLoading = game.isLoading();
				boolean currentQuestionIsLoading = getNextAction().isLoading();
				boolean currentQuestionIsNotLoaded = getNextAction()
						.isNotLoaded();
				if (gameIsLoading || currentQuestionIsLoading
						|| currentQuestionIsNotLoaded) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Called when a sound ends or errors. The status is read and reset to IDLE first so the
	 * follow-up step can set a new one. The repeat timer is re-armed at the end in every case.
	 */
	private void handleSoundSwitchers() {
		SoundStatus tmpStatus = currentSoundStatus;
		currentSoundStatus = SoundStatus.IDLE;
		if (tmpStatus == SoundStatus.RIGHT_ANSWER_PENDING) {
			answerTheQuestion();
		}
		if (tmpStatus == SoundStatus.QUESTION_PENDING) {
			changeStateToFinishHelp();
		}
		if (tmpStatus == SoundStatus.QUESTION_PLAYING) {
			
			if (getCurrentAction().shouldGoNextAfterQuestionFinishPlaying()) {
				answerCurrentQuestion(NextPhotoLink.LINK);
			} else {
				highlightShapesIfNeeeded();
				setAllPageAsNextPageButton();	
			}
		}
		setupWaitingHandler();
	}

	/**
	 * Makes one click anywhere on the play frame advance the slide, then removes that click
	 * handler.
	 */
	private void setAllPageAsNextPageButton() {
		if (!(context instanceof PlayGameActivity)) return; // the pager and test players have no such frame
		((PlayGameActivity)context).playGameFrameLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSlideClickled();
				((PlayGameActivity)context).playGameFrameLayout().setOnClickListener(null);
			}
		});
	}


	/**
	 * Skips highlighting once the user has done something since the question cycle began.
	 */
	private void highlightShapesIfNeeeded() {
		if (getCurrentAction() != null 
			&& getCurrentAction().getReadyShapes() != null 
			&& !getCurrentAction().getReadyShapes().isEmpty()
			&& !actionPerformed){// if we performed other action we don't need to highlight shapes
				changeStateToHighlightShapes();
		}
		
	}

	public State getCurrentState() {
		return currentState;
	}

	public void setListener(GameEventsListener listener) {
		this.listener = listener;
	}

	
	public void setPageChangedListener(OnPageChangedListener pagechangedListener)
	{
		this.pageChangedListener = pagechangedListener;
	}
	
	/**
	 * Toggles music and returns whether it is now playing; resume may return false when music
	 * cannot continue.
	 */
	public boolean switchMusic() {
		Log.e("GamePlayer", "GamePlayer switchMusic");
		if(backgroundMusicPlayer.isPlaying()) {
			isBMPlaying = false;
			backgroundMusicPlayer.pause();
		}
		else
			isBMPlaying = backgroundMusicPlayer.resume();
		return isBMPlaying;
	}

	/**
	 * Any interaction both cancels the pending repeat and keeps setupWaitingHandler from arming a
	 * new one.
	 */
	private void actionPerformed() {
		cancelWaitingHandler();
		this.actionPerformed = true;
	}
	
	private void cancelWaitingHandler() {
		if(currentWaitingHandler !=null)
		{
			currentWaitingHandler.removeCallbacks(questionRun);
			currentWaitingHandler = null;
		}
	}
	/**
	 * Starts a fresh question cycle: clears the interaction flag and resets the repeat delay to 0.
	 */
	private void initWaitingHandler() {
		Log.e("GamePlayer","GamePlayer initWaitingHandlerr");
		cancelWaitingHandler();
		this.actionPerformed = false;// start new loop of questions for user to answer
		currentWaitingTime = WAITING_START_TIME;
	}
	/**
	 * Arms a repeat only if the user has done nothing and the action asks for repetition; the
	 * Handler is bound to the calling thread's looper.
	 */
	private void setupWaitingHandler()
	{
		cancelWaitingHandler();
		if(!actionPerformed && getCurrentAction() != null && getCurrentAction().shouldRepeatQuestion())	
		{
			currentWaitingTime += WAITING_INCREACE_TIME;
			currentWaitingHandler = new Handler();
			currentWaitingHandler.postDelayed(questionRun, currentWaitingTime);
		}
	}
	
	@Override
	public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
		Log.e("GamePlayer", "GamePlayer finished media player");
		handleSoundSwitchers();
	}

	/**
	 * A failed right or wrong sound is replaced with the default one; any other failure is handled
	 * as if the sound had finished.
	 */
	@Override
	public void onMediaPlayerError(AudioPlayer audioPlayer, Exception error) {

		if (currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING) {
			MediaLibrary.playDefaultGoodAnswer(audioUtils, context);
		} else if (currentSoundStatus == SoundStatus.WRONG_ANSWER_PLAYING) {
			MediaLibrary.playDefaultWrongAnswer(audioUtils, context);
		} else {
			handleSoundSwitchers();
		}
		Log.e("GamePlayer", "GamePlayer sound error", error);
		
	}

	public interface GameEventsListener {
		void gameStarted();
		void gameFinshedWithResult(int result, int bestResult,Pair<Integer,Boolean> MaxResult);
		void animationStarted();
		void animationFinished();
		void transitionStarted();
		void playVideo(String videoPath, Pair<Float, Float> videoTimeFrame, Float[] matrix);
	}
	public interface OnPageChangedListener
	{
		void pageChanged(int selectedPageIndex, int pageCount);
	}

	@Override
	public void transitionStarted() {
		Log.d("GamePlayer", "GamePlayer transitionStarted");
		if (listener != null)
		{
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.transitionStarted();
					
				}
			});
		}
	}

	/**
	 * Main entry for each new page: it clears the transition flags, computes the next path, points
	 * the score at the current action, broadcasts the result and resets the wrong-answer count. A
	 * video action passes the YouTube id, time frame and transform to the listener. Otherwise,
	 * with navigation closed, the question plays and a new repeat cycle starts.
	 */
	@Override
	public void transitionFinished() {		
		waitForTransitionEnd = false;
		goToAnotherPage = false;
		Log.d("GamePlayer", "GamePlayer transitionFinished");
		if (listener != null)
		{
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.animationFinished();
					
				}
			});
		}
		isPresetupInProgress = false;
		setupNextIndexes();
		this.scoreCounter.setCurrentAction(getCurrentAction());
		changeStateToPostResult();
		wrongAnswerCounter = 0;
		// Handling video engine
		boolean playVideo = getCurrentAction().shouldPlayVideo();
		if (playVideo){
			final ActivityType video = ((ActivityType)getCurrentAction());
			final Float[] affineTransform = video.getAffineTransform();
			if (listener != null){		
				context.runOnUiThread(new Runnable() {		
					@Override
					public void run() {
						listener.playVideo(YoutubeUtils.getYoutubeVideoId(video.getVideoURL()), video.getVideoTimeFrame(),affineTransform);				
					}
				});
			}
		}
		else if(isNavigationClosed() && !playVideo) {
			playCurrentQuestion();
			initWaitingHandler();	
		}
		// mute background music for video engine pages
		
		if(getCurrentPhoto().getEngineType() == Photo.EngineType.VIDEO_ENGINE)
			backgroundMusicPlayer.setVolume(0f);
		else
			backgroundMusicPlayer.setVolume(BM_VOLUME);
		
	}

	
	/**
	 * If the question audio started, FINISH_HELP waits for it to end via QUESTION_PENDING;
	 * otherwise help finishes at once.
	 */
	@Override
	public void currentQuestionHelpAnimationStarted() {
		boolean questionPending = playCurrentQuestion();
		if (!questionPending) {
			changeStateToFinishHelp();
		} else {
			currentSoundStatus = SoundStatus.QUESTION_PENDING;
		}
	}

	/**
	 * Calling actionPerformed cancels the repeat timer so no question replays while paused.
	 */
	public void pause() {
		gameState = GameState.PAUSED;
		pauseMusic();
		if (audioUtils != null) {
			this.audioUtils.pause();
		}
		actionPerformed();
	}

	public void resumeMusic()
	{
		if(backgroundMusicPlayer != null && isBMPlaying) {
			backgroundMusicPlayer.resume();
		}
	}
	public void pauseMusic()
	{
		if(backgroundMusicPlayer != null) {
			backgroundMusicPlayer.pause();
		}
	}
	/**
	 * A finished game only resumes music. If presetup is in progress, the page was being answered,
	 * so the answer continues; otherwise the question replays and a new repeat cycle starts.
	 */
	public void resume() {
		Log.d("GamePlayer", "GamePlayer resume");

		if (gameState == GameState.PAUSED) {
			gameState = GameState.STARTED;
		}
		
		resumeMusic();

		if (gameState == GameState.FINISHED)
		{
			Log.d("GamePlayer", "GamePlayer resume skipping because game finished");
			return;
		}
		if (isPresetupInProgress) {
			answerCurrentQuestion(NextPhotoLink.ANSWER);// TODO check if this
															// works well with
															// currentpage
			Log.d("GamePlayer", "GamePlayer resume answerCurrentQuestion");
		} else {
			Log.d("GamePlayer", "GamePlayer resume playCurrentQuestion");
			playCurrentQuestion();
			initWaitingHandler();
		}
	}

	public boolean isRetina() {
		boolean result = game != null && game.getAlbum() != null ? game.getAlbum().isRetina() : false;
		return result;
	}

	public int getCurrentPhotoIndex() {
		return currentIndexPath.getPhoto();
	}

	/**
	 * Pairs the answered count reported by the score counter with the number of the page's actions
	 * that count toward the score.
	 */
	private Pair<Integer, Integer> getQuestionInfoForPage(int pageIndex) {
		Photo photo =game.getAlbum().getReadyPhotos().get(pageIndex);
		int currentQuestion = scoreCounter.answeredQuestionsCount(photo.getActions());
		List<? extends Action> actions = photo.getActions();
		int totalQuestionCount = 0;
		for (Action action : actions) {
			if (action.shouldCountScore()) {
			totalQuestionCount++;
			}
		}
		Pair<Integer, Integer> result = new Pair<Integer, Integer>(
				currentQuestion, totalQuestionCount);
		return result;
	}

	/**
	 * For question pages the first character of the description is followed by progress, so
	 * "Animals" with 2 of 5 answered gives "A. 2/5". Other pages, or a null description, are
	 * returned unchanged.
	 */
	public String getPageActionDescription(int pageIndex) {
		Photo question = game.getAlbum().getReadyPhotos().get(pageIndex);
		String result = question.getPhotoDescription();
		if (result == null || question.getEngineType() != Photo.EngineType.QUESTION_ENGINE) {
			return result;
		}
		Pair<Integer, Integer> questionsInfo = getQuestionInfoForPage(pageIndex);
		result = result.substring(0, 1) + ". "	+ String.valueOf(questionsInfo.first) + "/" + String.valueOf(questionsInfo.second);
		return result;
	}

	public void stopAudio() {
		Log.d("GamePlayer", "GamePlayer stopAudio");
		if (audioUtils != null) {
			this.audioUtils.pause();
		}
		cancelWaitingHandler();
		// If help was waiting for the question sound, help is finished now, since that sound will
		// not end on its own.
		if (currentSoundStatus == SoundStatus.QUESTION_PENDING) {
			changeStateToFinishHelp();
		}
	}

	public void startAudio() {
		// Audio waits until drawing has started, no question load is pending and the game is not
		// paused.
		if (isWaitingForQuestionLoad() || !isDrawingStarted || gameState == GameState.PAUSED) {
			return;// when question is loading we don't play audio
		}
		boolean isPlayingRightAnswer = currentSoundStatus == SoundStatus.RIGHT_ANSWER_PENDING
				|| currentSoundStatus == SoundStatus.RIGHT_ANSWER_PLAYING;
		// A right answer that was interrupted is played again and kept pending, so answering
		// continues when it ends.
		if (isPresetupInProgress && isPlayingRightAnswer) {
			playCurrentRightAnswer();
			currentSoundStatus = SoundStatus.RIGHT_ANSWER_PENDING;
		} else if(!goToAnotherPage){
			Log.d("GamePlayer", "GamePlayer startAudio");
			playCurrentQuestion();
			initWaitingHandler();
		}
	}


	// transition is shown only for the first action of a page
	@Override
	public boolean shouldShowTransition() {
	    if(currentIndexPath.getAction() > 0) {
	        return false;
        }
	    return true;
	}

	
	/**
	 * Broadcasts PRE_SETUP early once the next question is ready; changeStateToSetup then skips
	 * it.
	 */
	@Override
	public void animationBalloonFinished() {
		if(!isQuestionNotReadyYet())
		{
			changeStateToPreSetup();
		}
		
	}
	public boolean isNavigationClosed() {
		return isNavigationClosed;
	}
	public void setNavigationClosed(boolean isNavigationClosed) {
		this.isNavigationClosed = isNavigationClosed;
	}
	
	/**
	 * Marks an interaction, then moves on as a MOVE, which does not count the question as answered
	 * unless the page engine forces it.
	 */
	public void nextSlideClickled() {
		if(shouldShowNextSlideButton()) {
			actionPerformed();
			answerCurrentQuestion(NextPhotoLink.MOVE);
	}
	}

	public boolean shouldShowNextSlideButton() {
		return true;
	}
	
	public void videoDidFinishPlaying() {
		answerCurrentQuestion(NextPhotoLink.ANSWER);
	}
	
	/**
	 * A separate player, created once and kept, plays the snap and completion sounds; it has no
	 * listener, so these sounds never trigger handleSoundSwitchers.
	 */
	@Override
	public void puzzleReleased(boolean result, boolean last)
	{
		if (scoreCounter.puzzleReleased(result)) {
			changeStateToPostResult();
		}
		if (result) {
			actionPerformed();
			if(audioPuzzleUtils == null) { // TODO release resources for another audio player
				audioPuzzleUtils = AudioPlayer.create(null);
			}
			if (last) {
				MediaLibrary.playDefaultGoodAnswer(audioPuzzleUtils, context);
			}
			else {
				MediaLibrary.playSnapSound(audioPuzzleUtils, context);
			}
		}
	}

	@Override
	public void puzzleCompleted(){
		currentQuestionAnswered();
	}

    
    /**
     * Views drop events while a page transition is pending.
     */
    @Override
    public boolean shouldProcessEvent() {
        return !waitForTransitionEnd;
    }

	/**
	 * Drawing is the signal that question audio may start.
	 */
	@Override
	public void drawingStarted() {
		isDrawingStarted = true;
		startAudio();
	}

	public String getScoreString() {
		return scoreCounter.getScoreString();
	}

}
