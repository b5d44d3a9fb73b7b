/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** How a form was opened: the custom parameters its opener passed. */
public class FormShowParameter {

    private final Map<String, Object> customParams = new HashMap<>();

    public Object getCustomParam(String name) {
        return customParams.get(name);
    }

    public void setCustomParam(String name, Object value) {
        customParams.put(name, value);
    }
}
