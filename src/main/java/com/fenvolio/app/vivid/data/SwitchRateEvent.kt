package com.fenvolio.app.vivid.data

/**
 * Posted over EventBus when a skill level is chosen in the drawer; message is the rate name or
 * "all".
 */
class SwitchRateEvent(val message: String)
