/*
 * Holds the brand name string as one shared constant value.
 */
package almevex

object BrandConstants {
    val brandName = "newsreader"
}
