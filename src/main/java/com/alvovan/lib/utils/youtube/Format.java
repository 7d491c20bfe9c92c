package com.alvovan.lib.utils.youtube;

/**
 * This class represents YouTube formats of a video, as read from the fmt_list string
 *
 */
public class Format {

	protected int mId;

	/**
	 * Creates a new Format instance from youtube's format definition string-
	 */
	public Format(String pFormatString) {
		// Only the text before the first '/' is used. A non-numeric id throws
		// NumberFormatException.
		mId = Integer.parseInt(pFormatString.split("/")[0]);
	}

	public Format(int pId){
		mId = pId;
	}

	/**
	 * Returns the YouTube format id.
	 */
	public int getId() {
		return mId;
	}

	@Override
	public boolean equals(Object pObject)
	{
		return pObject instanceof Format && ((Format)pObject).mId == this.mId;
	}

}
