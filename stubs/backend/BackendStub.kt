// Stand-in for the app's backend, a server that can't be had here: the endpoints ServerApi calls,
// served on a free port of this machine, working in memory per user from stubs/backend/data.json
// (categories, videos with rates, transcripts per language, the my-story clip).
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BackendStub(dataFile: File) {

    class User(var email: String, val password: String?, var language: String?) {
        var googleId: String? = null
        var facebookId: String? = null
        val phrases = LinkedHashSet<Int>()
    }

    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val languages = data.getAsJsonObject("languages")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val users = ArrayList<User>()
    val tokens = HashMap<String, User>()
    val feedback = ArrayList<String>()
    /** Pairs of the user's email and the video whose transcripts were asked for. */
    val transcriptRequests = ArrayList<Pair<String, Int>>()

    /** Set by a test: requests get no answer, as when the network is down. */
    @Volatile var offline = false
    /** Set by a test: answers are not JSON. */
    @Volatile var malformed = false

    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendStub {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (offline) {
            exchange.close()
            return
        }
        val answer = synchronized(this) {
            val query = exchange.requestURI.rawQuery
            val body = exchange.requestBody.reader().readText()
            val form = parseForm(if (exchange.requestMethod == "POST") body else query ?: "")
            val token = exchange.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()
            route(exchange.requestURI.path, form, tokens[token])
        }
        val bytes = (if (malformed) "<html>Bad gateway</html>" else answer.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun route(path: String, form: Map<String, String>, user: User?): JsonObject {
        when (path) {
            "/security/register" -> return register(form)
            "/security/login" -> return login(form)
            "/security/authsocial" -> return authSocial(form)
        }
        if (user == null) return reply(401, "Unauthorized")
        val videoMatch = Regex("/api/video/categories/(\\d+)/video").matchEntire(path)
        return when {
            path == "/api/user/getsettings" -> ok(JsonObject().apply {
                addProperty("email", user.email)
                addProperty("alias", user.language)
            })
            path == "/api/user/setsettings" -> setSettings(user, form)
            path == "/api/user/sendtranscripts" -> {
                transcriptRequests.add(user.email to (form["video"]?.toIntOrNull() ?: 0))
                ok(null)
            }
            path == "/api/feedback/add" -> {
                feedback.add(form["feedBack"] ?: "")
                ok(null)
            }
            path == "/api/phrase/add" -> {
                val id = form["transcript"]?.toIntOrNull()
                if (transcript(id) == null) reply(404, "Not found") else { user.phrases.add(id!!); ok(null) }
            }
            path == "/api/phrase/delete" -> {
                if (user.phrases.remove(form["id"]?.toIntOrNull())) ok(null) else reply(404, "Not found")
            }
            path == "/api/phrase/user" -> ok(JsonObject().apply {
                add("phrases", JsonArray().apply {
                    user.phrases.forEach { id -> add(transcriptJson(transcript(id)!!, user)) }
                })
            })
            path == "/api/video/categories" -> ok(JsonObject().apply { add("categories", data.get("categories")) })
            videoMatch != null -> videos(videoMatch.groupValues[1].toInt())
            path == "/api/video/clip/transcripts" -> {
                val video = form["id"]?.toIntOrNull()
                val list = data.getAsJsonArray("transcripts").map { it.asJsonObject }
                        .filter { it.get("video").asInt == video }
                if (list.isEmpty()) reply(404, "Not found")
                else ok(JsonObject().apply {
                    add("transcripts", JsonArray().apply { list.forEach { add(transcriptJson(it, user)) } })
                })
            }
            path == "/api/video/clip/mystory" -> ok(data.getAsJsonObject("myStory"))
            else -> reply(404, "Not found")
        }
    }

    private fun register(form: Map<String, String>): JsonObject {
        val email = form["email"] ?: ""
        val password = form["plainPassword"] ?: ""
        if (email.isEmpty() || password.isEmpty()) return errors(400, "Email and password are required")
        if (users.any { it.email == email }) return errors(400, "This login already exists")
        val user = User(email, password, form["language"])
        users.add(user)
        return tokenFor(user)
    }

    private fun login(form: Map<String, String>): JsonObject {
        val user = users.firstOrNull { it.email == form["username"] && it.password != null && it.password == form["password"] }
                ?: return errors(401, "Login or password incorrect")
        return tokenFor(user)
    }

    private fun authSocial(form: Map<String, String>): JsonObject {
        val googleId = form["googleId"]
        val facebookId = form["facebookId"]
        val email = form["email"] ?: ""
        val user = when {
            googleId != null -> users.firstOrNull { it.googleId == googleId }
                    ?: users.firstOrNull { email.isNotEmpty() && it.email == email }
            facebookId != null -> users.firstOrNull { it.facebookId == facebookId }
            else -> return errors(400, "No social id")
        } ?: User(email, null, null).also { users.add(it) }
        if (googleId != null) user.googleId = googleId
        if (facebookId != null) user.facebookId = facebookId
        return tokenFor(user)
    }

    private fun setSettings(user: User, form: Map<String, String>): JsonObject {
        form["email"]?.let { email ->
            val valid = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)
            if (!valid || users.any { it !== user && it.email == email }) {
                return JsonObject().apply {
                    addProperty("code", 500)
                    add("error", Gson().toJsonTree(mapOf("code" to 500, "message" to "This email invalid or already exists")))
                }
            }
            user.email = email
        }
        form["language"]?.let { user.language = it }
        return ok(null)
    }

    private fun videos(category: Int): JsonObject {
        if (data.getAsJsonArray("categories").none { it.asJsonObject.get("id").asInt == category }) {
            return reply(404, "Not found")
        }
        val rates = data.getAsJsonArray("rates").associateBy { it.asJsonObject.get("id").asInt }
        val clips = JsonArray()
        data.getAsJsonArray("videos").map { it.asJsonObject }
                .filter { video -> video.getAsJsonArray("categories").any { it.asInt == category } }
                .forEach { video ->
                    clips.add(JsonObject().apply {
                        for (key in listOf("id", "name", "youtube", "beginTime", "endTime")) add(key, video.get(key))
                        add("rate", rates[video.get("rate").asInt])
                        addProperty("countTranscripts", data.getAsJsonArray("transcripts")
                                .count { it.asJsonObject.get("video").asInt == video.get("id").asInt })
                    })
                }
        return ok(JsonObject().apply { add("videoClips", clips) })
    }

    private fun transcript(id: Int?) = data.getAsJsonArray("transcripts").map { it.asJsonObject }
            .firstOrNull { it.get("id").asInt == id }

    /** The transcript in English and, unless that is the user's language, in the user's one. */
    private fun transcriptJson(transcript: JsonObject, user: User) = JsonObject().apply {
        add("id", transcript.get("id"))
        add("beginTime", transcript.get("beginTime"))
        add("endTime", transcript.get("endTime"))
        val names = listOfNotNull("english", languages.get(user.language ?: "")?.asString)
        add("transcripts", JsonArray().apply {
            names.forEach { name ->
                add(JsonObject().apply {
                    addProperty("language", name)
                    add("text", transcript.get(name))
                })
            }
        })
    }

    private fun tokenFor(user: User): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok(JsonObject().apply { addProperty("token", token) })
    }

    private fun ok(response: JsonElement?) = JsonObject().apply {
        addProperty("code", 200)
        if (response != null) add("response", response)
    }

    private fun reply(code: Int, message: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
    }

    private fun errors(code: Int, message: String) = JsonObject().apply {
        addProperty("code", 400)
        add("errors", Gson().toJsonTree(listOf(mapOf("code" to code, "message" to message))))
    }
}
