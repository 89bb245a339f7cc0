/*
 * Groups a product id, one Region (scale bounds, a current scale and a latitude/longitude) and a
 * list of Map entries, each with a code, a custom flag and a list of URL strings. All three
 * classes implement Serializable, so the whole tree can be written with Java serialization. Their
 * serialVersionUID values come from SerializableUtils.generateSerialVersionUID when the class
 * loads rather than from literals.
 */
package ru.elraria.toptriptip.russia.data.gudedata;

import java.io.Serializable;
import java.util.ArrayList;

import ru.elraria.toptriptip.russia.utils.SerializableUtils;

public class MapRegions implements Serializable {
    /**
     * Java serialization rejects a stream whose stored serialVersionUID differs from this value,
     * so the helper must return the same number for the same argument when the data is written and
     * when it is read.
     */
    private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Map.class);
    private String productId;
    private Region region;
    private ArrayList<Map> maps;


    public MapRegions(String productId, Region region, ArrayList<Map> maps) {
        this.productId = productId;
        this.region = region;
        this.maps = maps;
    }

    public String getProductId() {
        return productId;
    }

    public Region getRegion() {
        return region;
    }

    public ArrayList<Map> getMaps() {
        return maps;
    }

    /**
     * Prefixes the product id with "mr-": productId "north" gives "mr-north", and a null productId
     * gives "mr-null" through string concatenation.
     */
    public String getIdentifer() {
        return "mr-" + productId;
    }

    public static class Map implements Serializable {
        private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Map.class);;
        private String code;
        private boolean custom;
        /**
         * Package-private, unlike the other fields, so classes in this package can read or replace
         * it directly.
         */
        ArrayList<String> urls;

        public Map(String code, boolean custom, ArrayList<String> urls) {
            this.code = code;
            this.custom = custom;
            this.urls = urls;
        }

        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        public String getCode() {
            return code;
        }

        public boolean isCustom() {
            return custom;
        }

        public ArrayList<String> getUrls() {
            return urls;
        }
    }

    public static class Region implements Serializable {
        private static final long serialVersionUID = SerializableUtils.generateSerialVersionUID(Region.class);;
        private int minScale;
        private int maxScale;
        private int scale;
        private double lat;
        private double lon;

        public Region(int minScale, int maxScale, int scale, double lat, double lon) {
            this.minScale = minScale;
            this.maxScale = maxScale;
            this.scale = scale;
            this.lat = lat;
            this.lon = lon;
        }

        public int getMinScale() {
            return minScale;
        }

        public int getMaxScale() {
            return maxScale;
        }

        public int getScale() {
            return scale;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
