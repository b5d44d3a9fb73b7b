/* Stand-in for the host platform (kd.bos API): a plain in-memory replacement, not the platform. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

/** One running number per entity, such as pds_validatorconfig-000001. */
public class CodeRuleServiceHelper {

    /**
     * Ignores dataEntity and orgId, unlike the platform's configured coding rules.
     */
    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return String.format("%s-%06d", entityName, InMemoryStore.nextNumber(entityName));
    }
}
