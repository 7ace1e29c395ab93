/*
 * Callback that passes the clicked Video to whoever handles the click.
 */
package com.fenvolio.app.vivid.ui.listener

import com.fenvolio.app.vivid.data.Video

interface OnClickVideoItemListener {
    fun onClick(video: Video)
}
