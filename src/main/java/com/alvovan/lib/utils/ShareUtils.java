/*
 * Launches Android share, email and browser intents for the app and its games, using only static
 * methods and no stored state. The game path starts in shareGame, which picks a route from the
 * game's store key, its cached full description and the login state: it may ask a ShareListener
 * for a login or upload, fetch the description from the server first, or go on to shareGameIntent.
 * shareGameIntent compares the game's author id with the current user's pk and either opens a
 * ShareDialog or goes straight to the plain-text chooser built by showShareDialogWithGame. Bitmap
 * shares write the image to one fixed file on external storage and attach it as a file Uri.
 */
package com.alvovan.lib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.dialogs.ShareDialog;
import com.alvovan.lib.listeners.ShareInnerListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class ShareUtils {

	private static Toast			mToast;
	private static final String	LOG_TAG	= ShareUtils.class.getSimpleName();

	/**
	 * Only accounts whose name looks like an email address count, so a device with just non-email
	 * accounts gets the prompt dialog instead of the mail chooser.
	 */
	public static void emailShare(final Activity activity) {
		if (!isEmailAccountPresented(activity)) {
			showNoEmailError(activity);
		} else {
			showSendEmailFrom(activity);
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap; "Yes" opens the same mail chooser
	 * as showSendEmailFrom, and "No" only closes the dialog.
	 */
	private static void showNoEmailError(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("You haven't email accounts yet. Are you want to go to account setup now?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showSendEmailFrom(activity);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The image must be non-null, because getFileFromBitmap compresses it before any check;
	 * subject and text travel as extras next to the file stream.
	 */
	public static void startShareIntentWith(Activity activity, Bitmap image, String title, String message) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(getFileFromBitmap(image)));
		activity.startActivity(Intent.createChooser(intent, "Share via:"));
	}

	/**
	 * The bitmap is compressed to PNG in memory, and PNG ignores the quality value of 90, then
	 * written to one fixed file name in the external storage root, so each call replaces the
	 * previous image. Errors are only printed, so the returned File may be empty or only partly
	 * written.
	 */
	private static File getFileFromBitmap(Bitmap image) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		File f = null;
		image.compress(Bitmap.CompressFormat.PNG, 90, bytes);
		FileOutputStream fo = null;
		try {
			String filepath = Environment.getExternalStorageDirectory() + File.separator + "temporary_file.png";
			Log.d(LOG_TAG, "filepath " + filepath);
			f = new File(filepath);

			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.flush();
			fo.close();
			// Clearing fo after a successful close stops the finally block from closing the stream
			// a second time.
			fo = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return f;
	}

	/**
	 * The subject falls back to the album name unless overridenSubject is non-empty, while the
	 * body prefers the full description over overridenBody; for example, a full description "Great
	 * game" wins even when overridenBody is set.
	 */
	public static void shareGameInfoWith(Activity activity, Game game) {
		String subject = game.getAlbum().getName();
		if (game.metaInfo.overridenSubject != null && !game.metaInfo.overridenSubject.equalsIgnoreCase("")) {
			subject = game.metaInfo.overridenSubject;

		}
		String description = game.metaInfo.overridenBody;
		if (game.getFullDescription() != null && !game.getFullDescription().equalsIgnoreCase("")) {
			description = game.getFullDescription();

		}
		startShareIntentWith(activity, game.coverImage(), subject, description);
	}

	/**
	 * A single empty recipient leaves the To field blank, and the message/rfc822 type limits the
	 * chooser to apps that handle email.
	 */
	private static void showSendEmailFrom(final Activity activity) {
		// TODO: Support send mail with attach

		Intent intent = new Intent(Intent.ACTION_SEND);
		String[] recipients = { "" };
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "AppHost app");
		activity.startActivity(Intent.createChooser(intent, "Send Email"));
	}

	public static void showSendEmailWithFilePath(final Activity activity, String filePath) {
		// TODO: Support send mail with attach
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("*/*");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(filePath));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AppHost app");
		activity.startActivity(emailIntent);
	}

	/**
	 * Returns true at the first matching account name; an empty account list gives false.
	 */
	private static boolean isEmailAccountPresented(Activity activity) {
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(activity).getAccounts();
		boolean emailAccountPresented = false;
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				emailAccountPresented = true;
				break;
			}
		}
		return emailAccountPresented;
	}

	public static void giveFeedback(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.apphost.example"));
		activity.startActivity(i);
	}

	public static void visitFacebookPage(BaseActivity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/apphost"));
		activity.startActivity(i);
	}

	/**
	 * searchString is a prefix onto which the package name is appended, so a prefix ending in
	 * "?id=" yields "...?id=" plus this app's package. A missing handler throws, which is caught
	 * and shown as a long toast.
	 */
	public static void visitRatePage(Activity activity, String searchString) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(searchString + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "Can't open Rate AppHost page.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The explicit intent targets the given MarketActivity subclass, carries a "URL" extra whose
	 * token parameter is left empty, and lets the activity add its own key before launch.
	 */
	public static void visitMarket(BaseActivity activity, Class<? extends MarketActivity> class1) {
		Intent intent = new Intent(activity, class1);

		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("URL", "http://www.apphost.example/games?token=");
		activity.addFlurryKeyToIntent(intent);
		activity.startActivity(intent);

	}

	/**
	 * Unlike visitRatePage, searchString is used as the whole Uri; any failure to start the
	 * activity ends in a toast.
	 */
	public static void visitMoreGames(BaseActivity activity, String searchString) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(searchString));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "Can't open more games page.", Toast.LENGTH_LONG).show();
		}
	}

	public static void goToFullVersion(BaseActivity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.apphost.example/app"));
		activity.startActivity(intent);
	}

	public static void share(Activity activity) {
	}

	/**
	 * Route by state: with no storePk, a logged-out user gets onLoginNeeded and a logged-in user
	 * gets onUploadToServerNeeded. With a storePk, an empty description and a login, the
	 * description is fetched first; with a storePk otherwise, sharing goes straight on. context
	 * must be an Activity, because shareGameIntent casts it to one for the dialog.
	 */
	public static void shareGame(final Context context, final Game game, final ShareListener shareListener) {

		// Album not in the store yet: it needs a login and an upload first
		if (TextUtils.isEmpty(game.metaInfo.storePk)) {
			if (!LoginManager.getInstance().isLoggedIn()) {
				shareListener.onLoginNeeded();
			} else {
				shareListener.onUploadToServerNeeded();
			}
		}
		// If description wasn't get from server, need to get it from there
		else if (TextUtils.isEmpty(game.getFullDescription()) && LoginManager.getInstance().isLoggedIn()) {
			shareListener.onGetDescriptionStart();
			Log.d(LOG_TAG, "Getting share description from server");

			// Both callbacks end the same way: the listener hears onGetDescriptionFinished before
			// the share step runs, so it can hide its progress UI before a dialog or chooser
			// appears.
			ConnectionManager.requestAlbumDescription(game.metaInfo.storePk, new ConnectionManager.OnDescriptionListener() {

				@Override
				public void descriptionReceived(DescriptionResponse description) {
					game.setFullDescription(description.description());
					shareListener.onGetDescriptionFinished();
					shareGameIntent(context, game, shareListener);
				}

				@Override
				public void descriptionNotReceived() {
					// Storing "" keeps the description empty, so a later shareGame call while
					// logged in asks the server again.
					game.setFullDescription("");
					shareListener.onGetDescriptionFinished();
					shareGameIntent(context, game, shareListener);
				}
			});
		} else if (!TextUtils.isEmpty(game.metaInfo.storePk)) {
			shareGameIntent(context, game, shareListener);
		} else {
			if (!LoginManager.getInstance().isLoggedIn()) {
				shareListener.onLoginNeeded();
			} else {
				shareGameIntent(context, game, shareListener);
			}
		}
	}

	/**
	 * The user pk is turned into a String with String.valueOf before comparing, so pk 42 matches
	 * an authorId of "42"; a logged-out user leaves currentUserAuthorId null and always takes the
	 * direct share branch.
	 */
	private static void shareGameIntent(final Context context, final Game game, final ShareListener shareListener) {

		String gameAuthorId = game.metaInfo.authorId;

		String currentUserAuthorId = null;

		if (LoginManager.getInstance().isLoggedIn()) {
			currentUserAuthorId = String.valueOf(LoginManager.getInstance().getCurrentAccount().getUser_pk());
		}

		/**
		 * Logged in as the game author
		 */
		if (!TextUtils.isEmpty(currentUserAuthorId) && !TextUtils.isEmpty(gameAuthorId) && gameAuthorId.equals(currentUserAuthorId)) {
			// The author gets a choice between updating the uploaded game, passed to the listener
			// as an upload request, and the plain system share.
			ShareDialog shareDialog = new ShareDialog(new ShareInnerListener() {

				@Override
				public void onUpdate() {
					shareListener.onUploadToServerNeeded();
				}

				@Override
				public void onSystemShare() {
					showShareDialogWithGame(context, game);
				}
			});

			shareDialog.show(((Activity) context).getFragmentManager(), "Share");
		}
		/**
		 * Logged in user but this game is not connected to a user
		 */
		else if (!TextUtils.isEmpty(currentUserAuthorId) && TextUtils.isEmpty(gameAuthorId)) {
			ShareDialog shareDialog = new ShareDialog(new ShareInnerListener() {

				@Override
				public void onUpdate() {
					shareListener.onUploadToServerNeeded();
				}

				@Override
				public void onSystemShare() {
					showShareDialogWithGame(context, game);
				}
			});

			shareDialog.show(((Activity) context).getFragmentManager(), "Share");
		}
		/**
		 * Otherwise share directly
		 */
		else {
			// This branch covers logged-out users and games whose author is a different user.
			showShareDialogWithGame(context, game);
		}
	}

	/**
	 * The format string fills its positional slots as follows: slot 1 is the album name, linked to
	 * the store page in slot 2, and slot 3 is the footer string, linked to the site in slot 4.
	 * Html.fromHtml turns this into styled text so the links survive in the text extra. The
	 * read-permission flag goes with the attached cover file.
	 */
	private static void showSystemShareDialogForText(Context context, Game game) {
		StringBuilder builder = new StringBuilder();
		builder.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		builder.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		builder.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\" />");
		builder.append("<title>test html with images</title><style type=\"text/css\"><!--body,td,th {  font-family: Arial, Helvetica, sans-serif;  font-size: 12px;    color: #000000;}body {  background-color: #FFFFFF;}a {  font-size: 12px;    color: #000000;}a:visited { color: #000000;}a:hover {   color: #666666;}a:active {  color: #000000;}--></style></head>");
		builder.append("<html><body bgcolor=\"#FFFFFF\"><div><table width=\"240\" height=\"360\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\"><tbody><tr><td align=\"center\" valign=\"top\">");
		builder.append("<p><a href=\"http://www.mycompanyurl.com\"><img src=\"http://www.mycompanyurl.com/images/emails/logo_phone.png\" width=\"82\" height=\"22\" vspace=\"5\" border=\"0\"></a><br>");

		String text = String.format("<!DOCTYPE html><html><body><a href=\"%2$s\" target=\"_blank\">%1$s</a><p><a href=\"%4$s\" target=\"_blank\">%3$s</p></a></body></html>", game.getAlbum().getName(), "http://www.apphost.example/games/albumStore/" + game.metaInfo.storePk, context.getResources()
				.getString(R.string.share_footer), "http://www.apphost.example/");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, game.getAlbum().getName());
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileFromBitmap(game.coverImage())));
		shareIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(shareIntent, "Share Game"));
	}

	public static void showShareDialogWithGame(final Context context, final Game game) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		String gameName = game.getAlbum().getName();

		// The subject joins the localized "check out" string and the game name with " - ".
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.check_out_this_game) + " - " + gameName);

		// The 'view album info page' url
		String gameLink = "http://www.apphost.example/games/albumStore/" + game.metaInfo.storePk;

		String footerText = context.getResources().getString(R.string.share_footer);

		// Argument {0} is the store page link and {1} the site link.
		Object[] args = new Object[] { gameLink, "http://www.apphost.example/" };

		// MessageFormat treats apostrophes as quote characters, so drop them
		// from the game name
		String nameWithoutApostrofe = gameName.replace("'", "");
		// The name and the footer are placed into the pattern itself, so for a game named "Bob's
		// Quest" with store key 17 the result is a blank first line, "Bobs Quest", the link ending
		// in /albumStore/17, an empty line, the footer text, and the site link.
		MessageFormat format = new MessageFormat("\n" + nameWithoutApostrofe + "\n{0}\n\n" + footerText + "\n{1}");

		String shareMessage = format.format(args);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_game)));
	}

	/**
	 * The type is always declared as image/jpeg whatever the Uri points to, and the receiving app
	 * must be able to open that Uri itself.
	 */
	public static void showSystemShareDialogForImageUri(Context context, Uri imageUri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, imageUri);
		context.startActivity(Intent.createChooser(share, "Share Image"));
	}

}
