// Stand-in for Anko's support-fragment toast (Anko is not served by the registries here).
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.toast as contextToast

fun Fragment.toast(text: CharSequence): Toast = activity!!.contextToast(text)
