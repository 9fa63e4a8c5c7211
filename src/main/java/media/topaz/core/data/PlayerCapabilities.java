/*
 * Carries the player's codec list, one description per codec.
 */
package media.topaz.core.data;

public class PlayerCapabilities {
    public CodecDescription[] codecs;
}
