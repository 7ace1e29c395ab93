/*
 * Open base exception for server failures, built with or without a message.
 */
package com.fenvolio.app.vivid.repository

open class ServerException : Exception {
    constructor() : super()

    constructor(msg: String) : super(msg)
}
