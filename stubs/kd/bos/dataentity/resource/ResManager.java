/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.dataentity.resource;

/** Multilingual texts: the stand-in holds one language, so a text comes back as it is given. */
public class ResManager {

    public static String loadKDString(String value, String resourceId, String systemType, Object... args) {
        return value;
    }
}
