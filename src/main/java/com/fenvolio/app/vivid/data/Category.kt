/*
 * Gson-parsed category whose JSON keys backgroundColor and iconImage fill color and image.
 */
package com.fenvolio.app.vivid.data

import com.google.gson.annotations.SerializedName

class Category(val id: Int, val name : String,
               @SerializedName("backgroundColor") val color : String,
               @SerializedName("iconImage") val image : String)
