package com.alvovan.lib.repository;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * API for working managing with local games on device
 */
public class Repository extends StateObservable implements Observer {

	/**
	 * The single shared instance; it is null until initWithContext runs and again after finilize.
	 */
	private static Repository sharedRepository;
	static String SRC_FOLDER = "PreInstalledAlbums";

	private SettingsWrapper settingWrapper;
	private ErrorType currentErrorType = ErrorType.NO_ERROR;

	/**
	 * @return return current shared object of repository
	 */
	public static Repository getInstance(){
		return sharedRepository;
	}

	/**
	 * Initialize repository with context
	 * @param context app context
	 */
	public static void initWithContext(Context context){
		// Each call builds a new instance with its own SettingsWrapper, replacing whatever
		// instance was shared before.
		sharedRepository = new Repository(context);
	}

	private Repository(Context context){
		settingWrapper = new SettingsWrapper(context);
		// Registering as observer before loading assets lets the notifications fired by that
		// loading reach update.
		settingWrapper.addObserver(this);
		loadAssetsIfNeeded(context);
	}

	/**
	 * Assets are unpacked only on first start or after a version change. A null or empty list
	 * marks the repository ASSETS_EMPTY and LOADING_FAILED.
	 */
	private void loadAssetsIfNeeded(Context context) {
		if(settingWrapper.isFirstTimeStart() || settingWrapper.isVersionChanged()){
			setCurrentState(State.LOADING);
			List<AssetsGameArchive> list = settingWrapper.loadPreInstalledAlbumsXml(context);
			if (list!=null&&list.size()!=0){
				for (AssetsGameArchive game : list) {
					game.addObserver(this);
				}
			}
			else {
				currentErrorType = ErrorType.ASSETS_EMPTY;
				Log.d("Repository","LOADING_FAILED list empty");
				setCurrentState(State.LOADING_FAILED);
			}

		}
	}
	
	public void addTestDownload() {

		GameMetaInfo metaInfo = new GameMetaInfo();
		metaInfo.authorId = "authorId";
		metaInfo.filePath = "https://downloads.example/UID_00000000-0000-0000-0000-000000000000/game.ttb";
		metaInfo.storePk = "100500";
		metaInfo.productId = "productId" + " " + Math.random();
		metaInfo.transactionId = "transactionId";

		addDownload(metaInfo);
	}

	/**
	 * create or load gamebundle
	 * @param filepath path of gamebundle
	 * @return true if created or updated, false if not exists
	 */
	public boolean createOrUpdateGame(String filepath) {
		 boolean result = settingWrapper.createOrUpdateGame(filepath);
		 if (result){
			 setCurrentState(State.LOADED);
		 }
        return result;
	}

	/**
	 * Starts download of game
	 * @param gameMetaInfo information about game
	 */
	public void addDownload(GameMetaInfo gameMetaInfo) {
		settingWrapper.addDownload(gameMetaInfo);
	}

	/**
	 * 
	 * @return list of loaded and loading games in repository
	 */
	public List<Game> getItems() {
		// Returns a copy, so callers may iterate or remove entries without touching the list kept
		// by the wrapper.
		return new ArrayList<>(settingWrapper.getItems());
	}

	/**
	 * Get game from repository
	 * @param path path in repository
	 * @return instance of {@link {@link Game}} if it contains in repository or <code>null</code> if not found
	 */
	public Game getItem(String path) {
		for (Game item : getItems()) {
			if (item.path.equals(path)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Get game preceding the one with path specified.
	 * If path specified not exists or is the first one the first item will be returned
	 * @param path last game path or <code>null<code> as start up value
	 * @return instance of {@link {@link Game}}
	 */
	public Game getNextItem(String path) {
		// Requires at least one item, because get(0) throws on an empty list. For items A, B, C:
		// path C gives B, path A gives A, and an unknown or null path gives A.
		Game prev = getItems().get(0);
		for (Game item : getItems()) {
			if (item.path.equals(path)) {
				return prev;
			}
			prev=item;
		}
		return getItems().get(0);
	}

	/**
	 * Get game match store pk if such game exists in repository
	 * @param storePk pk of game
	 * @return instance of {@link {@link Game}} if it contains in repository or <code>null</code> if not found
	 */
	public Game getItemByStorePK(String storePk) {
		for (Game item : getItems()) {
			// Items without meta info or store pk are skipped rather than compared.
			if (item.metaInfo!=null&&item.metaInfo.storePk!=null&&
					item.metaInfo.storePk.equals(storePk)) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		// The repository has no loading task of its own, so prepareAsync on it starts nothing.
		return null;
	}

	/**
	 * A failed asset archive fails the whole repository. Otherwise the state is recomputed only
	 * once no asset archive is still loading.
	 */
	public void update(Observable sender, Object data) {
		if (AssetsGameArchive.class.isInstance(sender)) {
			AssetsGameArchive game = (AssetsGameArchive) sender;
			if (game.isLoadingFailed()) {
				sharedRepository.currentErrorType = ErrorType.UNKNOWN;
				Log.d("Repository","LOADING_FAILED game.isLoadingFailed()"+game.path);
				setCurrentState(State.LOADING_FAILED);
			}
			else if (!settingWrapper.hasLoadingAssets()) {
				updateLoadingStateDueToGames();
			}
		}
		else if(sender==settingWrapper) {
			if (!settingWrapper.hasLoadingAssets()) {
                updateLoadingStateDueToGames();
			}

		}
	}

	/**
	 * 
	 * @return "," separated list of store ids of currently installed games
	 */
	public String getInstalledGamesStoreIds() {
		List<Game> installedGames = getItems();
		String installedGamesIds = "";
		
		if (installedGames.size() != 0) {
			StringBuilder stringBuilder = new StringBuilder();
			// Taking the first pk before the loop avoids a leading comma; pks 12, 34 and 56 give
			// "12,34,56". Removing from the copy leaves the stored list untouched.
			stringBuilder.append(installedGames.remove(0).metaInfo.storePk);
			for (Game game : installedGames) {
				stringBuilder.append(",");
				stringBuilder.append(game.metaInfo.storePk);
			}
			installedGamesIds = stringBuilder.toString();
		}

		return installedGamesIds;
	}

	/**
	 * Starts loading games that have not started yet. The state is LOADED only when every game is
	 * loaded, and an empty list gives LOADED. A failed game is removed and its download initiated
	 * again.
	 */
	private void updateLoadingStateDueToGames() {
        boolean result = true;
        for (Game game : getItems()) {
            if (game.isNotLoaded()) {
                game.prepareAsync(false);
            }

            result = result && game.isLoaded();

            if (game.isLoadingFailed()) {
                Log.d("Repository","LOADING_FAILED game.isLoadingFailed() updateLoadingStateDueToGames"+game.getPath());
                deleteGame(game);
                game.metaInfo.initiateDownload();
            }

        }
        setCurrentState(result?State.LOADED:State.LOADING);
	}

	/**
	 * When you done with repository you must call {@link #finilize()}
	 */
	public static void finilize() {
		// Observers are dropped before the instance is released, so exists() returns false
		// afterwards.
		if (sharedRepository!=null){
			sharedRepository.deleteObservers();
		}
		sharedRepository = null;
		
	}

	public static void deleteObserverStatic(Observer observer) {
		if (sharedRepository!=null){
			sharedRepository.deleteObserver(observer);
		}
	}

	/**
	 * Check if repository is exists
	 * @return <code>true</code> if repository is exists <code>false</code> if not
	 */
	public static boolean exists() {
		return sharedRepository!=null;
	}

	public ErrorType getCurrentErrorType() {
		return currentErrorType;
	}

	public enum ErrorType{
		NO_ERROR,
		UNKNOWN,
		ASSETS_EMPTY
	}

    /**
     * Delete game from repository
     * @param game game to delete
     */
    public void deleteGame(Game game) {
        settingWrapper.deleteGame(game);
    }

    /**
     * Delete game from repository
     * @param path path of game
     */
    public void deleteGame(String path) {
        Game game = getItem(path);
        if (game != null) {
            deleteGame(game);
        }
    }

	public boolean isInstalling() {
		return settingWrapper.isInstalling();
	}

	public void gameIsUploaded(Game game, String storePk) {
		settingWrapper.gameIsUploaded(game,storePk);
	}
}
