package fl

import java.io.File

/* Resolves [relative] against this file; a rooted [relative] is returned unchanged. */
public fun File.resolveRelative(relative: File): File =
	if (relative.isRooted) relative else {
		val thisStr = toString()
		if (thisStr.isEmpty() || thisStr.endsWith(File.separatorChar))
			File("$this$relative")
		else
			File("$this${File.separatorChar}$relative")
	}

public fun File.resolveRelative(relative: String): File =
	resolveRelative(File(relative))
