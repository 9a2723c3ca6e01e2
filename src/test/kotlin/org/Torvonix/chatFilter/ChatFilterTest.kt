/*
 * Runs the chat filter plugin end to end. Each test builds a server on a fresh temporary plugins
 * folder, enables the plugin, sends it console lines through run, and compares the lines printed
 * to players and the console. All output goes into one byte buffer, and run resets it before each
 * batch, so each call returns only its own lines. Whatever the plugin logs is caught by a handler
 * on the logger named ChatFilter, which is attached when the test instance is made and detached
 * after each test. Tests that need a filtered word or changed settings edit config.yml on disk and
 * send a reload before any further commands.
 */
package org.Torvonix.chatFilter

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import server.StandInServer

/** Each test loads the plugin into the stand-in server, as the start does, and sends it console lines. */
class ChatFilterTest {

    /**
     * JUnit gives each test a new empty folder, so every test starts with no config.yml and enable
     * writes the default one.
     */
    @TempDir
    lateinit var plugins: File
    /**
     * Both players and the console print here, so one buffer holds every line in the order it was
     * printed.
     */
    private val output = ByteArrayOutputStream()
    private lateinit var server: StandInServer
    /**
     * The file is resolved again on each access, because tests rewrite it by hand and the plugin
     * saves it after add and remove.
     */
    private val config get() = File(plugins, "ChatFilter/config.yml")

    private val log = mutableListOf<String>()
    private val logger = Logger.getLogger("ChatFilter")
    private val logHandler = object : Handler() {
        override fun publish(record: LogRecord) {
            // Only the raw message is kept, without level or formatting, so the assertions compare
            // plain text.
            log += record.message
        }

        override fun flush() {}
        override fun close() {}
    }

    /**
     * The logger is shared across the whole JVM, so the handler is removed in stop; otherwise
     * handlers from earlier tests would pile up on it.
     */
    init {
        logger.addHandler(logHandler)
    }

    @BeforeEach
    fun start() {
        // UTF-8 is used both here and in run, which keeps the § colour char intact. Autoflush
        // writes each println through at once.
        server = StandInServer(plugins, PrintStream(output, true, Charsets.UTF_8))
        server.enable()
    }

    @AfterEach
    fun stop() = logger.removeHandler(logHandler)

    /** Runs the console lines and returns the lines they printed. */
    private fun run(vararg lines: String): List<String> {
        // Clearing the buffer first means lines from earlier calls, such as joins, are not
        // returned.
        output.reset()
        lines.forEach(server::handle)
        // Each printed line ends in a separator, so splitting leaves one empty string at the end.
        // For example, "a\nb\n" gives [a, b, ""] and then [a, b]; with no output, [""] becomes [].
        return output.toString(Charsets.UTF_8).lines().dropLast(1)
    }

    /** Filters "heck" and whitelists "heckin". */
    private fun filterHeck() {
        // This relies on the default config holding the literal text "whitelisted-words: []". The
        // reload comes before add so the edit is loaded before add saves the config back.
        config.writeText(config.readText().replace("whitelisted-words: []", "whitelisted-words: [heckin]"))
        run("/chatfilter reload", "/chatfilter add heck")
    }

    @Test
    fun `enable writes the default config once, loads both lists lowercased, and disable logs`() {
        assertTrue(config.readText().contains("webhook-url"))
        // The words are mixed-case on purpose. start then builds a new server on the same folder,
        // and because config.yml already exists, enable keeps this file instead of writing the
        // default.
        config.writeText("filtered-words: [Heck, Darn]\nwhitelisted-words: [Heckin]\n")
        server.disable()
        start()
        assertEquals(listOf("[console] §eFiltered words:", "[console] heck, darn"), run("/chatfilter list"))
        // "HECKIN" matches the whitelisted "heckin" once lowercased, so the message is broadcast,
        // first to A and then to the console.
        assertEquals(listOf("[A] <A> HECKIN good", "[console] <A> HECKIN good"), run("join A", "chat A HECKIN good"))
        // The log spans both servers, because the handler and its list stay the same for the whole
        // test.
        assertEquals(listOf("ChatFilter has been enabled!", "ChatFilter has been disabled!", "ChatFilter has been enabled!"), log)
    }

    @Test
    fun `a bare or unknown subcommand sends the help message in colour`() {
        for (command in listOf("/chatfilter", "/chatfilter bogus")) {
            val help = run(command)
            assertEquals("[console] §e/chatfilter add <word> §7- add a word to the filter", help[0])
            // Only the first of the six help lines is checked.
            assertEquals(6, help.size)
        }
    }

    @Test
    fun `add lowercases and saves the word, refuses a duplicate and needs a word`() {
        assertEquals(
            listOf(
                "[console] §aWord 'heck' added to the filter.",
                "[console] §cWord 'heck' is already in the filter.",
                "[console] §cUsage: /chatfilter add [word]",
            ),
            run("/chatfilter add Heck", "/chatfilter add heck", "/chatfilter add"),
        )
        // Saving uses block style, so the word is written as a "- heck" item on its own line.
        assertTrue(config.readText().contains("filtered-words:\n- heck\n"))
    }

    @Test
    fun `remove lowercases and saves, refuses an absent word and needs a word`() {
        run("/chatfilter add heck")
        assertEquals(
            listOf(
                "[console] §aWord 'heck' removed from the filter.",
                "[console] §cWord 'heck' is not in the filter.",
                "[console] §cUsage: /chatfilter remove [word]",
            ),
            run("/chatfilter remove HECK", "/chatfilter remove heck", "/chatfilter remove"),
        )
        // An empty list is still written as "[]", even in block style.
        assertTrue(config.readText().contains("filtered-words: []"))
    }

    @Test
    fun `reload picks up a hand edit of config_yml`() {
        config.writeText(config.readText().replace("filtered-words: []", "filtered-words: [darn]"))
        assertEquals(listOf("[console] §aConfiguration reloaded."), run("/chatfilter reload"))
        // Index 1 is the line of words that follows the "Filtered words:" header.
        assertEquals("[console] darn", run("/chatfilter list")[1])
    }

    @Test
    fun `mutechat silences all but staff, bypass included, until toggled back`() {
        // The words after the name on a join line are that player's permissions, so A has none.
        run("join A", "join B chat.filter.bypass", "join S chat.filter.staff")
        // The broadcast reaches players in the order they joined, then the console.
        assertEquals(listOf("[A] §cChat has been muted.", "[B] §cChat has been muted.", "[S] §cChat has been muted.", "[console] §cChat has been muted."), run("/chatfilter mutechat"))
        // Each muted sender gets a notice, and nothing is broadcast.
        assertEquals(listOf("[A] §cChat is currently muted.", "[B] §cChat is currently muted."), run("chat A hi", "chat B hi"))
        assertEquals("[console] <S> hi", run("chat S hi").last())
        assertEquals("[console] §aChat has been unmuted.", run("/chatfilter mutechat").last())
        assertEquals("[console] <A> hi", run("chat A hi").last())
    }

    @Test
    fun `clearchat broadcasts 100 blank lines and then says so`() {
        // The console gets the same lines, so only A's copies are kept.
        val lines = run("join A", "/chatfilter clearchat").filter { it.startsWith("[A]") }
        // A blank broadcast prints as "[A] " because the prefix's trailing space remains.
        assertEquals(List(100) { "[A] " } + "[A] §aChat has been cleared.", lines)
    }

    @Test
    fun `subcommands are refused without chat_filter_admin`() {
        // A chat line that starts with / runs as A's command, and A has no permissions.
        assertEquals(listOf("[A] §cYou do not have permission to use this command."), run("join A", "chat A /chatfilter add heck"))
        // The word line is blank, which shows the refused add saved nothing.
        assertEquals("[console] ", run("/chatfilter list")[1])
    }

    @Test
    fun `tab completes subcommands, and filtered words after remove`() {
        run("join A", "/chatfilter add heck", "/chatfilter add hello", "/chatfilter add darn")
        // The typed prefix "RE" still matches, so prefix matching ignores case.
        assertEquals(listOf("tab: remove, reload"), run("tab A /chatfilter RE"))
        // After remove, the last argument is matched against the filtered words in the order they
        // were added; darn does not start with "he".
        assertEquals(listOf("tab: heck, hello"), run("tab A /chatfilter remove he"))
        // The trailing space leaves an empty last argument, which matches every word.
        assertEquals(listOf("tab: heck, hello, darn"), run("tab A /chatfilter remove "))
    }

    @Test
    fun `chat with a filtered word is blocked and reported, unless whitelisted or bypassed`() {
        filterHeck()
        run("join A", "join B chat.filter.bypass", "join S chat.filter.staff")
        // Exactly two lines are expected: the sender's notice and the staff report. The console
        // gets nothing, so the message was not broadcast. The report shows the original text and
        // the word in lower case.
        assertEquals(
            listOf(
                "[A] §6Server §cYour message was blocked: it contains 'heck'.",
                "[S] §6Server §eA tried to say: what the HECK §7(heck)",
            ),
            run("chat A what the HECK"),
        )
        assertEquals("[console] <A> heckin good", run("chat A heckin good").last())
        // A whitelisted word does not excuse a separate filtered word in the same message.
        assertEquals("[A] §6Server §cYour message was blocked: it contains 'heck'.", run("chat A heckin heck")[0])
        // The bypass permission lets B's message through unchanged.
        assertEquals("[console] <B> heck", run("chat B heck").last())
    }

    @Test
    fun `a filtered chat message is posted once to the webhook with its quotes escaped`() {
        val bodies = LinkedBlockingQueue<String>()
        // Port 0 picks a free port. The post may arrive on another thread, so a blocking queue
        // hands it to the test thread.
        val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        receiver.createContext("/hook") { exchange ->
            bodies += exchange.requestMethod + " " + exchange.requestBody.readAllBytes().toString(Charsets.UTF_8)
            // A length of -1 sends 204 with no response body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        receiver.start()
        try {
            // This turns the webhook on and replaces the default URL with the local receiver's
            // /hook path.
            config.writeText(
                config.readText().replace("enabled: false", "enabled: true")
                    .replace("https://discord.com/api/webhooks/", "http://127.0.0.1:${receiver.address.port}/hook"),
            )
            // As in filterHeck, the reload comes before add so the edited webhook settings are
            // loaded and survive add's save.
            run("/chatfilter reload", "/chatfilter add heck", "join A", "chat A say \"heck\"")
            // The test waits up to ten seconds; if nothing arrives, !! fails the test.
            val body = bodies.poll(10, TimeUnit.SECONDS)!!
            assertTrue(body.startsWith("POST {"))
            // The expected JSON has the quotes around heck escaped as \" and its line breaks as
            // \n; body is passed as the failure message.
            assertTrue(body.contains("\"description\": \"Player: A\\nMessage: say \\\"heck\\\"\\nFiltered word: heck\""), body)
            // Any second post within half a second fails the test.
            assertNull(bodies.poll(500, TimeUnit.MILLISECONDS))
        } finally {
            // Stopping the receiver in finally frees the port even when an assertion fails.
            receiver.stop(0)
        }
    }

    @Test
    fun `an anvil rename with a filtered word gets no result, and its notices wait out the cooldown`() {
        filterHeck()
        run("join A", "join S chat.filter.staff")
        // The server prints the anvil result after the event returns, so the notices come first;
        // none means the result was cleared.
        assertEquals(
            listOf(
                "[A] §6Server §cThat name contains 'heck'.",
                "[S] §6Server §eA tried to name an item: heck sword §7(heck)",
                "anvil result: none",
            ),
            run("anvil A heck sword"),
        )
        // A second filtered rename right after the first still gets no result, but it prints no
        // notices.
        assertEquals(listOf("anvil result: none"), run("anvil A heckin heck"))
        assertEquals(listOf("anvil result: fine sword"), run("anvil A fine sword"))
    }

    @Test
    fun `a sign with a filtered word is replaced and reported`() {
        filterHeck()
        run("join A", "join S chat.filter.staff")
        // The staff report joins the four lines with spaces, so the two blank lines add extra
        // spaces before §7. The sign's first line becomes "§cFiltered" and the rest are emptied.
        assertEquals(
            listOf(
                "[A] §6Server §cYour sign contained 'heck' and was replaced.",
                "[S] §6Server §eA wrote a sign: oh HECK   §7(heck)",
                "sign: §cFiltered|||",
            ),
            run("sign A oh|HECK||"),
        )
        assertEquals(listOf("sign: oh|heckin||"), run("sign A oh|heckin||"))
        // The whitelisted word on one line does not excuse heck on another.
        assertEquals("sign: §cFiltered|||", run("sign A heckin|heck||").last())
    }

    @Test
    fun `clicked and picked up items with a filtered name are renamed`() {
        filterHeck()
        run("join A")
        // Both click and pickup rename the stack to "Filtered Item", even in upper case. A name
        // holding only a whitelisted word stays as it is.
        assertEquals(
            listOf("item: Filtered Item", "item: Filtered Item", "item: heckin blade"),
            run("click A heckin heck", "pickup A HECKIN HECK", "pickup A heckin blade"),
        )
    }
}
