/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields plug-ins ask for; the stand-in loads whole records, so the list is only collected. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
