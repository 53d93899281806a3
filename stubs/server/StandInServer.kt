// Stand-in for the publisher's servers that the app names, all on one small HTTP server on
// 127.0.0.1 that the app reaches through the JVM's http.proxyHost and http.proxyPort:
// - publisher.example: the app properties, the markup icons and the showcase ad;
// - store.example: the catalogue, the most recent publication and the container images;
// - content.example: the help zip, and each publication's download manifest, chunks, covers,
//   showcase images and preview pages;
// - subscriptions.example: ESM and SN print validation, as a licence server that always refuses;
// - tokenhub.example: the push token registration, which it records;
// - news.example: the portal's pages.
// Everything it serves is built from the files in stubs/content; anything else is a 404.
package com.example.breton.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The content folder holds:
 * - app_properties.json, catalogue.xml (whose newest publication is get_most_recent_pub.php) and
 *   ad.xml (`<ad><imageUrl>…</imageUrl><linkUrl>…</linkUrl></ad>`, as AdXmlParser reads it);
 * - images/: markup icons, the ad image and container images, under /zen-cart/images/;
 * - help/<name>/: zipped at start into <name>.zip, whose entries start with `<name>/`;
 * - pubs/<guid>/: a publication's store files (bookshelf and showcase images, preview_manifest.xml
 *   and its images), beside the manifest.xml and chunks made from publications/<guid>/;
 * - publications/<guid>/: the downloadable publications (see PublicationPackages);
 * - news/: the portal's pages.
 */
class StandInServer private constructor(private val contentDir: File) {

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stand-in-server").apply { isDaemon = true }
    }
    private val helpZips = zipHelpFolders(File(contentDir, "help"))
    private val packages = PublicationPackages(File(contentDir, "publications"))
    private val registrations = CopyOnWriteArrayList<Map<String, String>>()
    private val requestLog = CopyOnWriteArrayList<String>()

    val port: Int
        get() = server.address.port

    /** The token registration forms posted, field by field in their order. */
    val tokenRegistrations: List<Map<String, String>>
        get() = registrations

    /** Every request received, as "METHOD http://host/path?query". */
    val requests: List<String>
        get() = requestLog

    private fun serve() {
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = executor
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    fun stop() {
        if (System.getProperty("http.proxyPort") == port.toString()) {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            // Through a proxy the request line carries the whole URL; otherwise the Host header names the host.
            val host = (uri.host ?: exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val path = uri.path ?: "/"
            val body = exchange.requestBody.readBytes()
            requestLog.add("${exchange.requestMethod} http://$host${uri.rawPath ?: "/"}" + (uri.rawQuery?.let { "?$it" } ?: ""))

            val reply = try {
                route(exchange.requestMethod, host, path, parseForm(uri.rawQuery), body)
                        ?: text(404, "Not found: $host$path")
            } catch (e: Exception) {
                text(500, e.toString())
            }

            exchange.responseHeaders.set("Content-Type", reply.type)
            if (exchange.requestMethod == "HEAD" || reply.body.isEmpty()) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.write(reply.body)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, host: String, path: String, query: Map<String, String>, body: ByteArray): Reply? {
        if (method == "POST") {
            return if (host == "tokenhub.example" && path == "/token/register") registerToken(body) else null
        }
        if (method != "GET" && method != "HEAD") return null

        return when (host) {
            "publisher.example" -> when {
                path == "/zen-cart/ovplugin/get_app_properties.php" || path == "/zen-cart/properties" -> file("app_properties.json")
                path == "/zen-cart/ads/showcase_ad.xml" -> file("ad.xml")
                path.startsWith("/zen-cart/images/") -> file(path.removePrefix("/zen-cart/"))
                else -> null
            }
            "store.example" -> when {
                path == "/zen-cart/ovplugin/getPublications.php" || path == "/zen-cart/publist/allEntities" -> file("catalogue.xml")
                path == "/zen-cart/ovplugin/get_most_recent_pub.php" || path == "/zen-cart/publist/getMostRecentPub" ->
                    Reply(200, "text/xml; charset=utf-8", mostRecentPublication())
                path.startsWith("/zen-cart/images/") -> file(path.removePrefix("/zen-cart/"))
                else -> null
            }
            "content.example" -> content(path)
            "subscriptions.example" -> if (path.endsWith("/esm_validate.php")) refuseValidation(query) else null
            "news.example" -> file("news/" + path.removePrefix("/").let { if (it.isEmpty() || it.endsWith("/")) it + "index.html" else it })
            else -> null
        }
    }

    private fun content(path: String): Reply? {
        HELP_ZIP.matchEntire(path)?.let { match ->
            return helpZips[match.groupValues[2]]?.let { Reply(200, "application/zip", it) }
        }
        val match = PUBLICATION_FILE.matchEntire(path) ?: return null
        val (guid, name) = match.destructured
        return when {
            name == MANIFEST -> packages.manifest(guid)?.let { Reply(200, "application/octet-stream", it) }
            name.endsWith(".dat") -> packages.chunk(guid, name)?.let { Reply(200, "application/octet-stream", it) }
            else -> file("pubs/$guid/$name")
        }
    }

    /** The token form, recorded when it carries a token. */
    private fun registerToken(body: ByteArray): Reply {
        val form = parseForm(String(body, Charsets.UTF_8))
        if (form["token"].isNullOrBlank()) return text(400, "No token.")
        registrations.add(form)
        return text(200, "Registered.")
    }

    /** ESM requests get a `status` refusal; SN requests (they carry abotyp) an `xml` refusal. */
    private fun refuseValidation(query: Map<String, String>): Reply {
        val reason = "No print subscription was found for these details."
        return if (query.containsKey("abotyp")) {
            Reply(200, "text/xml; charset=utf-8", ("<xml><authorization><result>failure</result></authorization>" +
                    "<validTo>0</validTo><code>1</code><description>$reason</description></xml>").toByteArray())
        } else {
            Reply(200, "text/xml; charset=utf-8", "<status validated=\"false\" code=\"ERROR\" error=\"$reason\"/>".toByteArray())
        }
    }

    /**
     * The catalogue's newest publication (by `date`, else `display_date`), alone in an `entities`
     * element, with all its attributes.
     */
    private fun mostRecentPublication(): ByteArray {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(File(contentDir, "catalogue.xml"))
        val elements = document.getElementsByTagName("*")
        val newest = (0 until elements.length).map { elements.item(it) as Element }
                .filter { it.tagName.equals("publication", true) && it.hasAttribute("id") }
                .maxByOrNull { it.getAttribute("date").ifEmpty { it.getAttribute("display_date") } }
        val attributes = newest?.attributes
        val publication = if (attributes == null) "" else (0 until attributes.length).joinToString(" ", "<publication ", "/>") {
            "${attributes.item(it).nodeName}=\"${escapeXml(attributes.item(it).nodeValue)}\""
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<entities>$publication</entities>\n".toByteArray()
    }

    /** A file under the content folder; null when it is missing or lies outside it. */
    private fun file(relative: String): Reply? {
        val root = contentDir.canonicalFile
        val file = File(root, relative).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return null
        return Reply(200, contentType(file.name), file.readBytes())
    }

    companion object {
        private const val MANIFEST = "manifest.xml"
        private val HELP_ZIP = Regex("/zen-cart/(ovplugin/)?([^/]+\\.zip)")
        private val PUBLICATION_FILE = Regex("/zen-cart/pubs/([^/]+)/([^/]+)")

        fun start(contentDir: File = File("stubs/content")): StandInServer =
                StandInServer(contentDir).apply { serve() }

        private fun text(status: Int, message: String) =
                Reply(status, "text/plain; charset=utf-8", message.toByteArray())

        private fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
            "json" -> "application/json"
            "xml" -> "text/xml; charset=utf-8"
            "html", "htm" -> "text/html; charset=utf-8"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }

        private fun parseForm(encoded: String?): Map<String, String> {
            val fields = LinkedHashMap<String, String>()
            encoded?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                fields[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            return fields
        }

        /** One zip per folder of helpDir, named <folder>.zip, with entries `<folder>/…`. */
        private fun zipHelpFolders(helpDir: File): Map<String, ByteArray> =
                (helpDir.listFiles() ?: arrayOf()).filter { it.isDirectory }.associate { folder ->
                    val bytes = ByteArrayOutputStream()
                    ZipOutputStream(bytes).use { zip ->
                        folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                            zip.putNextEntry(ZipEntry(folder.name + "/" + it.relativeTo(folder).invariantSeparatorsPath))
                            zip.write(it.readBytes())
                            zip.closeEntry()
                        }
                    }
                    "${folder.name}.zip" to bytes.toByteArray()
                }
    }
}

internal fun escapeXml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
