/*
 * ServerException for an invalid email, carrying the caller's message text.
 */
package com.fenvolio.app.vivid.repository

class InvalidEmailServerException(msg: String) : ServerException(msg)
