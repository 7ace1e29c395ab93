/*
 * ServerException whose message is always "Content Not Found".
 */
package com.fenvolio.app.vivid.repository

class ContentNotFoundServerException : ServerException("Content Not Found")
