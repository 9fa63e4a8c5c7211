/*
 * Names the physical files a media item can be stored as and maps each to the suffix appended to
 * the item id. detectByFileId reverses that mapping from the last character. Because item ids are
 * all digits, that character settles the kind on its own.
 */
package media.topaz.core.data;

public enum PhysicalFileKind {
        SINGLE,
        VIDEO,
        AUDIO;

        public static String getSuffix(PhysicalFileKind physicalFileKind) {
                switch (physicalFileKind) {
                        case SINGLE: return "";
                        case VIDEO: return "v";
                        case AUDIO: return "a";
                        default: return null;
                }
        }

        public static PhysicalFileKind detectByFileId(String physicalFileId) {
                // An empty id makes substring(-1) throw. Example: "42v" gives "v" and VIDEO, while
                // "42" gives "2" and SINGLE.
                String lastLetter = physicalFileId.substring(physicalFileId.length() - 1);
                switch (lastLetter) {
                        case "v": return VIDEO;
                        case "a": return AUDIO;
                        default: return SINGLE;
                }
        }
}
