// Stand-in for the app's API/config server: serves locnow.json and the API endpoints from in-memory state seeded by a data file.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import javax.imageio.ImageIO

/**
 * API paths are served at the root ("/user_create", "/locnow/get_contacts", ...), so url_api is
 * "http://127.0.0.1:<port>/". The config is served at any path ending in "locnow.json".
 * Every API reply is HTTP 200 with JSON: {"ok": true, ...} or {"ok": false, "error": "<code>"}.
 */
class StubServer(private val port: Int, private val configFile: File, dataFile: File) {
    class UserRec(var id: Long = 0, var username: String = "", var pw: String = "", var display_name: String = "",
                  var email: String = "", var type: Int = 0, var pic: String = "", var fcm_token: String? = null)
    class DeviceRec(var id: Long = 0, var display_name: String = "", var owner: Long = 0,
                    var trackable_by: MutableList<Long> = mutableListOf())
    data class Track(val tracker: Long = 0, val tracked: Long = 0)
    class RequestRec(var id: Long = 0, var sender: Long = 0, var receiver: Long = 0, var type: Int = 0)
    class Data(var users: MutableList<UserRec> = mutableListOf(), var devices: MutableList<DeviceRec> = mutableListOf(),
               var tracks: MutableList<Track> = mutableListOf(), var contact_requests: MutableList<RequestRec> = mutableListOf())

    /** A push that would go to [token] (null: the receiver has no FCM token) of the receiving user. */
    data class Push(val sender: String, val token: String?, val msg: String, val highPriority: Boolean)
    data class Note(val username: String, val text: String)

    private val gson = Gson()
    private val lock = Any()
    private val rnd = SecureRandom()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val tokens = HashMap<String, Long>()
    private val captchas = HashMap<String, String>()
    private val pushes = HashMap<String, MutableList<Push>>()
    private val feedbackList = mutableListOf<Note>()
    private val logList = mutableListOf<Note>()
    private var nextRequestId = (data.contact_requests.maxOfOrNull { it.id } ?: 0) + 1
    private var server: HttpServer? = null

    init {
        System.setProperty("java.awt.headless", "true")
    }

    /* Test hooks */

    fun pushes(username: String): List<Push> = synchronized(lock) { pushes[username]?.toList() ?: emptyList() }
    val feedback: List<Note> get() = synchronized(lock) { feedbackList.toList() }
    val logs: List<Note> get() = synchronized(lock) { logList.toList() }
    fun captchaText(id: String): String? = synchronized(lock) { captchas[id] }

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /* HTTP */

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/")
            if (path.endsWith("locnow.json")) return send(ex, 200, "application/json", configFile.readBytes())
            if (path == "captcha/get_image") {
                val id = ex.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("id=") }?.removePrefix("id=")
                val text = synchronized(lock) { captchas[id] } ?: return send(ex, 404, "text/plain", "no captcha".toByteArray())
                return send(ex, 200, "image/png", captchaPng(text))
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
            val res = synchronized(lock) { api(path, req) } ?: return send(ex, 404, "text/plain", "unknown path".toByteArray())
            send(ex, 200, "application/json", gson.toJson(res).toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /* API */

    private fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("ok" to true, *fields)
    private fun fail(error: String): Map<String, Any?> = mapOf("ok" to false, "error" to error)

    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
    private fun JsonObject.long(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asLong ?: 0L
    private fun JsonObject.int(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asInt ?: 0
    private fun JsonObject.bool(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asBoolean ?: false

    private fun user(id: Long) = data.users.firstOrNull { it.id == id }
    private fun findUser(nameOrEmail: String) =
        data.users.firstOrNull { it.username.equals(nameOrEmail, true) || it.email.equals(nameOrEmail, true) }
    private fun UserRec.json() = mapOf("id" to id, "type" to type, "username" to username,
        "display_name" to display_name, "email" to email, "pic" to pic)
    private fun DeviceRec.json() = mapOf("id" to id, "display_name" to display_name)
    private fun trackedUsers(me: Long) = data.tracks.filter { it.tracker == me }.mapNotNull { user(it.tracked) }

    private fun trackableUsersMax(): Int = gson.fromJson(configFile.readText(), JsonObject::class.java)
        ?.getAsJsonObject("cfg")?.get("trackable_users_max")?.asInt ?: 4

    private fun push(sender: UserRec, to: UserRec, r: JsonObject) {
        pushes.getOrPut(to.username) { mutableListOf() } += Push(sender.username, to.fcm_token, r.str("msg"), r.bool("high_priority"))
    }

    private fun api(path: String, r: JsonObject): Map<String, Any?>? {
        when (path) {
            "get_time" -> return ok("timestamp_sec" to System.currentTimeMillis() / 1000)
            "captcha/get_id" -> {
                val id = UUID.randomUUID().toString().replace("-", "")
                captchas[id] = (1..5).map { CAPTCHA_CHARS[rnd.nextInt(CAPTCHA_CHARS.length)] }.joinToString("")
                return ok("id" to id)
            }
            "user_create" -> return userCreate(r)
            "user_login" -> {
                val u = findUser(r.str("username_email")) ?: return fail("username")
                if (u.pw != r.str("pw")) return fail("pw")
                val token = UUID.randomUUID().toString()
                tokens[token] = u.id
                return ok("user" to u.json(), "token" to token)
            }
        }
        if (path !in AUTH_PATHS) return null
        val me = tokens[r.str("token")]?.let { user(it) } ?: return fail("auth")
        when (path) {
            "user_logout" -> tokens.remove(r.str("token"))
            "locnow/get_contacts" -> return ok(
                "trackables" to mapOf(
                    "users" to trackedUsers(me.id).map { it.json() },
                    "devices" to data.devices.filter { it.owner == me.id || me.id in it.trackable_by }.map { it.json() }),
                "trackers" to mapOf(
                    "users" to data.tracks.filter { it.tracked == me.id }.mapNotNull { user(it.tracker)?.json() },
                    "devices" to emptyList<Any>()))
            "locnow/add_contact_request" -> {
                val name = r.str("username")
                if (me.username.equals(name, true) || me.email.equals(name, true)) return fail("us")
                val to = findUser(name) ?: return fail("not_found")
                val pending = data.contact_requests.filter { it.sender == me.id }
                if (Track(me.id, to.id) in data.tracks || pending.any { it.receiver == to.id }) return fail("existing")
                if (data.tracks.count { it.tracker == me.id } + pending.size >= trackableUsersMax()) return fail("max")
                val req = RequestRec(nextRequestId++, me.id, to.id, r.int("type"))
                data.contact_requests += req
                return ok("id" to req.id, "receiver" to to.json())
            }
            "locnow/get_contact_requests" -> {
                val asSender = r.bool("as_sender")
                return ok("contact_requests" to data.contact_requests
                    .filter { (if (asSender) it.sender else it.receiver) == me.id }
                    .map {
                        mapOf("id" to it.id, "type" to it.type, "sender_user_id" to it.sender, "receiver_user_id" to it.receiver,
                            "sender_user" to user(it.sender)?.json(), "receiver_user" to user(it.receiver)?.json())
                    })
            }
            "locnow/respond_to_contact_request" -> {
                val req = data.contact_requests.firstOrNull { it.id == r.long("id") && it.receiver == me.id }
                    ?: return fail("not_found")
                data.contact_requests.remove(req)
                if (r.bool("accept")) {
                    if (Track(req.sender, req.receiver) !in data.tracks) data.tracks += Track(req.sender, req.receiver)
                    // Two-way requests let the receiver track the sender as well.
                    if (req.type == 1 && Track(req.receiver, req.sender) !in data.tracks) data.tracks += Track(req.receiver, req.sender)
                }
            }
            "locnow/remove_contact_request" ->
                if (!data.contact_requests.removeIf { it.id == r.long("id") && (it.sender == me.id || it.receiver == me.id) })
                    return fail("not_found")
            "locnow/remove_contact" -> {
                val removed = if (r.int("type") == 1) data.devices.any { it.id == r.long("id") && it.trackable_by.remove(me.id) }
                else data.tracks.remove(Track(me.id, r.long("id")))
                if (!removed) return fail("not_found")
            }
            "locnow/remove_tracker" -> if (!data.tracks.remove(Track(r.long("id"), me.id))) return fail("not_found")
            "locnow/set_fcm_token" -> me.fcm_token = r.str("fcm_token")
            "locnow/clear_fcm_token" -> me.fcm_token = null
            "locnow/send_pushmsg_contacts" -> trackedUsers(me.id).forEach { push(me, it, r) }
            "locnow/send_pushmsg_user" -> push(me, findUser(r.str("username")) ?: return fail("not_found"), r)
            "locnow/send_feedback" -> feedbackList += Note(me.username, r.str("msg"))
            "locnow/upload_log" -> logList += Note(me.username, r.str("content"))
        }
        return ok()
    }

    private fun userCreate(r: JsonObject): Map<String, Any?> {
        // The captcha is checked first; a wrong answer uses it up, other errors leave it for the next try.
        val captchaId = r.str("captcha_id")
        val answer = captchas[captchaId]
        if (answer == null || !answer.equals(r.str("captcha_text").trim(), true)) {
            captchas.remove(captchaId)
            return fail("captcha")
        }
        val username = r.str("username")
        val displayName = r.str("display_name")
        val email = r.str("email")
        val pw = r.str("pw")
        when {
            !USERNAME.matches(username) -> return fail("username")
            displayName.isBlank() || displayName.length > 32 -> return fail("display_name")
            email.length > 64 || !EMAIL.matches(email) -> return fail("email")
            pw.length !in 6..64 -> return fail("pw")
            data.users.any { it.username.equals(username, true) } -> return fail("nonunique_username")
            data.users.any { it.email.equals(email, true) } -> return fail("nonunique_email")
        }
        captchas.remove(captchaId)
        data.users += UserRec((data.users.maxOfOrNull { it.id } ?: 0) + 1, username, pw, displayName, email, r.int("type"))
        return ok("status" to "active")
    }

    private fun captchaPng(text: String): ByteArray {
        val img = BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 32)
        text.forEachIndexed { i, c ->
            g.color = Color(rnd.nextInt(120), rnd.nextInt(120), rnd.nextInt(120))
            g.drawString(c.toString(), 12 + i * 28, 38 + rnd.nextInt(11) - 5)
        }
        g.color = Color.GRAY
        repeat(4) { g.drawLine(rnd.nextInt(160), rnd.nextInt(60), rnd.nextInt(160), rnd.nextInt(60)) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        private const val CAPTCHA_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        private val USERNAME = Regex("[A-Za-z0-9_.-]{2,32}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val AUTH_PATHS = setOf("user_auth_check", "user_logout", "locnow/get_contacts", "locnow/add_contact_request",
            "locnow/get_contact_requests", "locnow/respond_to_contact_request", "locnow/remove_contact_request",
            "locnow/remove_contact", "locnow/remove_tracker", "locnow/set_fcm_token", "locnow/clear_fcm_token",
            "locnow/send_pushmsg_contacts", "locnow/send_pushmsg_user", "locnow/send_feedback", "locnow/upload_log")
    }
}

/** args: port, config file (locnow.json), data file. */
fun main(args: Array<String>) {
    StubServer(args[0].toInt(), File(args[1]), File(args[2])).start()
    println("stub server listening on http://127.0.0.1:${args[0]}/")
}
