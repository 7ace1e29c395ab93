package com.fenvolio.app.vivid.ui.activity

/**
 * Player commands ("play", "pause", "playOrPause", "backPhrase", "nextPhrase", "recordMode",
 * "playerMode") and player states ("firstLoaded", "onPlaying", "onPaused", "onStopped").
 */
class PlayerEvent(val message: String)
