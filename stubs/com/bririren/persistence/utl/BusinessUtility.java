package com.bririren.persistence.utl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the point-of-sale back end's app-setting lookup, which can't be had here. It reads
 * stubs/appsettings.properties from the classpath, keyed APP.LOCID.ORGID.SETTING, and gives null
 * for a setting that the file doesn't hold.
 */
public class BusinessUtility {
    private static final String SETTINGS_FILE = "/appsettings.properties";
    private static final String DOT = ".";
    
    public static String getAppSetting(String appCode,String locId,String orgId,String settingName){
        Properties settings = new Properties();
        try(InputStream in = BusinessUtility.class.getResourceAsStream(SETTINGS_FILE)){
            settings.load(in);
        }catch(IOException ex){
            throw new UncheckedIOException(ex);
        }
        return settings.getProperty(appCode + DOT + locId + DOT + orgId + DOT + settingName);
    }
}
