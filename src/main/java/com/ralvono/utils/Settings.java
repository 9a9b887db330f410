package com.ralvono.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences. Each getter falls back to its default
 * while the key has never been written.
 */
public class Settings {

    private SharedPreferences sharedPreferences;

    public Settings(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //Get Eztv site link
    public String getEztvSiteLink() {
        return sharedPreferences.getString("eztv_site_link", "https://eztv.io");
    }
    //Get Zooqle site link
    public String getZooqleSiteLink() {
        return sharedPreferences.getString("zooqle_site_link", "https://zooqle.com");
    }
    //Get TPB site link
    public String getTPBSiteLink() {
        return sharedPreferences.getString("tpb_site_link", "https://thehiddenbay.com");
    }

    //Get flag for using proxy for eztv site
    public Boolean getUseProxyForEztv() {
        return sharedPreferences.getBoolean("eztv_proxy_pref", false);
    }

    //Get flag for using proxy for zooqle site
    public Boolean getUseProxyForZooqle() {
        return sharedPreferences.getBoolean("zooqle_proxy_pref", false);
    }

    //Get flag for using proxy for TPB site
    public Boolean getUseProxyForTPB() {
        return sharedPreferences.getBoolean("tpb_proxy_pref", false);
    }

    //Set flag for using proxy for eztv site
    public void setUseProxyForEztv(Boolean value) {
        // apply() writes to disk in the background, so a read right after the call already sees
        // the new value.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("eztv_proxy_pref", value);
        editor.apply();
    }

    //Set flag for using proxy for zooqle site
    public void setUseProxyForZooqle(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("zooqle_proxy_pref", value);
        editor.apply();
    }

    //Set flag for using proxy for TPB site
    public void setUseProxyForTPB(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("tpb_proxy_pref", value);
        editor.apply();
    }

    public void setShowOrbotInstallPrompt(Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("show_orbot_install_prompt", value);
        editor.apply();
    }

    /**
     * Defaults to true, so the install prompt shows until the user opts out.
     */
    public Boolean getShowOrbotInstallPrompt() {
        return sharedPreferences.getBoolean("show_orbot_install_prompt", true);
    }

    public String getTorProxyAddress() {
        return sharedPreferences.getString("tor_proxy_ip", "127.0.0.1");
    }

    /**
     * The port is stored as a string and parsed on every call. The default "9050" gives 9050; a
     * stored value that is not an integer throws NumberFormatException.
     */
    public int getTorProxyPort() {
        return Integer.parseInt(sharedPreferences.getString("tor_proxy_port", "9050"));
    }

    public String getTmdbAPIKey() {
        return sharedPreferences.getString("tmdb_api_key", "YOUR_TMDB_API_KEY");
    }
}
