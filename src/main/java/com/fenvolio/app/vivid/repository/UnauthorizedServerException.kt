/*
 * ServerException subtype, so callers can catch this case separately.
 */
package com.fenvolio.app.vivid.repository

class UnauthorizedServerException(msg: String): ServerException(msg)
