/*
 * Abstract step in an ordered sequence that is also a StateObservable. Subclasses must supply
 * getOrder and isCompleted and may override the other hooks, whose defaults describe a step with
 * no intro, video, photo link, scoring or special mode.
 */
package com.alvovan.lib.repository.model;

import android.util.Pair;

import com.alvovan.lib.repository.StateObservable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class Action extends StateObservable implements Comparable<Action> 
{

    /**
     * Returns 0 when both orders are the same Integer object or this order is null; otherwise uses
     * Integer.compareTo on the two orders.
     */
    @Override
    public int compareTo(Action another) 
    {
        if (getOrder() == another.getOrder() || getOrder()==null)
        {
            return 0;
        }
        else
        {
            return (getOrder()).compareTo((another).getOrder());
        }
    }
	
	public abstract Integer getOrder();


	public abstract boolean isCompleted();

	public String getIntroRecordingPath()
	{
		return null;
	}
	
	public String getAudioRightAnswerPath()
	{
		return null;
	}
	
	public String getAudioWrongAnswerPath()
	{
		return null;
	}
	
	public boolean shouldShowExitCorner() 
	{
		return false;
	}
	
	public boolean shouldGoNextAfterQuestionFinishPlaying()
	{
		return false;
	}
	
	public int getLinkToPhoto()
	{
		return -1;
	}
	
	/**
	 * The default of -1 means no link, so only an override that returns an index of 0 or more
	 * turns this on.
	 */
	public boolean shouldLinkToPhoto()
	{
		return getLinkToPhoto() >= 0;
	}
	
	public boolean shouldRepeatQuestion()
	{
		return true;
	}
	
	public boolean shouldPlayVideo()
	{
		return false;
	}
	
	public List<Point> getPoints()
	{
		return new ArrayList<Point>();
	}
	
	public String getVideoURL()
	{
		return null;
	}
	
	public Pair<Float, Float> getVideoTimeFrame()
	{
		return null;
	}
	
	public List<? extends Shape> getReadyShapes()
	{
		return null;
	}
	
	public boolean shouldCountScore()
	{
		return false;
	}
	
	public boolean isSoundFunMode() 
	{
		return false;
	}
	
	public boolean isSoundFlatMode() 
	{
		return false;
	}

	public boolean isPuzzleMode() 
	{
		return false;
	}
	
	public boolean isFunMode()
	{
		return false;
	}
	
	public boolean isEasyMode()
	{
		return false;
	}
	
	/**
	 * True only when a path is given and a file exists there, so a configured but absent recording
	 * counts as no intro.
	 */
	public boolean hasIntro()
	{
		return getIntroRecordingPath() != null && new File(getIntroRecordingPath()).exists();
	}
}
