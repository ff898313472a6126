/*
 * Formats strings like String.format, but first rewrites each "%-E" or "%-e" into "%s" and puts a
 * stack trace or description string in that argument's place. It walks the template once and
 * counts which argument each conversion consumes, so each replacement lands in the right slot.
 */
package app.util

import java.io.PrintWriter
import java.io.StringWriter

/**
 * String.format with two extra conversions for throwables: "%-E" gives the stack trace and
 * "%-e" the throwable's one-line description. Every other conversion is String.format's.
 */
object StringFormatter {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        if (!format.contains("%-E") && !format.contains("%-e")) {
            return String.format(format, *args)
        }
        val out = StringBuilder(format.length)
        // A copy, so replacing an argument leaves the caller's array unchanged.
        val newArgs: Array<Any?> = arrayOf(*args)
        var argIndex = 0
        var i = 0
        while (i < format.length) {
            val c = format[i]
            if (c != '%' || i + 1 >= format.length) {
                out.append(c)
                i++
                continue
            }
            // For example, format("Failed %d: %-e", 3, ex) gets here with argIndex 1, sets slot 1
            // to ex.toString() and writes "Failed %d: %s".
            if (format.startsWith("%-E", i) || format.startsWith("%-e", i)) {
                val arg = newArgs.getOrNull(argIndex)
                if (argIndex < newArgs.size) {
                    newArgs[argIndex] = when {
                        arg !is Throwable -> arg.toString()
                        format[i + 2] == 'E' -> stackTrace(arg)
                        else -> arg.toString()
                    }
                }
                out.append("%s")
                argIndex++
                i += 3
                continue
            }
            // Copy a plain conversion up to its conversion letter; %% and %n take no argument.
            var j = i + 1
            // Skips flags, width and precision, so "%5.2f" is copied whole and counts as one
            // argument.
            while (j < format.length && !format[j].isLetter() && format[j] != '%') j++
            if (j < format.length && format[j] != '%' && format[j] != 'n') argIndex++
            out.append(format, i, minOf(j + 1, format.length))
            i = j + 1
        }
        return String.format(out.toString(), *newArgs)
    }

    private fun stackTrace(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
