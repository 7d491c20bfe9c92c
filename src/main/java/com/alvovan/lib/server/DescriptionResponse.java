/*
 * Gson target for the album description JSON: data holds the album's counts, price and ad flags,
 * and the album's fields hold the text and ids. Primitive fields become false or 0 when missing,
 * while Integer fields become null.
 */
package com.alvovan.lib.server;

public class DescriptionResponse {

    public Data data;

    public String description() {
    	// Throws NullPointerException when data, album or fields is missing.
    	return this.data.album.fields.description;
    }

	public static class Data {

        public Album album;
        public Integer rank;

        public Integer play_count;
        public Integer likes_count;
		public float price;
		public boolean is_free;
		public boolean is_public;
		public boolean show_fullscreen_ads;
		public boolean show_in_game_ads;
		public Integer id;

        public static class Album {
            public Integer pk;
            public Fields fields;
        }

        public static class Fields {
            public String description;
            public String unique_id;
            public String share_image;
            public String origin_id;
            public Author author;
        }

        public static class Author {
            public Integer user_pk;
        }
	}
}
