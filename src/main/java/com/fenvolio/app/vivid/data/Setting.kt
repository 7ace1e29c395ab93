/*
 * Plain holder of an email and a language alias.
 */
package com.fenvolio.app.vivid.data

class Setting(val email: String, val languageAlias: String)
