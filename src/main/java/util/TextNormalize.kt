package util

import java.text.Normalizer

/** The text in Unicode normal form C, so composed and decomposed accents read the same. */
fun CharSequence.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFC)
