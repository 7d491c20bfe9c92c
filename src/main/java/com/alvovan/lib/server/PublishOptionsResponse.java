/*
 * Gson target for the publish options: result plus lists of languages, age groups, paths, cover
 * types, price tiers and categories, each holding an id and a title.
 */
package com.alvovan.lib.server;

import java.util.List;

public class PublishOptionsResponse {

    public String result;

    public static class IDStrTitle {
    	public String id;
    	public String title;
    }

    public static class IDTitle {
    	public Integer id;
    	public String title;
    	public String description;

        public String getTitle() {
            return title;
        }
    }

    public static class PriceTier extends IDTitle {
        public Float price;

        /**
         * Shows the price as the title, so a tier with a null price throws NullPointerException.
         */
        @Override
        public String getTitle() {
            return price.toString();
        }
    }

    public static class Data {
    	public String map_key;
        public List<IDTitle> languages;
        public List<IDTitle> age_groups;
        public List<IDStrTitle> paths;
        public String hash;
        public List<IDTitle> coverTypes;
        public List<PriceTier> price_tiers;
        public List<IDTitle> categories;
    }

    public Data data;
}
