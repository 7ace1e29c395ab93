// Stand-in for kotlinx.coroutines.experimental (0.x, which Kotlin 1.7 cannot compile against):
// the members the app calls, handing on to kotlinx-coroutines-core.
package kotlinx.coroutines.experimental

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val CommonPool: CoroutineContext = Dispatchers.Default

fun launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        GlobalScope.launch(context, block = block)
