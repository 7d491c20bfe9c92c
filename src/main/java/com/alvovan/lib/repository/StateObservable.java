package com.alvovan.lib.repository;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;

/**
 * Observable that have loading mechanism
 */
@SuppressLint("NewApi")
public abstract class StateObservable extends Observable {

	private State currentState = State.NOT_LOADED;
	/**
	 * Progress is reset to 1.0 whenever the state is set without an explicit value.
	 */
	private Float progress= 1.0f;
	private LoadingTask loadingTask;

	/**
	 * State of object
	 * 
	 */
	public enum State {
		/**
		 * Default state, object is not loaded
		 */
		NOT_LOADED,
		/**
		 * Object is currently loading
		 */
		LOADING,
		/**
		 * Object has been loaded and ready for use
		 */
		LOADED,
		LOADING_FAILED,
	}

	public State getCurrentState() {
		return currentState;
	}

	public Float getCurrentProgress() {
		return progress;
	}

	protected final void setCurrentState(State state) {
		currentState = state;
		progress = 1.0f;
		setChanged();
		notifyObservers(null);
	}

	protected final void setCurrentState(State state, Float progress) {
		currentState = state;
		this.progress = progress;
		setChanged();
		notifyObservers(null);
	}

	/**
	 * Returns false when already loaded, meaning there is nothing to do. Throws while loading.
	 * Returns true for NOT_LOADED and LOADING_FAILED.
	 */
	protected boolean validateState(){
		if (isLoaded()) {
			return false;
		}

		if (getCurrentState() == State.LOADING) {
			throw new IllegalStateException();
		}

		return true;
	}
	protected void setLoading() {
		setCurrentState(State.LOADING);
	}

	protected void setLoadingFailed() {
		setCurrentState(State.LOADING_FAILED);
	}

	protected void setLoaded() {
		setCurrentState(State.LOADED);
	}

	/**
	 * @return <code>true</code> if object is loaded otherwise <code>false</code>
	 */
	public boolean isLoaded() {
		return getCurrentState() == State.LOADED;
	}

	public boolean isLoadingFailed() {
		return getCurrentState() == State.LOADING_FAILED;
	}

	/**
	 * @return <code>true</code> if object is loading otherwise <code>false</code>
	 */
	public boolean isLoading() {
		return getCurrentState() == State.LOADING;
	}

	/**
	 * @return <code>true</code> if object is not loaded otherwise
	 *         <code>false</code>
	 */
	public boolean isNotLoaded() {
		return getCurrentState() == State.NOT_LOADED;
	}

	/**
	 * Subclass must define and return task for loading object
	 * 
	 * @return task for loading object
	 */
	protected abstract LoadingTask createLoadingTask();

	/**
	 * Task for loading object asynchronously
	 * 
	 */
	public abstract class LoadingTask extends AsyncTask<Void, Float, State> {

		protected final StateObservable target;

		public LoadingTask(StateObservable target) {
			super();
			this.target = target;
		}

		@Override
		protected void onPreExecute() {
			target.setCurrentState(State.LOADING, 0f);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(State result) {
			Log.d("LoadingTask","onPostExecute "+result);
			target.setCurrentState(result, 1f);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			target.setCurrentState(State.NOT_LOADED);
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			target.setCurrentState(State.LOADING, values[0]);
			super.onProgressUpdate(values);
		}

	}

	/**
	 * The task is created once per object and reused until cancelLoadingTask or removeLoadingTask
	 * clears it.
	 */
	protected LoadingTask getLoadingTask(){
		if (loadingTask==null){
			synchronized (this){
				if (loadingTask==null){
					loadingTask = createLoadingTask();
				}
			}
		}
		return loadingTask;
	}

	/**
	 * Start loading asynchronous using {@link LoadingTask} created in {@link #createLoadingTask()}
	 * 
	 * @return the {@link LoadingTask} of this object or <code>null</code> if
	 *         none was created
	 */
	public LoadingTask prepareAsync() {
		LoadingTask loadingTask = getLoadingTask();
		try {
			// An AsyncTask runs at most once, so only a PENDING task is started; a finished task
			// stays finished until cleared. From API 11 onward the task runs on the pool executor
			// instead of the serial default.
			if (loadingTask != null&&loadingTask.getStatus()==AsyncTask.Status.PENDING) {
				if (Build.VERSION.SDK_INT >= 11){
					loadingTask.executeOnExecutor(getExecutor());
				}
				else{
					loadingTask.execute();
				}
			}
		}
		catch (IllegalStateException e){
			//calling execute most than once
		}
		return loadingTask;
	}

	protected Executor getExecutor(){
		return AsyncTask.THREAD_POOL_EXECUTOR;
	}
	protected void removeLoadingTask() {
		loadingTask = null;
	}

	/**
	 * Only a running task is cancelled, but the reference is always dropped, so the next
	 * prepareAsync creates a fresh task.
	 */
	public void cancelLoadingTask(){
		if (loadingTask!=null){
			if (loadingTask.getStatus()==AsyncTask.Status.RUNNING)
			{
				loadingTask.cancel(true);
			}

		}
		loadingTask = null;
	}

	/**
	 * This method wraps the usual addObserver
	 * and adds additional indirection in a weak reference
	 * this is useful to avoid repository to retain strong references
	 * to observer objects like activities and views
	 * this mechanism is less controllable (less predictable), but adds extra protection against leaks
	 * @param observer
	 */
	public void addWeakObserver(final Observer observer)
	{
		// The wrapper removes itself once the observer has been collected. Passing the original
		// observer to deleteObserver does not remove this wrapper.
		addObserver(new Observer() {
			final WeakReference<Observer> ref = new WeakReference<Observer>(observer);
			@Override
			public void update(Observable observable, Object data)
			{
				if (ref.get() != null)
					ref.get().update(observable, data);
				else
					observable.deleteObserver(this);
			}
		});
	}
}
