/*
 * parse turns any Uri, null included, into an immutable DeepLink holding that uri, a
 * DeepLinkTypeEnum action and an optional id. A uri that fits neither form gets NON_DEEPLINK. The
 * class is Parcelable so a link can travel in an Intent; writeToParcel and CREATOR must write and
 * read the same three strings in the same order.
 */
package com.alvovan.lib.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvovan.lib.common.Params;
import com.alvovan.lib.enums.DeepLinkTypeEnum;

import java.util.List;

/**
 * An app link: it.alvovan://&lt;action&gt;/&lt;id&gt; or http(s)://&lt;host&gt;/application/&lt;action&gt;/&lt;id&gt;.
 */
public class DeepLink implements Parcelable {

	private final Uri uri;
	private final DeepLinkTypeEnum action;
	private final String id;

	private DeepLink(Uri uri, DeepLinkTypeEnum action, String id) {
		this.uri = uri;
		this.action = action;
		this.id = id;
	}

	public static DeepLink parse(Uri uri) {
		String action = null;
		String id = null;
		if (uri != null) {
			List<String> segments = uri.getPathSegments();
			if (Params.DEEP_LINK_SCHEMA.equalsIgnoreCase(uri.getScheme())) {
				action = uri.getHost();
				id = segments.isEmpty() ? null : uri.getLastPathSegment();
			} else if (uri.getPath() != null && uri.getPath().startsWith(Params.DEEP_LINK_HTTP_PATH_PREFIX)
					&& segments.size() > 1) {
				// Segment 0 is the prefix segment, so segment 1 is the action and any third
				// segment makes the last one the id, e.g. /application/a/7 gives "a" and "7".
				action = segments.get(1);
				id = segments.size() > 2 ? uri.getLastPathSegment() : null;
			}
		}
		// The action is lower-cased before lookup, so the match ignores case.
		DeepLinkTypeEnum type = action == null ? DeepLinkTypeEnum.NON_DEEPLINK
				: DeepLinkTypeEnum.fromString(action.toLowerCase());
		return new DeepLink(uri, type, id);
	}

	public DeepLinkTypeEnum getAction() {
		return action;
	}

	public Uri getUri() {
		return uri;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri == null ? null : uri.toString());
		dest.writeString(action.name());
		dest.writeString(id);
	}

	public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
		@Override
		public DeepLink createFromParcel(Parcel source) {
			String uri = source.readString();
			// valueOf reads back the constant name that writeToParcel stored with name().
			DeepLinkTypeEnum action = DeepLinkTypeEnum.valueOf(source.readString());
			String id = source.readString();
			return new DeepLink(uri == null ? null : Uri.parse(uri), action, id);
		}

		@Override
		public DeepLink[] newArray(int size) {
			return new DeepLink[size];
		}
	};
}
