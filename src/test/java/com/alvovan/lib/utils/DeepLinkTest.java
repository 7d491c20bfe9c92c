/*
 * Checks that DeepLink.parse maps app-scheme and web links to a DeepLinkTypeEnum action and an id,
 * and that a parsed link survives being written to and read back from a Parcel inside an Intent.
 */
package com.alvovan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.alvovan.lib.enums.DeepLinkTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	@Test
	public void parsesAppAndWebLinks() {
		// For an app link, the host is the action and the path segment after it is the id.
		DeepLink play = DeepLink.parse(Uri.parse("it.alvovan://play/42"));
		assertEquals(DeepLinkTypeEnum.PLAY, play.getAction());
		assertEquals("42", play.getId());

		// A web link carries the action as the path segment before the id.
		DeepLink album = DeepLink.parse(Uri.parse("http://www.kids-games.example/application/album/7"));
		assertEquals(DeepLinkTypeEnum.ALBUM, album.getAction());
		assertEquals("7", album.getId());

		// An action with no id gives a null id.
		DeepLink login = DeepLink.parse(Uri.parse("it.alvovan://login"));
		assertEquals(DeepLinkTypeEnum.LOGIN, login.getAction());
		assertNull(login.getId());

		// An unknown action gives NON_DEEPLINK, not an exception.
		assertEquals(DeepLinkTypeEnum.NON_DEEPLINK, DeepLink.parse(Uri.parse("it.alvovan://unknown/1")).getAction());
	}

	@Test
	public void travelsInAnIntentToTheArtistScreen() {
		Intent intent = new Intent();
		intent.putExtra("deeplink", DeepLink.parse(Uri.parse("it.alvovan://creation_pack/12")));
		// The round trip through a Parcel runs DeepLink's Parcelable code, as happens when an
		// intent goes to another activity.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is reset so reading starts at the beginning of what was written.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without DeepLink's class loader, the extras cannot rebuild a DeepLink from the parcel.
		received.setExtrasClassLoader(DeepLink.class.getClassLoader());
		DeepLink link = received.getParcelableExtra("deeplink");
		assertEquals(DeepLinkTypeEnum.CREATION_PACK, link.getAction());
		assertEquals("12", link.getUri().getLastPathSegment());
		parcel.recycle();
	}
}
