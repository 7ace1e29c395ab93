/*
 * ServerException subtype that passes the caller's message on unchanged.
 */
package com.fenvolio.app.vivid.repository

class NotNetworkServerException(msg: String) : ServerException(msg)
