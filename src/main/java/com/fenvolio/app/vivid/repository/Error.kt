/*
 * One error entry from a server reply: a nullable code and message.
 */
package com.fenvolio.app.vivid.repository

class Error {
    var code: Int? = null

    var message: String? = null
}
