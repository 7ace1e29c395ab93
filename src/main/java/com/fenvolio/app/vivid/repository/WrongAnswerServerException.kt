/*
 * Thrown by Transcript.timeStamp when transcripts or id is null.
 */
package com.fenvolio.app.vivid.repository

class WrongAnswerServerException(msg: String): ServerException(msg)
