/*
 * Names the three orientations the screen can be set to or report.
 */
package media.topaz.core.data;

public enum Orientation {
    horizontal,
    vertical,
    reverseVertical
}
