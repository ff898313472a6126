/*
 * Declares a hook that writes state to a PrintWriter under a prefix, plus a read-only shared
 * dumper.
 */
package dump

import java.io.PrintWriter

interface Dumpable {

    companion object DumperHolder {
        private var dumperInstance: Dumpable? = null
        val dumper
            get() = dumperInstance
    }

    fun dump(prefix: String, writer: PrintWriter, args: Array<String>): Boolean
}
