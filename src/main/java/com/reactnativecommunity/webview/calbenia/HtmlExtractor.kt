/*
 * Detects the character encoding an HTML page declares in its meta tags.
 * findHtmlCharsetFromResponse copies up to the first 16384 bytes of an OkHttp response body and
 * passes them to readCharset. readCharset parses that text with jsoup and checks the head's meta
 * tags in document order. Both return null when no charset is found or an exception is raised.
 */
package com.reactnativecommunity.webview.calbenia

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import okhttp3.Response
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser
import org.jsoup.select.Elements

class HtmlExtractor {
    companion object {
        /**
         * The first meta tag with a charset attribute wins. Otherwise the first http-equiv
         * Content-Type tag that has content decides.
         */
        fun readCharset(inputStream: InputStream): String? {
            var charset: String? = null
            try {
                // The reader has no explicit charset, so bytes are decoded with the platform
                // default before parsing.
                val inputStreamReader = BufferedReader(InputStreamReader(inputStream))
                val doc: Document = Parser.htmlParser().parseInput(inputStreamReader, "")
                val metaTags: Elements = doc.head().getElementsByTag("meta")
                for (element in metaTags) {
                    if (element.hasAttr("charset")) {
                        charset = element.attr("charset")
                        break
                    }
                    if (element.hasAttr("content") && element.hasAttr("http-equiv")) {
                        if (element.attr("http-equiv").equals("Content-Type", ignoreCase = true)) {
                            val info: String = element.attr("content")
                            val infoSplit = info.split(";")
                            for (part in infoSplit) {
                                if (part.contains("charset=", ignoreCase = true)) {
                                    val charSplit = part.split("charset=", ignoreCase = true)
                                    if (charSplit.size > 1) {
                                        // For content "text/html; charset=UTF-8", the piece "
                                        // charset=UTF-8" splits into "UTF-8" after trimming.
                                        charset = charSplit[1].trim()
                                        break
                                    }
                                }
                            }
                            // Scanning ends at the first Content-Type tag, even if its content had
                            // no charset= part.
                            break
                        }
                    }
                }
                inputStreamReader.close()
            } catch (e: Exception) {
                // Errors are only printed, and the method returns any charset already found, else
                // null.
                e.printStackTrace()
            }
            return charset
        }

        fun findHtmlCharsetFromResponse(response: Response?): String? {
            if (response == null) {
                return null
            }
            var charset: String? = null
            try {
                // Peek at the start of the body without consuming it
                val inputStream = response.peekBody(16384L).byteStream()
                charset = readCharset(inputStream)
                inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return charset
        }
    }
}
