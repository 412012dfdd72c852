package io.v.nutz.web.commons.base;

public class Globals {

    /**
     * The application's address, set from the settings when ViResource starts.
     */
    public static String AppDomain;
}
