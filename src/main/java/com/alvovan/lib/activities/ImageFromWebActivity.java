/*
 * Lets the user search the web for images, browse the results in a grid that loads more pages on
 * scroll, and return one chosen image as a file path. Each search runs on its own thread through
 * LoadRunnable, which fetches string pairs from ImageSearch and hands them to ImageAdapter on the
 * UI thread. The grid shows each pair's second value as a thumbnail. A tap loads the first value
 * as the full image, writes it under the external temp folder, and sets RESULT_OK with the path in
 * the "data" extra. Back, or a failed write, returns RESULT_CANCELED instead.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.ImageExtensionsEnum;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.websearch.ImageSearch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import xmlwise.XmlParseException;

public class ImageFromWebActivity extends BaseActivity {
	private ViewGroup parentView;

	private ProgressBar progressBar;
	private EditText searchEditText;
	/**
	 * Full-size loads decode to ARGB_8888, which keeps an alpha channel for PNG output; the grid
	 * thumbnails use RGB_565.
	 */
	DisplayImageOptions fullImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.considerExifParams(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * True only while a tapped image is loading; cancelling its progress dialog clears it, so a
	 * late completion does not finish the activity.
	 */
	private boolean loadingFullImage = false;

	private GridView listView;
	private ImageAdapter imageAdapter = new ImageAdapter();

	/**
	 * Query of the current search, reused by paging. A non-null lastRunnable means a request is
	 * running, and that blocks scroll paging.
	 */
	String lastSearch = "";
	LoadRunnable lastRunnable = null;
	/**
	 * Taken from the tapped link; it picks both the compress format and the output file name.
	 */
	private ImageExtensionsEnum mSelectedFileExtension;

    @Override
    public ViewGroup parentView() {
        return parentView;
    }

    @Override
	 protected Class<? extends BaseMainActivity> getMainActivityClass() {
	  return null;
	 }

	@Override
	public void onBackPressed() {
		// Back returns a canceled result instead of simply closing.
		finishWithCancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        parentView = (ViewGroup) li.inflate(R.layout.web_search_layout, null, false);
		setContentView(parentView);

		setupImageLoader();

		progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
		progressBar.setVisibility(View.INVISIBLE);

		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		searchEditText.setBackgroundResource(R.drawable.edittext_modified_states);

		searchEditText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		// The Enter key-down here and the IME Done action below both start a new search; returning
		// false lets default handling go on.
		searchEditText.setOnKeyListener(new TextView.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					String search = searchEditText.getText().toString();
					newSearchWithString(search);
				}
				return false;
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.e("onEditorAction", "" + actionId);
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String search = searchEditText.getText().toString();
					newSearchWithString(search);
				}

				return false;
			}
		});
		listView = (GridView) findViewById(R.id.gridview);

		listView.setAdapter(imageAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ProgressDialog progressDialog = new ProgressDialog(ImageFromWebActivity.this);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						loadingFullImage = false;
					}
				});

				loadingFullImage = true;

				// position indexes imageUrls, the same list the grid is showing.
				String selectedImageLink = imageAdapter.imageUrls.get(position).first;
				mSelectedFileExtension = Utils.getImageFileExtension(selectedImageLink);
				// Stops pending thumbnail loads before the full image is requested, at a target
				// size of 2048 by 1536.
				ImageLoader.getInstance().stop();
				ImageLoader.getInstance().loadImage(imageAdapter.imageUrls.get(position).first,
						new ImageSize(2048, 1536), fullImageOptions, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										ImageFromWebActivity.this);
								alertDialogBuilder.setTitle("Error");
								String error = "";
								// I/O and network-denied failures get the connectivity message;
								// every other reason gets a generic one.
								switch (failReason.getType()) {
									case IO_ERROR:
									case NETWORK_DENIED:
										error = "Error connecting to server. Are you connected to the Internet?";
										break;
									default:
										error = "Unknown Error";
										break;
								}
								alertDialogBuilder.setMessage(error).setCancelable(true)
										.setNegativeButton("Ok", null);
								alertDialogBuilder.create().show();
								loadingFullImage = false;
								progressDialog.cancel();
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								// Skips finishing if the user cancelled the progress dialog while
								// the image was loading.
								if (loadingFullImage) {
									finishWithBitmap(loadedImage);
								}
								progressDialog.cancel();
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								loadingFullImage = false;
								progressDialog.cancel();
							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {
								// Percent received, e.g. 300 of 1200 gives round(25.0) = 25.
								progressDialog.setProgress(Math.round(100.0f * current / total));
							}
						});

			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when fewer than a screenful of items remain below the
				// visible ones. Example: 40 items, first visible 25, 10 visible gives lastIndex
				// 35, and 40 - 35 = 5 < 10, so a request starts at offset 40.
				if (lastSearch != null && !lastSearch.isEmpty() && lastRunnable == null) {

					int lastIndex = firstVisibleItem + visibleItemCount;
					if (totalItemCount - lastIndex < visibleItemCount) {
						startSearchWithRequest(lastSearch, imageAdapter.imageUrls.size());
					}
				}
			}
		});
		checkIntentForSearchWords();
	}

	private void checkIntentForSearchWords() {
		// An ARTIST_SEARCH_KEY extra fills the field, moves the cursor to the end and searches at
		// once.
		String searchKey = getIntent().getStringExtra("ARTIST_SEARCH_KEY");
		if (!TextUtils.isEmpty(searchKey)) {
			searchEditText.setText(searchKey);
			searchEditText.setSelection(searchEditText.getText().length());
			// Force GO button
			newSearchWithString(searchKey);
		}
	}

	private void setupImageLoader() {
		// ImageLoader is a shared singleton, so it is configured only on first use and an existing
		// setup is kept.
		if (!ImageLoader.getInstance().isInited()) {
			final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).writeDebugLogs().build();
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * Hides the keyboard, replaces any earlier output file, and compresses at quality 90 in the
	 * format for the selected extension; any failure ends in a canceled result.
	 */
	public void finishWithBitmap(Bitmap image) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

		final Intent data = new Intent();
		final File outFile = getOutputFile();
		// Deleting first keeps a leftover file from an earlier pick out of this result.
		if (outFile.exists()) {
			Utils.deleteRecursive(outFile);
		}
		try {
			final FileOutputStream out = new FileOutputStream(outFile.getAbsolutePath());
			final boolean written = image.compress(Settings.getCompressFormat(mSelectedFileExtension), 90, out);
			out.close();
			// compress returns false when encoding fails, and that case is handled like an I/O
			// error.
			if (!written) {
				throw new IOException("Could not write image");
			}
		} catch (IOException e) {
			e.printStackTrace();
			finishWithCancel();
			return;
		}

		data.putExtra("data", outFile.getAbsolutePath());
		setResult(Activity.RESULT_OK, data);

		// Stops any remaining loads before the activity closes.
		ImageLoader.getInstance().stop();
		finish();
	}

	public void finishWithCancel() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
		ImageLoader.getInstance().stop();

		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Marks the running request canceled so its result is dropped, then starts a fresh thread; the
	 * thread reads lastSearch when it runs, not at creation.
	 */
	private void startSearchWithRequest(String search, int offset) {
		if (lastRunnable != null) {
			lastRunnable.canceled = true;
			lastRunnable = null;
		}
		lastRunnable = new LoadRunnable();
		lastSearch = search;
		lastRunnable.offset = offset;
		new Thread(lastRunnable).start();
	}

	private void newSearchWithString(String search) {
		startSearchWithRequest(search, 0);
	}

	/**
	 * One page request. offset 0 means a new search, so the grid is cleared and the spinner shown
	 * first. canceled is checked only after the network call returns, so a superseded request
	 * still finishes its call, but its results and errors are dropped.
	 */
	public class LoadRunnable implements Runnable {
		int offset = 0;
		boolean canceled = false;

		@Override
		public void run() {
			if (offset == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						imageAdapter.imageUrls = null;
						imageAdapter.notifyDataSetChanged();
						progressBar.setVisibility(View.VISIBLE);

					}
				});
			}

			List<Pair<String, String>> imUrls = null;
			String error = null;
			try {
				// A blocking call on this background thread; XML parse errors and I/O errors map
				// to different messages.
				imUrls = ImageSearch.search(lastSearch, offset);
			} catch (XmlParseException e) {
				error = "Unexpected server response";
				e.printStackTrace();
			} catch (IOException e) {
				error = "Error connecting to server. Are you connected to the Internet?";
				e.printStackTrace();
			}

			if (canceled) {
				return;
			}

			if (error != null) {
				final String errorStr = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageFromWebActivity.this);
						alertDialogBuilder.setTitle("Error");
						alertDialogBuilder.setMessage(errorStr).setCancelable(true).setNegativeButton("Ok", null);
						alertDialogBuilder.create().show();

						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				final List<Pair<String, String>> resultUrls = imUrls;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Later pages append and offset 0 replaces the list; clearing lastRunnable
						// re-enables scroll paging.
						if (offset != 0) {
							imageAdapter.imageUrls.addAll(resultUrls);
						} else {
							imageAdapter.imageUrls = resultUrls;
						}
						imageAdapter.notifyDataSetChanged();

						lastRunnable = null;
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	}

	/**
	 * getCount is 0 while imageUrls is null; cells read the pairs by position, not through
	 * getItem.
	 */
	public class ImageAdapter extends BaseAdapter {
		List<Pair<String, String>> imageUrls = null;
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		@Override
		public int getCount() {
			return imageUrls == null ? 0 : imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Recycled cells carry their ViewHolder in the tag, so views are looked up only when a
			// cell is first inflated.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Each cell's progress bar is reset and shown when loading starts, and hidden on
			// failure or completion.
			ImageLoader.getInstance().displayImage(imageUrls.get(position).second, holder.imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							holder.progressBar.setProgress(0);
							holder.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							holder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							holder.progressBar.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							holder.progressBar.setProgress(Math.round(100.0f * current / total));
						}
					});
			return view;
		}

		class ViewHolder {
			ImageView imageView;
			ProgressBar progressBar;
		}
	}

	/**
	 * Creates the temp folder under external storage if needed. The name is "alvovan." plus PNG's
	 * value when the selected extension supports alpha, otherwise JPG's. mSelectedFileExtension
	 * must already be set by a tap.
	 */
	public File getOutputFile() {
		final File alvoVanTempDirectory = new File(Environment.getExternalStorageDirectory() + File.separator
				+ Params.ALVOVAN_TEMP_FOLDER_NAME + File.separator);
		alvoVanTempDirectory.mkdirs();
		String filename = "alvovan."
				+ (mSelectedFileExtension.isAlphaEnabled() ? ImageExtensionsEnum.PNG.getValue()
						: ImageExtensionsEnum.JPG.getValue());
		return new File(Environment.getExternalStorageDirectory() + File.separator
				+ Params.ALVOVAN_TEMP_FOLDER_NAME, filename);
	}
}
