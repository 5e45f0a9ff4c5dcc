/*
 * Declares no members; ToneDecoder uses arrays of it only for their null check and length.
 */
package net.galravan.reader;

final class ReaderUtils {
}
