/*
 * ServerException subtype, so callers can catch this case separately.
 */
package com.fenvolio.app.vivid.repository

class UserAlreadyExistsServerException(msg: String): ServerException(msg)
