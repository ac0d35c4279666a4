/*
 * Declares what the host side must supply: lifecycle signals, opening a URL, creating a Player for
 * a URL, reporting orientation, confirming a reward, and social, system and session data as string
 * maps.
 */
package com.pelmevex.android.service.mdos.local;

import java.util.HashMap;
import java.util.Map;

// Android-side delegate interface
public interface AndroidDelegate {
    abstract public void ready();

    abstract public void openURL(String url);

    abstract public void close();

    abstract public Player _newPlayer(String url);

    abstract public int getOrientation();

    abstract public void rewardConfirmation();

    abstract public Map<String, String> getSocialVars();

    abstract public boolean attribution(HashMap<String, String> values);

    abstract public boolean twitterCanTweet();

    abstract public Map<String, String> getSystemInfo();

    abstract public Map<String, String> getSession();
}
