package com.zenlelin.finance.run

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Runs the app "as a user would", outside surefire: Robolectric hosts it, the launcher activity is
 * started from the manifest, and the screen is printed as text. Commands come from the arguments
 * or, when there are none, from standard input, one a line:
 *   screen | type <target> <text> | click <target> | press <target> | touch <target> | tap <list> <row>
 *   | hold <list> <row> | select <id> <position> | back | fingerprint | alarm | boot | notification <id>
 *   | png <file> | quit   (README, "Start the app")
 * Robolectric only builds its sandbox through its JUnit runner, so this main hands one session class
 * to JUnitCore; no test report, no surefire.
 */
object AppRunner {
    @JvmStatic
    fun main(args: Array<String>) {
        // the session runs in Robolectric's sandbox class loader, which has its own copy of every
        // static: hand the commands over through a system property
        if (args.isNotEmpty()) System.setProperty("app.commands", args.joinToString("\n"))
        val result = JUnitCore().run(AppSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
