/*
 * Posts a Discord-style embed to a configured webhook for a player, their message and the filtered
 * word it contained. Config values (enabled flag, URL, header, message lines, footer) are read on
 * the calling thread, and the JSON text is built by string templating. The HTTP POST is then
 * handed to Bukkit's async scheduler so the caller never waits on the network. Any failure is only
 * logged.
 */
package org.Torvonix.chatFilter.Utils

import org.Torvonix.chatFilter.ChatFilter
import org.bukkit.Bukkit
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object WebhookIntegrations {

    fun sendWebhook(playerName: String, message: String, filteredWord: String) {
        val chatFilter = ChatFilter.instance
        val config = chatFilter.config

        // Check if the webhook is enabled
        if (!config.getBoolean("webhook.enabled")) return

        // Check if the webhook URL is set and is not the default value
        val webhookUrl = config.getString("webhook.webhook-url")
        // Stops when the URL is unset or still just the bare webhook prefix.
        if (webhookUrl.isNullOrEmpty() || webhookUrl == "https://discord.com/api/webhooks/") return

        // Prepare the webhook payload
        val webhookHeader = config.getString("webhook.webhook-header")
        val webhookMessages = config.getStringList("webhook.webhook-messages")
        val webhookFooter = config.getString("webhook.webhook-footer")

        // Replace placeholders with values
        val formattedMessage = webhookMessages.joinToString("\\n") {
            // Placeholders are filled with JSON-escaped values. Lines are joined by the two
            // characters backslash-n, which JSON decodes as a newline, so ["a","b"] becomes a\nb
            // in the description.
            it
                .replace("%player%", escapeJson(playerName))
                .replace("%message%", escapeJson(message))
                .replace("%filteredword%", escapeJson(filteredWord))
        }

        // Construct the JSON payload
        val payload = """
            {
                "embeds": [
                    {
                        "title": "${webhookHeader}",
                        "description": "${formattedMessage}",
                        "footer": {
                            "text": "${webhookFooter}"
                        }
                    }
                ]
            }
        """.trimIndent()

        // Send the webhook message asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(chatFilter, Runnable {
            try {
                val url = URL(webhookUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payload)
                    writer.flush()
                }

                // The request is only sent and answered once the response stream is requested. An
                // error status makes this throw into the catch below.
                connection.inputStream.close()
            } catch (e: Exception) {
                // This runs on the async thread, so errors reach the server only as this warning.
                chatFilter.logger.warning("Failed to send webhook message: ${e.message}")
            }
        })
    }

    // Escapes text so it can be placed inside a JSON string literal
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
}
