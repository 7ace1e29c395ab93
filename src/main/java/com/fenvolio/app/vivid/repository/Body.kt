/*
 * Holds a server reply's code, message, errors and Response payload.
 */
package com.fenvolio.app.vivid.repository

class Body {

    var code: Int? = null

    var message: String? = null

    var error: Error? = null

    var errors: List<Error>? = null

    var response: Response? = null
}
