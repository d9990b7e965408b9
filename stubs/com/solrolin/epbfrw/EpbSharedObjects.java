package com.solrolin.epbfrw;

/**
 * Stand-in for the back end's signed-in session, which can't be had here: it gives the location
 * and org that stubs/appsettings.properties holds settings for.
 */
public class EpbSharedObjects {
    
    public static String getLocId(){
        return "LOC01";
    }
    
    public static String getOrgId(){
        return "ORG01";
    }
}
