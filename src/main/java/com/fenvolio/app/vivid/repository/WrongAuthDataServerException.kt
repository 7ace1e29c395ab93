/*
 * ServerException subtype, so callers can catch this case separately.
 */
package com.fenvolio.app.vivid.repository

class WrongAuthDataServerException(msg: String): ServerException(msg)
