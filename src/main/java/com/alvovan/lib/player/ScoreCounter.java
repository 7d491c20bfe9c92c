/*
 * Keeps the score for one play session of a game. Per-question arrays, sized to the game's
 * question count and indexed through game.getIndexOfAction, record whether each question was
 * answered, how many mistakes it cost and how many seconds it took. setCurrentAction must be
 * called before decreaceResult, puzzleReleased or answerCurrentQuestion, because these read the
 * current action and its start time. calculateResults turns the arrays into a total and saves any
 * new best result through Utils.
 */
package com.alvovan.lib.player;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.utils.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
class ScoreCounter {
    /**
     * A scored question is worth MAX_SCORE minus its mistakes, and it never drops below MIN_SCORE.
     */
    private static final int MAX_SCORE = 3;
    private static final int MIN_SCORE = 1;

    private Game game;
    private Action currentAction;

    private boolean[] questionsAnswers;
    private int[] secondsByQuestion;
    /**
     * decreaceResult caps this at MAX_SCORE - MIN_SCORE, which is 2.
     */
    private int[] mistakesByQuestion; //count

    private int bestResult;
    private int currentPuzzleCounter;
    private int currentResult;

    private Date currentActionDate;
    private HashSet<String> shapesByQuestion;

    private Context context;

    @SuppressWarnings("WeakerAccess")
    public ScoreCounter(Game game, Context context) {
        this.game = game;
        this.context = context;
        // Read once here; after that, only calculateResults changes it.
        bestResult = Utils.bestResultForGame(context, game.getPath());
        resetScore();
    }

    //---Manual scoreboard---
    //=======================


    @SuppressWarnings("WeakerAccess")
    public int bestResult() {
        return bestResult;
    }

    public int perfectResult() {
        return game.getScoredQuestionsCount() * MAX_SCORE;
    }

    public Pair<Integer, Boolean> calculateResults() {
        int result = 0;
        for (int i = 0; i < questionsAnswers.length; i++) {
            Log.d("ScoreCounter", "questionsAnswers   " + i + " " + questionsAnswers[i]);
            Log.d("ScoreCounter", "mistakesByQuestion " + i + " " + mistakesByQuestion[i]);
            if (questionsAnswers[i]) {
                // For example, a question answered with one mistake adds 3 - 1 = 2; an unanswered
                // question adds nothing, however many mistakes it has.
                result += MAX_SCORE - mistakesByQuestion[i];
            }
        }

        // The test is strictly greater, so equalling the best result neither saves it nor reports
        // a new best.
        Boolean theBestResultNow = result > bestResult;

        if (theBestResultNow) {
            bestResult = result;
            Utils.setBestResultForGame(context, game.getPath(), bestResult);
        }

        return new Pair<>(result, theBestResultNow);
    }

    public void resetScore() {
        questionsAnswers = new boolean[game.getQuestionsCount()];
        mistakesByQuestion = new int[game.getQuestionsCount()];
        secondsByQuestion = new int[game.getQuestionsCount()];
        shapesByQuestion = new HashSet<>();

        for (int i = 0; i < questionsAnswers.length; i++) {
            questionsAnswers[i] = false;
            mistakesByQuestion[i] = 0;
            // -1 marks a question with no recorded time and shows up as :-1 in the score string.
            secondsByQuestion[i] = -1;
        }
    }


    //---Per question scoreboard---
    //===============================
    public void resetResult() {
        // The running score for the current question, counting down from 3 to 1.
        currentResult = MAX_SCORE;
        currentPuzzleCounter = 0;

        currentActionDate = new Date();
    }

    public boolean decreaceResult() {
        // Actions that do not count score never lose points and report no decrease.
        if (!currentAction.shouldCountScore()) return false;

        int ind = game.getIndexOfAction(currentAction);
        int old = mistakesByQuestion[ind];
        int oldResult = currentResult;

        currentPuzzleCounter = 0;
        currentResult--;
        currentResult = currentResult > MIN_SCORE ? currentResult : MIN_SCORE;

        // Tracing old mistakes: 0 becomes 1 and 1 becomes 2; at 2, 3 - 2 is not above 1, so the
        // count stays. The method then returns true only if currentResult actually dropped.
        if (MAX_SCORE - old > MIN_SCORE) { //increase only while score stays above the minimum
            mistakesByQuestion[ind] = old + 1;
        } else if (oldResult == currentResult) {
            return false;
        }

        return true;
    }

    public int currentResult() {
        return currentResult;
    }

    public void answerCurrentQuestion() {
        int ind = game.getIndexOfAction(currentAction);
        // Whole seconds since setCurrentAction, with the fraction truncated; the time is stored
        // for every action, but only scored actions are marked answered.
        secondsByQuestion[ind] = (int) ((new Date().getTime() - currentActionDate.getTime()) / 1000);

        if (currentAction.shouldCountScore()) {
            questionsAnswers[ind] = true;
        }
    }

    public void setCurrentAction(Action currentAction) {
        this.currentAction = currentAction;
        resetResult();
    }

    @SuppressWarnings("WeakerAccess")
    public int answeredQuestionsCount(List<? extends Action> questions) {
        int counter = 0;
        for (Action action : questions) {
            if (action.shouldCountScore()) {
                int ind = game.getIndexOfAction(action);
                counter += (questionsAnswers[ind] ? 1 : 0);
            }
        }
        return counter;
    }

    public boolean puzzleReleased(boolean answered) {
        boolean decreaced = false;

        //ignore puzzle release if user answered question!
        if (!answered) {
            // While the score is full, the first release costs a point at once. After that, a
            // point is lost once releases since the last decrease reach half the ready shapes:
            // with 6 shapes the third release costs one; with 0 or 1 shape every release does.
            if (currentResult == MAX_SCORE) { //allow long "first" piece play
                decreaced = decreaceResult();
            } else {
                int puzzleCountHalf = currentAction.getReadyShapes().size() / 2; //allow half puzzle playing without mistake!
                currentPuzzleCounter++;
                if (currentPuzzleCounter >= puzzleCountHalf) { //user history with one puzzle
                    decreaced = decreaceResult();
                }
            }
        }

        return decreaced;
    }

    //---Debug Part
    public void shapeTapped(Shape shape) {
        // Tapped shapes collect over the whole session and are keyed by the path of their first
        // recording, so shapes that share that path count as one.
        shapesByQuestion.add(keyForShape(shape));
    }

    private String keyForShape(Shape shape) {
        return shape.getFilePathFirstRecording();
    }

    //------------------------------------------------

    public String getScoreString() {
        String summary = "";
        List<? extends Photo> pictures = game.getAlbum().getReadyPhotos();

        for (Photo picture : pictures) {
            summary += photoScoreSummaryString(picture);
            // Adds a period between photos but not after the last one.
            if (pictures.indexOf(picture) < pictures.size() - 1) { //not last object - add pause
                summary += ".";
            }
        }
        return summary;
    }

    private String photoScoreSummaryString(Photo picture) {
        String s = picture.getEngineType().getEngineTypeMarker();
        // An empty engine marker falls back to Q.
        if (s.isEmpty()) s = "Q";
        String summary = "";

        //noinspection Convert2streamapi
        for (Action action : picture.getActions()) {
            if (summary.length() > 0) summary += ","; //not first object add "," delimiter

            summary += s;

            int ind = game.getIndexOfAction(action);
            int questionScore = 0;

            // Each entry is marker, number, colon, seconds, e.g. Q2:15. The number is the mistake
            // count for actions with no shapes; otherwise it is how many of the action's shapes
            // were tapped this session.
            if (action.getReadyShapes() == null || action.getReadyShapes().size() == 0) {    //without question
                questionScore = mistakesByQuestion[ind];
            } else {
                for (Shape shape : action.getReadyShapes()) {
                    String key = keyForShape(shape);
                    if (shapesByQuestion.contains(key)) {
                        questionScore++;
                    }
                }
            }

            summary += questionScore + ":" + secondsByQuestion[ind];
        }

        return summary;
    }
}
