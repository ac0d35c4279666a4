/*
 * String keys for the targets map given to device initialization. deviceInit copies each pair into
 * the init bundle, next to the server-url, app-id and loggy entries.
 */
package com.pelmevex.android;

/**Interface which has targets to be passed to activity.*/ 
public interface Targets {

static final String TITLE = "title";
static final String FACEBOOK_APP_ID = "facebookAppId";
static final String ENTICE_TEXT = "enticeText";
static final String RESCUE_TEXT = "rescueText";
/**
 * Same key that initAdController uses to put the zone into the init-ad bundle.
 */
static final String AD_UNIT = "adunit";
static final String CONFIRM_TEXT = "confirmText";
static final String REWARD_TEXT = "rewardText";
static final String ACHIEVEMENT_TEXT = "achievementText";
static final String OPTIN_BUTTON_TEXT = "optinbuttonText";
static final String RESCUE_TITLE = "rescueTitle";
static final String LOADING_TEXT = "loadingText";
static final String SHOW_CONFIRMATION = "showConfirmation";
static final String REWARD_ITEM = "rewardIcon";
static final String MB_BUTTON = "useMBbutton";
static final String GAME_NAME = "gameName";
}
