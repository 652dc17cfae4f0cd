// Stand-in for the hosting platform's class kd.bos.dataentity.resource.ResManager,
// written for this project (not the platform's code).
package kd.bos.dataentity.resource;

/**
 * Resource lookup. There are no language packs here, so the text handed in is the text given back.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns {@code text} unchanged; the resource key, project and arguments are not used.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
