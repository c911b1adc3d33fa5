/*
 * Stand-in for the outside Base64 coder library's exception of this name (no registry serves it):
 * the stream decoder's signal that its input has run out.
 */
package Decoder;

import java.io.IOException;

public class CEStreamExhausted extends IOException {
}
