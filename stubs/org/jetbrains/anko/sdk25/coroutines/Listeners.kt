// Stand-in for Anko's View.onClick (Anko is not served by the registries here).
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }
