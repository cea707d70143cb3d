package com.example.meintv

import java.io.File

/** The local IPTV panel of stubs/, started once for the test run. */
object StubPanel {
    const val USER = "tester"
    const val PASSWORD = "secret123"

    val url: String by lazy {
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/IptvPanel.java").exists() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/IptvPanel.java", "0").directory(root)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("IptvPanel did not start")
        line.substringAfter("listening on ").trim()
    }

    fun xtream(password: String = PASSWORD) =
        SourceProfile("xtream", "Panel", xtreamServer = url, xtreamUser = USER, xtreamPassword = password)

    fun playlist(path: String = "/playlist.m3u") = SourceProfile("m3u", "Playlist", m3uUrl = url + path)
}
