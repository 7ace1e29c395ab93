/*
 * Gson-parsed rate like Category, except that color and image are nullable.
 */
package com.fenvolio.app.vivid.data

import com.google.gson.annotations.SerializedName

class Rate(val id: Int, val name : String,
               @SerializedName("backgroundColor") val color : String?,
               @SerializedName("iconImage") val image : String?)
