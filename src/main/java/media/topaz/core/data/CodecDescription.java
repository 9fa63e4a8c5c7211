/*
 * Describes one codec by its name and the types it supports.
 */
package media.topaz.core.data;

public class CodecDescription {
    public String name;
    public String[] supportedTypes;
}
