/*
 * Unchecked error that both downloaders catch and report as a failed download.
 */
package media.topaz.core.media.downloaders;

class MediaRuntimeException extends RuntimeException {

    MediaRuntimeException(String s) {
        super(s);
    }
}
