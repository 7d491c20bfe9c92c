/*
 * Keeps the device's list of games, stored in ComplexPreferences, and reports every change to its
 * own observers, among them Repository. On the first start, or when the app version changes, the
 * constructor wipes the stored list and the repository folder; loadPreInstalledAlbumsXml then
 * unpacks the bundled asset archives, and each one joins the list as its Game is parsed. Downloads
 * and games created from files are appended to the same list, which is saved after each change. A
 * deleted game's file is removed by a background thread only after the Game object itself has been
 * garbage collected.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.repository.model.ArchivedGame;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.loader.GameFastLoadFromXml;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class SettingsWrapper extends Observable implements Observer  {

	private static final String SETTINGS_KEY = "SettingsWrapper_SETTINGS_KEY";
	private static final String FILES_LOADED_KEY = "FILES_LOADED_KEY";
	private static final String APP_VERSION_KEY = "APP_VERSION_KEY";
	/**
	 * Set by every constructor call; it stays null until a SettingsWrapper is built, and
	 * pathForFile and the asset destinations are built from it.
	 */
	public static String DESTINATION_FOLDER;

	/**
	 * Gson needs this token because the generic element type is erased at runtime; the same type
	 * is used both to save and to load the list.
	 */
	private Type collectionType = new TypeToken<ArrayList<Game>>() {}.getType();

	private ArrayList<Game> items = new ArrayList<Game>();
	private final static String PRE_INSTALLED_ALBUMS_INFO_PLIST = Repository.SRC_FOLDER + File.separator + "PreInstalledAlbums.plist";
	private final static String TEXT_OVERRIDE_INFO_PLIST = Repository.SRC_FOLDER + File.separator + "TextOverride.plist";
	private static final String TEXT_TITLE = "kTextSheet_productTagLine_withAppName";
	private static final String TEXT_SUBJECT = "kTextSheet_shareTheApp_subject";
	private static final String TEXT_BODY = "kTextSheet_shareTheApp_body";
	/**
	 * Archives still unpacking; an archive is removed only once it reaches LOADED, and when the
	 * list becomes empty the first-start flags are written.
	 */
	private ArrayList<AssetsGameArchive> assetsInLoading = new ArrayList<AssetsGameArchive>();

	/**
	 * Maps each phantom reference to the file path to delete; the map is the lock shared by
	 * deleteGame and the queue thread.
	 */
	HashMap<PhantomReference<Game>, String> gamesToDelete = new HashMap<PhantomReference<Game>, String>();
	ReferenceQueue<Game> refQueue = new ReferenceQueue<Game>();

	public SettingsWrapper(Context context) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("SettingsWrapper need context for initialization");
		}
		// The order matters: the folder must be set before cleanup deletes it, preferences must be
		// initialised before the first-start and version checks read them, and cleanup must remove
		// the stored list before it is loaded, so a fresh start begins with an empty list.
		String root = context.getFilesDir().getAbsolutePath();
		Log.d("Repository", "using getFilesDir");
		DESTINATION_FOLDER = root + File.separator + "repository";
		ComplexPreferences.initWithContext(context,"SettingsWrapper",Context.MODE_PRIVATE);
		cleanupFilesForderIfNeeded(context);
		loadCurrentListFromPreferences();
		createQueueListenerThread();
	}

	private void cleanupFilesForderIfNeeded(Context context) {
		// isVersionChanged returns true whenever ConnectionManager.VERSION is null, so in that
		// case the stored list and the folders are wiped on every start.
		if (isFirstTimeStart()||isVersionChanged()) {

			ComplexPreferences.getInstance().removeObject(SETTINGS_KEY);
			ComplexPreferences.getInstance().commit();
			Utils.deleteCoverImage(context);
			Utils.deleteGameDataFolder(context);
			Log.d("Utils","isLoadingFilesFinished false");
			Utils.deleteRecursive(new File(DESTINATION_FOLDER));
			File rootPathFile = new File(DESTINATION_FOLDER);
			Log.d("Utils","creating root path " + rootPathFile.getAbsolutePath());
			rootPathFile.mkdirs();
			Log.d("Utils","creating root path finished" + rootPathFile.exists());
		}
	}

	/**
	 * @return <code>false</code> only if the stored app version equals the current one
	 */
	public boolean isVersionChanged() {
		// A missing stored version, or one that differs from the current one, counts as changed.
		if (ConnectionManager.VERSION!=null) {
			String version = ComplexPreferences.getInstance().getObject(APP_VERSION_KEY, String.class);
			if (version==null||!version.equals(ConnectionManager.VERSION)){
				Log.i("SettingsWrapper", "Another version detected");
				return true;
			}
			else {
				Log.i("SettingsWrapper", "Same version detected");
				return false;
			}
		}
		return true;
	}
	public boolean isFirstTimeStart() {

		// A value that was never written counts as a first start; the flag is written only after
		// the last asset archive has finished.
		Boolean filesLoaded =
				ComplexPreferences.getInstance().getObject(FILES_LOADED_KEY, Boolean.class);

		if (filesLoaded==null||!filesLoaded) {
			return true;
		}
		return false;
	}

	/**
	 * Each dictionary in the plist array becomes one GameMetaInfo and one AssetsGameArchive, whose
	 * unpacking starts at once. If the main plist cannot be read or parsed, the method returns
	 * null, which Repository records as ASSETS_EMPTY.
	 */
	public List<AssetsGameArchive> loadPreInstalledAlbumsXml(Context context) {

		try {
			String xml = Utils.loadFileFromAssets(context, PRE_INSTALLED_ALBUMS_INFO_PLIST);

			// Parsing the XML
			List<Map<String, Object>> preInstalledAlbums = (List<Map<String, Object>>) Plist.objectFromXml(xml);

			String overridenTitle = "";
            String overridenSubject = "";
            String overridenBody = "";
            // The text-override plist is optional: any failure leaves the three texts as empty
            // strings, and a key that is absent from the file yields null.
            try {
                String xmlTexts = Utils.loadFileFromAssets(context, TEXT_OVERRIDE_INFO_PLIST);
                Map<String, String> object = (Map<String, String>) Plist.objectFromXml(xmlTexts);
                overridenTitle = object.get(TEXT_TITLE);
                overridenSubject = object.get(TEXT_SUBJECT);
                overridenBody = object.get(TEXT_BODY);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
			List<AssetsGameArchive> assetsGames = new ArrayList<AssetsGameArchive>();
			for (Map<String, Object> documentElementMap : preInstalledAlbums) {
				//value of key is type of entry that exists in xml plist
				GameMetaInfo gameMetaInfo = new GameMetaInfo();
				gameMetaInfo.filePath = (String) documentElementMap.get("filePath");
				gameMetaInfo.productId = (String) documentElementMap.get("productId");
				gameMetaInfo.transactionId = (String) documentElementMap.get("transactionId");
				gameMetaInfo.storePk = (String) documentElementMap.get("storePk");
				gameMetaInfo.authorId = (String) documentElementMap.get("authorId");

                gameMetaInfo.overridenTitle = overridenTitle;
                gameMetaInfo.overridenSubject = overridenSubject;
                gameMetaInfo.overridenBody = overridenBody;

				// For example, productId "abc" unpacks to DESTINATION_FOLDER/abc.gamebundle.
				String nameInDestination = DESTINATION_FOLDER + File.separator + gameMetaInfo.productId + ".gamebundle";


				AssetFileDescriptor assetFileDescriptor = null;
				try {
					// openFd works only for uncompressed assets; when it fails, the archive is
					// built from the AssetManager and path instead.
					assetFileDescriptor = context.getAssets().openFd(gameMetaInfo.filePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("loadPreInstalledAlbums","loadPreInstalledAlbums "+gameMetaInfo.filePath+" are not exists. Check assets of project");
				}


				AssetsGameArchive assetsGameArchive;

				if (assetFileDescriptor!=null){
					assetsGameArchive = new AssetsGameArchive(assetFileDescriptor,nameInDestination);
				}
				else {
					assetsGameArchive = new AssetsGameArchive(context.getAssets(),gameMetaInfo.filePath,nameInDestination);
				}

				assetsGameArchive.metaInfo = gameMetaInfo;

				assetsGames.add(assetsGameArchive);
				// The observer is registered and the archive is tracked before prepareAsync, so no
				// state change is missed and hasLoadingAssets is already true while the archive
				// loads.
				assetsGameArchive.addObserver(this);
				assetsInLoading.add(assetsGameArchive);
				assetsGameArchive.prepareAsync();

			}
			return assetsGames;

		} catch (XmlParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy; Repository copies it before iterating.
	 */
	public List<Game> getItems() {
		return items;
	}

	/**
	 * Asset and download archives get their own handling; changes from ordinary Game objects are
	 * simply passed on to observers.
	 */
	public void update(Observable sender, Object data) {
		if (sender instanceof AssetsGameArchive) {
			AssetsGameArchive assetsGameArchive = (AssetsGameArchive) sender;
			processAssetsGameArchive(assetsGameArchive);
		}
		else if (sender instanceof ArchivedGame) {
			ArchivedGame gameArchive = (ArchivedGame) sender;
			processGameArchive(gameArchive);
		}
		else {
			notifyRepository();
		}
	}

	private void notifyRepository() {
		setChanged();
		notifyObservers();
	}

	private void processGameArchive(ArchivedGame gameArchive) {
		// Once the download is complete but the game is not yet loaded, the archive is no longer
		// watched and the list is saved; saving also notifies observers.
		if (gameArchive.isDownloaded()&&gameArchive.isNotLoaded()){
			//After game is fully downloaded
			//removing it from listening of loading state
			gameArchive.deleteObserver(this);
			saveCurrentListToPreferences();
		}
		else {
			notifyRepository();
		}

	}

	private void processAssetsGameArchive(AssetsGameArchive assetsGameArchive) {
		if (assetsGameArchive.isLoaded()) {
			assetsGameArchive.deleteObserver(this);
			assetsInLoading.remove(assetsGameArchive);

			GameFastLoadFromXml gameFactory = new GameFastLoadFromXml();
			// Reads the game's info from the unpacked bundle; the meta info is adopted, with
			// filePath pointing at the unpacked destination.
			Game game = gameFactory.fastLoadInfoToGame(assetsGameArchive.destination);
			if (game!=null){
				game.metaInfo = assetsGameArchive.metaInfo;
				game.metaInfo.filePath = assetsGameArchive.destination;
				items.add(game);
				game.addObserver(this);
			}
			else {
				Log.e("SettingsWrapper","SettingsWrapper can't parse assets game: "+assetsGameArchive.destination);
			}

		}
		// This check runs on every notification from an archive, so the list and the flags are
		// written when the last tracked archive has loaded, and the next start then skips cleanup
		// and unpacking.
		if (assetsInLoading.size()==0) {
			saveCurrentListToPreferences();
			ComplexPreferences.getInstance().putObject(FILES_LOADED_KEY, true);
			ComplexPreferences.getInstance().putObject(APP_VERSION_KEY, ConnectionManager.VERSION);
			ComplexPreferences.getInstance().commit();
		}
	}

	private void saveCurrentListToPreferences() {
		// This loop only logs; the list is written and committed, then observers are notified so
		// Repository can re-evaluate its state.
		for(Game game:items){
			Log.d("SettingsWrapper","Saving at path "+game.path);

		}
		ComplexPreferences.getInstance().putObject(SETTINGS_KEY, items, collectionType);
		ComplexPreferences.getInstance().commit();
		notifyRepository();
	}

	private void loadCurrentListFromPreferences() {

		ArrayList<Game> loadedItems = ComplexPreferences.getInstance().getObject(SETTINGS_KEY, collectionType);

		if (loadedItems!=null) {
            items.clear();
            for (Game game : loadedItems) {
                // Each stored game is rebuilt against the repository folder, then observed and
                // loaded in the background. When nothing is stored, the list stays as it is and no
                // notification is sent.
                Game newgame = Game.gameFromGame(game,pathForFile(""));
                items.add(newgame);
                newgame.addObserver(this);
                newgame.prepareAsync();
            }
			notifyRepository();
		}
	}

	/**
	 * Repository checks this so it does not recompute its overall state while assets are still
	 * unpacking.
	 */
	public boolean hasLoadingAssets() {
		return assetsInLoading.size()>0;
	}

	public void addDownload(GameMetaInfo gameMetaInfo) {
		Log.d("SettingWrapper", "addDownload "+gameMetaInfo.filePath);
		// The download target is a unique .ttb name inside the repository folder, and the entry is
		// saved at once so it survives a restart; progress arrives through processGameArchive.
		ArchivedGame archivedGame = new ArchivedGame(gameMetaInfo.filePath, Utils.getUniqueTtbFileName(pathForFile("")));
		archivedGame.metaInfo = gameMetaInfo;
		items.add(archivedGame);
		archivedGame.addObserver(this);

		saveCurrentListToPreferences();
	}

	public String pathForFile(String fileName) {
		// pathForFile("") gives the folder path with a trailing separator.
		return DESTINATION_FOLDER + File.separator + fileName;
	}

    public void deleteGame(Game game) {
		// Removes the game from the list and saves the list straight away, but its file is queued
		// for deletion. The file is deleted only once the Game object is collected, so code that
		// still holds the game keeps a usable file. Observers are notified twice, once by the save
		// and once here.
		Log.d("GameDeleteProcess","GameDeleteProcess schelduled delet for path "+game.path);
		game.cancelLoadingTask();
		synchronized (gamesToDelete){
			PhantomReference<Game> weakReference = new PhantomReference<Game>(game,refQueue);
			gamesToDelete.put(weakReference,game.path);
			items.remove(game);
			saveCurrentListToPreferences();
			notifyRepository();
		}
	}

	private void createQueueListenerThread() {
		// Blocks on the reference queue, deletes the file mapped to each reference that arrives,
		// and drops its map entry. After an interruption, run is called again to resume the loop.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true){
						PhantomReference<Game> object = (PhantomReference<Game>) refQueue.remove();
						if (object!=null) {
							synchronized (gamesToDelete){
								String gamePath = gamesToDelete.get(object);
								Log.d("GameDeleteProcess","GameDeleteProcess find reference for path "+gamePath);
								File file = new File(gamePath);
								if (file.exists()){
									file.delete();
								}
								gamesToDelete.remove(object);
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
                    run();
				}

			}
		});
		thread.start();
	}

	public boolean isInstalling() {
		// Gives the same answer as hasLoadingAssets.
		return assetsInLoading != null&&assetsInLoading.size()>0;
	}

	/**
	 * Returns false for a null path or a missing file. A game whose path matches
	 * case-insensitively is replaced in place by a fresh instance with the same meta info, without
	 * saving the list. Otherwise the new game is appended with empty meta info and the list is
	 * saved.
	 */
	public boolean createOrUpdateGame(String filepath) {
        if (filepath!=null) {
        	File file = new File(filepath);
        	if (file.exists()){
            Game gameToRemove = null;
            for (Game game : items) {
                if (game.getPath().equalsIgnoreCase(filepath)) {
                    gameToRemove = game;
                    break;
                }
            }
            if (gameToRemove != null) {
                //if game is already exists in this place replace it with a fresh instance keeping its meta info
                Game newGame = new Game(filepath);
                newGame.metaInfo = gameToRemove.metaInfo;
                Collections.replaceAll(items,gameToRemove,newGame);
                newGame.prepareAsync(true);
            }
            else {
                Game newGame = new Game(filepath);
                items.add(newGame);
                newGame.prepareAsync(true);

                newGame.metaInfo = new GameMetaInfo();
                saveCurrentListToPreferences();
            }
        	return true;
        	}
        }
        return false;
	}

	public void gameIsUploaded(Game game, String storePk) {
		// Repository's getItemByStorePK and getInstalledGamesStoreIds read this storePk; the list
		// is saved so the value persists.
		game.metaInfo.storePk = storePk;
		saveCurrentListToPreferences();
	}
}
