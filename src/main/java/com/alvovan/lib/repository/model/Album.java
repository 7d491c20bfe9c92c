/*
 * Holds an album of photos plus metadata such as dates, ids, order, cover type and music file, and
 * tracks which photos are ready. The ready list is derived from the photo list at construction and
 * again at the end of background loading. That loading prepares the photos one by one and reports
 * progress as a fraction. getPhotoIndexForLink converts a position in the full list into a
 * position in the ready list.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Album extends StateObservable
{
	
	public static final String PLIST_PATH = "albumModal.plist";
	public static final Double DOC_VERSION = 1.4;
	public static final String SHARE_IMAGE_PATH = "shareImage."+Settings.getOpacityImageExtension();

	protected String name;
	protected List<? extends Photo> photos;
	protected ArrayList<Photo> readyPhotos;
	protected String folderPath;
	protected Date date;
	protected Date uploadDate;
	protected Date modifiedDate;
	protected String uniqueId;
	protected String originID;
	protected Integer order;
	protected Integer coverType;
	protected Double docVersion;
	protected boolean isRetina;
	protected String musicFile;

	/**
	 * A null name becomes an empty string. photos may be null, which gives an empty ready list.
	 * The ready list is a snapshot, so later changes in photo readiness need another
	 * generateReadyPhotos call.
	 */
	public Album (String name, List<? extends Photo> photos, boolean isRetina) 
	{
		this.name = "";
		if(name != null)
		{
			this.name = name;
		}
		this.folderPath = "";
		this.originID = "";
		this.order = 0;
		this.coverType = 0;
		this.docVersion = DOC_VERSION;
		this.photos = photos;
		this.musicFile = "";
		
		generateReadyPhotos();

		this.isRetina = isRetina;
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list handed out earlier by getReadyPhotos
	 * keeps its old contents.
	 */
	protected void generateReadyPhotos() 
	{
		readyPhotos = new ArrayList<Photo>();
		if (photos != null)
		{
		    for (Photo p : photos)
		    {
		        if (p.isReady())
		        {
		            readyPhotos.add(p);
		        }
		    }
		}
	}

	public String getName() 
	{
		return name;
	}
	
	public List<? extends Photo> getPhotos()
	{
		return photos;
	}
	
	public List<? extends Photo> getReadyPhotos() 
	{
		return readyPhotos;
	}

	@Override
	protected LoadingTask createLoadingTask() 
	{
		return new StateObservable.LoadingTask(this)
		{
			@Override
			protected State doInBackground(Void... params)
			{
				State state;
				Log.d(getName(), "doInBackground");
				state = State.LOADED;
				LoadingTask loadingTask;
				float currentPhotoNumber = 0f;
				// Loading requires a non-null photo list.
				float totalPhotosCount = getPhotos().size();
				
				// Photos load strictly in order: each prepareAsync task is awaited with get before
				// the next one starts.
				for (Photo photo : getPhotos()) 
				{
				    currentPhotoNumber ++;
				    loadingTask = photo.prepareAsync();
				    try {
					Log.d(getName(), "Loading photo #" + Float.toString(currentPhotoNumber) + "/" + Float.toString(getPhotos().size()));
					state = loadingTask.get();
				    } catch (InterruptedException e) {
					state = State.LOADING_FAILED;
					e.printStackTrace();
				    } catch (ExecutionException e) {
					state = State.LOADING_FAILED;
					e.printStackTrace();
				    }
				    Log.d(getName(), "result=  " + state);
				    // Progress is published only after a photo loads, as current/total; with 4
				    // photos the third success publishes 0.75. The returned state is that of the
				    // last photo tried.
				    if (state != State.LOADED) {
					// break on the first failed
					break;
				    }
				    
					Log.d(getName(), "publishing progress " + Float.toString(currentPhotoNumber / totalPhotosCount));
					publishProgress(currentPhotoNumber / totalPhotosCount); 
				}
				// Runs even after a failure, so photos that loaded before it become ready.
				generateReadyPhotos();

				return state;
			}
		};

	}
	
	public boolean isRetina()
	{
		return isRetina;
	}

	public Integer getOrder()
	{
		return order;
	}
	
	public void setOrder(Integer time)
	{
		this.order = time;
	}
	
	public Integer getCoverType() 
	{
		return coverType;
	}

	public void setCoverType(Integer coverType) 
	{
		this.coverType = coverType;
	}

	/**
	 * True as soon as one photo is ready; it checks live readiness rather than the cached ready
	 * list.
	 */
	public boolean isReadyToPlay() 
	{
		if (getPhotos() != null)
		{
			for (Photo photo : getPhotos())
			{
				if (photo.isReady())
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public String getMusicFile() 
	{
		return musicFile;
	}
	
	public void setMusicFile(String musicFile) 
	{
		this.musicFile = musicFile;
	}

	public void setName(String newName) 
	{
		name = newName;
	}

	public void setOriginID(String originID)
	{
		this.originID  = originID ;
	}

	public String getOriginID() 
	{
		return originID;
	}

	public Date getDate() 
	{
		return date;
	}

	public void setDate(Date date) 
	{
		this.date = date;
	}

	public Date getUploadDate() 
	{
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) 
	{
		this.uploadDate = uploadDate;
	}

	public Date getModifiedDate() 
	{
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) 
	{
		this.modifiedDate = modifiedDate;
	}
	public String getUniqueId() 
	{
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) 
	{
		this.uniqueId = uniqueId;
	}

	public String getFolderPath()
	{
		return folderPath;
	}

	public void setFolderPath(String folderPath) 
	{
		this.folderPath = folderPath;
	}

	public Double getDocVersion()
	{
		return docVersion;
	}

	public void setDocVersion(Double docVersion) 
	{
		this.docVersion = docVersion;
	}
	
	/**
	 * Returns -1 when link is -1, when it is not below the photo count, or when the linked photo
	 * is not ready. For example, photos [A, B, C] with only B not ready give the ready list [A,
	 * C], so link 2 maps to 1.
	 */
	public int getPhotoIndexForLink(int link)
	{
		int photoIndex = -1;
		if (link != -1 && link < getPhotos().size())
		{
			Photo page = getPhotos().get(link);
			photoIndex = getReadyPhotos().indexOf(page);
		}
		
		return photoIndex;
	}
}
