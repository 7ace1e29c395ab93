/*
 * Wraps the backend's HTTP API in blocking calls grouped by area: Security for sign-up and
 * sign-in, User for settings, saved phrases and feedback, and VideoContent for categories, clips,
 * transcripts and the story clip. Each call builds an OkHttp request against apiUrl, and most
 * attach the stored token from getToken. All of them pass through sendRequest, which parses the
 * reply into a Body and raises the shared server exceptions. The inner classes keep no state
 * beyond URL prefixes and share the outer client and base URL, so they are created from an outer
 * instance such as apiObject. Every call does network I/O on the calling thread.
 */
package com.fenvolio.app.vivid.repository

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.fenvolio.app.vivid.data.Category
import com.fenvolio.app.vivid.data.MyStory
import com.fenvolio.app.vivid.data.Setting
import com.fenvolio.app.vivid.data.TimeStamp
import com.fenvolio.app.vivid.data.Video
import com.fenvolio.app.vivid.util.LanguageUtil
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import timber.log.Timber
import java.io.IOException

class ServerApi {

    companion object {
        /**
         * Shared instance; the inner API groups are reached through it, for example
         * apiObject.User().
         */
        val apiObject = ServerApi()
    }

    /**
     * A single OkHttp client reused by every call of every inner class.
     */
    private val client = OkHttpClient()
    /**
     * Base URL ending in a slash, read once when the instance is built. The JVM system property
     * overrides the built-in default, and every path below is appended to it.
     */
    private val apiUrl = System.getProperty("vivid.api.url", "https://backend.example/")

    /**
     * Reads the saved auth token at each call, so a token stored after sign-in is picked up by the
     * next request without rebuilding this object.
     */
    fun getToken(): String = Preferences.prefObject.Auth().token

    /**
     * Blocks the calling thread until the reply arrives. Only an empty reply and body codes 401
     * and 404 become exceptions here. Every other code is returned so callers can check it. The
     * HTTP status line is not checked.
     */
    fun sendRequest(request: Request): Body {
        try {
            Timber.d("url request: " + request.toString())
            val response = client.newCall(request).execute()
            // A missing response body is parsed as an empty string, which gives no Body.
            val json = response.body()?.string() ?: ""
            Timber.d("url response body: " + json)
            // Gson returns null for an empty string, and the elvis turns that into
            // WrongAnswerServerException; malformed JSON raises JsonSyntaxException, which is
            // caught below.
            val body = GsonBuilder().serializeNulls().create()
                .fromJson<Body>(json, Body::class.java)
                ?: throw WrongAnswerServerException("Empty body")
            // Only the top-level code is checked here. A reply {"code":401,"message":"x"} throws
            // UnauthorizedServerException("x"), while codes inside errors or error are left to
            // callers.
            if (body.code != null && body.code == 401) throw UnauthorizedServerException(body.message ?: "")
            if (body.code != null && body.code == 404) throw ContentNotFoundServerException()
            return body
            //возрвращаем весь бади для проверок, в других классах проверяем из бади что пришло, успех или код ошибки
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            throw WrongAnswerServerException(e.toString())
        } catch (e: IOException) {
            // Connection failures and timeouts from execute or from reading the body surface as
            // NotNetworkServerException.
            throw NotNetworkServerException(e.toString())
        }
    }

    inner class Security {
        val securityUrl = apiUrl + "security/"

        /**
         * Returns the token from a successful sign-up. An errors list containing code 400 means
         * the login is taken, and any other non-null errors list becomes
         * WrongAnswerServerException.
         */
        fun register(email: String, password: String, languageAlias: String): String {
            val formBody: RequestBody = FormBody.Builder()
                .add("email", email)
                .add("plainPassword", password)
                .add("language", languageAlias)
                .build()
            val request: Request = Request.Builder().url(securityUrl + "register").post(formBody).build()
            val body = sendRequest(request)
            // An empty email or password yields WrongAuthDataServerException regardless of the
            // server's reply.
            if (email != "" && password != "") {
                if (body.errors != null) {
                    if (body.errors!!.any { it.code == 400 }) throw UserAlreadyExistsServerException("This login already exists")
                    else throw WrongAnswerServerException("Unknown error code")
                } else try {
                    // A null response or null token is turned into an NPE here only so the catch
                    // below can rethrow it as WrongAnswerServerException.
                    return body.response?.token ?: throw NullPointerException()
                } catch (e: NullPointerException) {
                    throw WrongAnswerServerException("Token is null")
                }
            } else throw WrongAuthDataServerException("Email or password is empty")
        }

        /**
         * Sends the email in the username field. Errors coded 400 or 401 mean bad credentials; a
         * top-level code 401 has already been thrown by sendRequest as UnauthorizedServerException
         * before this check.
         */
        fun login(email: String, password: String): String {
            val formBody: RequestBody = FormBody.Builder()
                .add("username", email)
                .add("password", password)
                .build()
            val request: Request = Request.Builder().url(securityUrl + "login").post(formBody).build()
            val body = sendRequest(request)
            if (body.errors != null) {
                if (body.errors!!.any { it.code == 401 || it.code == 400 }) throw WrongAuthDataServerException("Login or password incorrect")
                else throw WrongAnswerServerException("Unknown error code")
            } else try {
                return body.response?.token ?: throw NullPointerException()
            } catch (e: NullPointerException) {
                throw WrongAnswerServerException("Token is null")
            }
        }

        /**
         * Google and Facebook sign-in share the authsocial endpoint and differ only in their form
         * fields. Neither inspects the errors list, so any failure without a token ends as
         * WrongAnswerServerException.
         */
        fun authWithGoogle(email: String, idToken: String): String {
            val formBody: RequestBody = FormBody.Builder()
                .add("email", email)
                .add("googleId", idToken)
                .build()
            val request: Request = Request.Builder().url(securityUrl + "authsocial").post(formBody).build()
            val body = sendRequest(request)
            try {
                return body.response?.token ?: throw NullPointerException()
            } catch (e: NullPointerException) {
                throw WrongAnswerServerException("Token is null")
            }
        }

        fun authWithFacebook(idToken: String): String {
            val formBody: RequestBody = FormBody.Builder()
                .add("facebookId", idToken)
                .build()
            val request: Request = Request.Builder().url(securityUrl + "authsocial").post(formBody).build()
            val body = sendRequest(request)
            try {
                return body.response?.token ?: throw NullPointerException()
            } catch (e: NullPointerException) {
                throw WrongAnswerServerException("Token is null")
            }
        }

    }

    inner class User {
        private val phraseUrl = apiUrl + "api/phrase/"
        private val userUrl = apiUrl + "api/user/"

        /**
         * This call and the other calls here that return nothing ignore the reply. Only
         * sendRequest's exceptions reach the caller: an empty or unparsable reply, a top-level 401
         * or 404, or a network failure.
         */
        fun sendTranscripts(videoId: Int) {
            val formBody = FormBody.Builder()
                .add("video", videoId.toString())
                .build()
            val request = Request.Builder().url(userUrl + "sendtranscripts")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .post(formBody).build()
            sendRequest(request)
        }

        fun getSettings() : Setting {
            val request = Request.Builder().url(userUrl + "getsettings")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            // Missing fields get fallbacks: no email becomes an empty string and no language
            // becomes the default alias. A missing response throws NullPointerException.
            if (body.response != null) return Setting(
                if (body.response!!.email != null) body.response!!.email!! else "",
                if (body.response!!.languageAlias != null) body.response!!.languageAlias!! else
                    LanguageUtil.defaultLanguageAlias
            ) else throw NullPointerException()
        }

        fun setEmail(email: String) {
            val formBody = FormBody.Builder().add("email", email).build()
            val request = Request.Builder().url(userUrl + "setsettings").post(formBody)
                .addHeader("Authorization", " Bearer ${getToken()}")
                .build()
            val body = sendRequest(request)
            // Only a single error object with code 500 is treated as a rejected email; any other
            // reply is accepted silently.
            if (body.error?.code != null && body.error?.code == 500) throw InvalidEmailServerException("This email invalid or already exists")
        }

        /**
         * Uses the same setsettings endpoint as setEmail, sending only the language field.
         */
        fun setLanguage(languageAlias: String) {
            val formBody = FormBody.Builder().add("language", languageAlias).build()
            val request = Request.Builder().url(userUrl + "setsettings").post(formBody)
                .addHeader("Authorization", " Bearer ${getToken()}")
                .build()
            sendRequest(request)
        }

        fun savePhrase(phraseId: Int) {
            val formBody = FormBody.Builder().add("transcript", phraseId.toString()).build()
            val request = Request.Builder().url(phraseUrl + "add")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .post(formBody).build()
            sendRequest(request)
        }

        fun deletePhrase(phraseId: Int) {
            Timber.w("delete phrase: %d", phraseId)
            val formBody = FormBody.Builder().add("id", phraseId.toString()).build()
            val request = Request.Builder().url(phraseUrl + "delete")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .post(formBody).build()
            sendRequest(request)
        }

        fun phrases(): List<com.fenvolio.app.vivid.data.Phrase> {
            val request = Request.Builder().url(phraseUrl + "user")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            val phrases: MutableList<com.fenvolio.app.vivid.data.Phrase> = ArrayList()

            // forEachIndexed returns Unit, so the throw fires only when the response or its
            // phrases list is null; an empty list gives an empty result.
            body.response?.phrases?.forEachIndexed { index, it ->
                Timber.w("Add phrase in list: %d", index)
                phrases.add(it.getPhrase())
            } ?: throw NullPointerException()
            return phrases
        }

        fun sendFeedback(text: String) {
            val formBody = FormBody.Builder().add("feedBack", text).build()
            val request = Request.Builder().url(apiUrl + "api/feedback/add").post(formBody)
                .addHeader("Authorization", " Bearer ${getToken()}")
                .build()
            sendRequest(request)
        }
    }

    inner class VideoContent {
        val videoContentUrl = apiUrl + "api/video/"

        /**
         * A missing response or category list gives an empty list instead of an exception, and
         * videos behaves the same way.
         */
        fun categories(): List<Category> {
            val request = Request.Builder().url(videoContentUrl + "categories")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            return body.response?.categories ?: ArrayList()
        }

        fun videos(categoryId: Int): List<Video> {
            val request = Request.Builder().url(videoContentUrl + "categories/" + categoryId + "/video")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            return body.response?.videoClips ?: ArrayList()
        }

        /**
         * The annotation declares the exception for Java callers; the NullPointerException below
         * is the only one raised here directly.
         */
        @Throws(Throwable::class)
        fun transcripts(videoId: Int): List<TimeStamp> {
            val request = Request.Builder().url(videoContentUrl + "clip/transcripts" + "?id=" + videoId)
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            val transcriptList: MutableList<TimeStamp> = mutableListOf()
            // Keep only the first transcript for each start time
            body.response?.transcripts?.forEach {
                // An entry is dropped when a kept TimeStamp already has a startTime equal to its
                // beginTime. If timeStamp carries beginTime as startTime, begin times 5, 2, 5 keep
                // two entries that sort to 2, 5. Each entry scans the kept list, so the work grows
                // quadratically.
                if (!transcriptList.any { tran -> tran.startTime == it.beginTime }) {
                    transcriptList.add(it.timeStamp)
                }
            } ?: throw NullPointerException()
            if (transcriptList.size > 1) transcriptList.sortBy { it.startTime }
            return transcriptList
        }

        fun myStory(): MyStory {
            val request = Request.Builder().url(videoContentUrl + "clip/mystory")
                .addHeader("Authorization", " Bearer ${getToken()}")
                .get().build()
            val body = sendRequest(request)
            // Both id and youtube must be present; if either is missing, NullPointerException is
            // thrown.
            return MyStory(body.response?.id ?: throw NullPointerException(), body.response?.youtube ?: throw NullPointerException())
        }

    }
}
