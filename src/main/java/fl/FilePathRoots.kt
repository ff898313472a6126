package fl

import java.io.File

/**
 * Returns the length of the root prefix of [path]: a leading separator, a UNC host and share,
 * or a drive letter. Returns 0 when the path has no root.
 */
private fun rootLength(path: String): Int {
	var rootLength = 0
	val pathLength = path.length
	val firstSeparator = path.indexOf(File.separatorChar)
	if (firstSeparator == 0) {
		rootLength++
		// Possibly UNC path
		if (pathLength > 1 && path[1] == File.separatorChar) {
			// Skip host part
			val hostNameEnd = path.indexOf(File.separatorChar, 2)
			if (hostNameEnd >= 0) {
				val nameEnd = path.indexOf(File.separatorChar, hostNameEnd + 1)
				// Skip share name as well
				rootLength = if (nameEnd >= 0) {
					nameEnd + 1
				} else {
					pathLength
				}
			}
		}
	} else if (firstSeparator > 0) {
		// Posix, or just a relative name
		if (path[firstSeparator - 1] == ':') {
			// Windows drive letter followed by a separator
			rootLength = firstSeparator + 1
		}
		// Else no root at all
	} else {
		if (path.endsWith(':')) {
			// Just a drive letter
			rootLength = pathLength
		}
		// Else no root at all
	}
	return rootLength
}

/* Returns whether this file's path has a root. */
public val File.isRooted: Boolean get() = rootLength(path) > 0
