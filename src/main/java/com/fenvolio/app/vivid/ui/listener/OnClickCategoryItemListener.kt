/*
 * Callback that passes the clicked Category to whoever handles the click.
 */
package com.fenvolio.app.vivid.ui.listener

import com.fenvolio.app.vivid.data.Category

interface OnClickCategoryItemListener {
    fun onClick(category: Category)
}
