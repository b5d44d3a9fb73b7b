/*
 * Checks the field mappings of a data source configuration against entity metadata. validate walks
 * the entryentity rows and passes only rows whose valuetype is "1" to validateOneEntry. It stops
 * at the first row that reports an error through reportError. validateOneEntry resolves the source
 * entity and then each sourcefield path in field_json, going into entries and referenced basedata
 * through findEntry and resolveNestedProperty. Two caches, shared by getOrLoadEntityType and
 * entityHasNameProp, limit each entity number to one metadata lookup per validate call.
 */
package kd.scm.pds.opplugin.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.scm.pds.common.datasource.PdsDataSourceConstant;
import kd.scm.pds.common.datasource.PdsJsonRowUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * 【数据源配置】字段映射「数据源对象（srcbizobject）」四级定位校验。
 *
 * <p>仅对 {@code valuetype=1} 的分录行，通过元数据逐行校验以下 4 个层级：
 * <ol>
 *   <li><b>实体级</b>：{@code srcbizobject} 在系统元数据中是否存在。</li>
 *   <li><b>字段级</b>：{@code field_json} 中每行 {@code sourcefield} 对应的属性是否存在。</li>
 *   <li><b>分录/子字段级</b>：{@code sourcefield} 含 {@code .}（如 entryentity.col） 时，
 *       校验分录入口、分录物理表名与嵌套属性是否存在。</li>
 *   <li><b>基础资料级</b>：
 *       <ul>
 *         <li>显式声明 {@code srcfieldtype=基础资料}：须填 {@code basedataentity} 且目标实体元数据存在；</li>
 *         <li>未显式声明：字段在元数据中是 {@link BasedataProp}（含分录内嵌套解析的子字段）时，
 *             非 {@link ItemClassProp}，且字段不在 {@link PdsDataSourceConstant#DISPLAY_PROP_OVERRIDES}
 *             中，须能解析到目标实体并确认存在 {@code name} 属性。</li>
 *       </ul>
 *   </li>
 * </ol>
 *
 * <p>本校验器<b>只读元数据</b>，遇到第一处错误即终止校验。
 */
public class PdsDataSourceConfigValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Both caches are transient, so after deserialization they are null; every method that touches
     * them recreates them first. Keys are entity numbers, and a cached null means the lookup
     * already failed.
     */
    private transient Map<String, MainEntityType> entityTypeCache = new HashMap<String, MainEntityType>(8);
    private transient Map<String, Boolean> hasNamePropCache = new HashMap<String, Boolean>(8);

    @Override
    public void validate(SrcValidatorData validatorData) {
        DynamicObject billObj = validatorData.getBillObj();
        if (billObj == null) {
            return;
        }
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        if (entityTypeCache == null) {
            entityTypeCache = new HashMap<String, MainEntityType>(8);
        }
        if (hasNamePropCache == null) {
            hasNamePropCache = new HashMap<String, Boolean>(8);
        }
        // Clearing at the start of each call means metadata is loaded afresh for every validate
        // instead of being answered from an earlier run.
        entityTypeCache.clear();
        hasNamePropCache.clear();

        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            if (entry == null) {
                continue;
            }
            String valueType = entry.getString("valuetype");
            if (!"1".equals(valueType)) {
                continue;
            }
            // A false return means the message is already set on validatorData. Returning here
            // keeps that first message, because a later reportError would overwrite it.
            if (!validateOneEntry(validatorData, entry, i)) {
                return;
            }
        }
    }

    /**
     * 校验单条字段映射记录，返回 false 表示已报错并应终止校验。
     */
    private boolean validateOneEntry(SrcValidatorData validatorData,
                                     DynamicObject entry, int entryIdx) {
        // The label is computed once so every message for this row names the same target:
        // targetname, then targetkey, then for example "#3" for the third row.
        String targetLabel = resolveTargetLabel(entry, entryIdx);

        String srcBizObjectNumber = resolveSrcBizObjectNumber(entry);
        // A row with no data source object is skipped rather than reported, and validate moves on
        // to the next row.
        if (StringUtils.isBlank(srcBizObjectNumber)) {
            return true;
        }

        MainEntityType srcEntity = getOrLoadEntityType(srcBizObjectNumber);
        if (srcEntity == null) {
            reportError(validatorData, String.format(
                    ResManager.loadKDString(
                            "【%1$s】数据源业务对象「%2$s」在元数据中不存在，请检查配置。",
                            "PdsDataSourceConfigValidator_5",
                            "scm-pds-opplugin"),
                    targetLabel, srcBizObjectNumber));
            return false;
        }

        // Rows with a blank sourcefield are skipped, but the row number in messages is j + 1 over
        // all parsed rows, skipped ones included.
        List<Map<String, Object>> fieldRows = PdsJsonRowUtils.parseJsonRows(
                entry.getString("field_json"));

        for (int j = 0; j < fieldRows.size(); j++) {
            Map<String, Object> fr = fieldRows.get(j);
            String sourceField = PdsJsonRowUtils.mapStr(fr, "sourcefield");
            if (StringUtils.isBlank(sourceField)) {
                continue;
            }

            // Only the part before the first dot is looked up on the source entity. For
            // "entryentity.material.name" the root is "entryentity"; for a plain "material" it is
            // the whole string.
            String rootField = extractRootField(sourceField);
            IDataEntityProperty srcProp = safeFindProperty(srcEntity, rootField);
            if (srcProp == null) {
                reportError(validatorData, String.format(
                        ResManager.loadKDString(
                                "【%1$s】字段映射第 %2$s 行的「数据源字段」%3$s 在业务对象「%4$s」中不存在。",
                                "PdsDataSourceConfigValidator_6",
                                "scm-pds-opplugin"),
                        targetLabel, String.valueOf(j + 1), sourceField, srcBizObjectNumber));
                return false;
            }

            // These hold what the basedata check below inspects: the property the path finally
            // reaches, and the segment name looked up in DISPLAY_PROP_OVERRIDES. They are replaced
            // only when the path goes into an entry.
            IDataEntityProperty resolvedSubProp = srcProp;
            String resolvedRootField = rootField;
            // Only entry roots have their sub-path resolved; for a root such as "material.name"
            // just "material" is checked. An entry root with no sub-path, such as "entryentity" or
            // "entryentity.", stays an EntryProp and so skips the metadata-based basedata check.
            if (srcProp instanceof EntryProp) {
                String entrySubPath = extractSubField(sourceField);
                if (StringUtils.isNotBlank(entrySubPath)) {
                    EntryType entryType = findEntry(srcEntity, rootField);
                    if (entryType == null) {
                        reportError(validatorData, String.format(
                                ResManager.loadKDString(
                                        "【%1$s】字段映射第 %2$s 行的「数据源字段」%3$s 中的分录「%4$s」在业务对象「%5$s」中无法解析。",
                                        "PdsDataSourceConfigValidator_10",
                                        "scm-pds-opplugin"),
                                targetLabel, String.valueOf(j + 1), sourceField, rootField, srcBizObjectNumber));
                        return false;
                    }
                    // 分录没有物理表名时视为配置错误。
                    if (StringUtils.isBlank(safeGetAlias(entryType))) {
                        reportError(validatorData, String.format(
                                ResManager.loadKDString(
                                        "【%1$s】字段映射第 %2$s 行的「数据源字段」%3$s 引用的分录「%4$s」未配置物理表名，无法参与查询。",
                                        "PdsDataSourceConfigValidator_11",
                                        "scm-pds-opplugin"),
                                targetLabel, String.valueOf(j + 1), sourceField, rootField));
                        return false;
                    }
                    IDataEntityProperty subProp = resolveNestedProperty(entryType, entrySubPath);
                    if (subProp == null) {
                        reportError(validatorData, String.format(
                                ResManager.loadKDString(
                                        "【%1$s】字段映射第 %2$s 行的「数据源字段」%3$s 在分录「%4$s」中不存在。",
                                        "PdsDataSourceConfigValidator_12",
                                        "scm-pds-opplugin"),
                                targetLabel, String.valueOf(j + 1), sourceField, rootField));
                        return false;
                    }
                    resolvedSubProp = subProp;
                    // For the sub-path "material.name" the override lookup uses "material", the
                    // first segment inside the entry, not the entry key.
                    resolvedRootField = extractRootField(entrySubPath);
                }
            }

            String declaredFieldType = PdsJsonRowUtils.mapStr(fr, "srcfieldtype");
            String basedataEntity = PdsJsonRowUtils.mapStr(fr, "basedataentity");

            // A declared type of "8" takes precedence. It requires basedataentity to name an
            // existing entity, and the metadata-based branch is then not evaluated for this row.
            boolean declaredBasedata = "8".equals(declaredFieldType);
            if (declaredBasedata) {
                if (StringUtils.isBlank(basedataEntity)) {
                    reportError(validatorData, String.format(
                            ResManager.loadKDString(
                                    "【%1$s】字段映射第 %2$s 行声明为「基础资料」类型，但未填写「基础资料标识（basedataentity）」。",
                                    "PdsDataSourceConfigValidator_7",
                                    "scm-pds-opplugin"),
                            targetLabel, String.valueOf(j + 1)));
                    return false;
                }
                MainEntityType baseEntity = getOrLoadEntityType(basedataEntity);
                if (baseEntity == null) {
                    reportError(validatorData, String.format(
                            ResManager.loadKDString(
                                    "【%1$s】字段映射第 %2$s 行的「基础资料标识」%3$s 在元数据中不存在。",
                                    "PdsDataSourceConfigValidator_8",
                                    "scm-pds-opplugin"),
                            targetLabel, String.valueOf(j + 1), basedataEntity));
                    return false;
                }
            } else if (resolvedSubProp instanceof BasedataProp
                    && !(resolvedSubProp instanceof ItemClassProp)
                    && !PdsDataSourceConstant.DISPLAY_PROP_OVERRIDES.containsKey(resolvedRootField)) {
                // Reached only for a plain basedata property whose field is not in the overrides
                // map. A blank referenced entity number passes. Otherwise the entity must load and
                // have a name property, because entityHasNameProp also returns false for a missing
                // entity.
                String refEntityNumber = safeGetBaseEntityId((BasedataProp) resolvedSubProp);
                if (StringUtils.isNotBlank(refEntityNumber)
                        && !entityHasNameProp(refEntityNumber)) {
                    reportError(validatorData, String.format(
                            ResManager.loadKDString(
                                    "【%1$s】字段映射第 %2$s 行的「数据源字段」%3$s 引用基础资料「%4$s」无 name 属性，"
                                            + "请为该字段指定「基础资料实体」或登记展示属性覆盖表。",
                                    "PdsDataSourceConfigValidator_9",
                                    "scm-pds-opplugin"),
                            targetLabel, String.valueOf(j + 1), sourceField, refEntityNumber));
                    return false;
                }
            }
        }

        return true;
    }

    /** 兼容 {@code srcbizobject} 是否配置为基础资料 / 文本。 */
    private static String resolveSrcBizObjectNumber(DynamicObject entry) {
        // The reference form is tried first. If reading it throws or the number is blank, the same
        // field is read as a string.
        try {
            DynamicObject ref = entry.getDynamicObject("srcbizobject");
            if (ref != null) {
                String num = ref.getString("number");
                if (StringUtils.isNotBlank(num)) {
                    return num;
                }
            }
        } catch (RuntimeException ignored) {
            // 当作文本字段读取
        }
        return entry.getString("srcbizobject");
    }

    private MainEntityType getOrLoadEntityType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        if (entityTypeCache == null) {
            entityTypeCache = new HashMap<String, MainEntityType>(8);
        }
        // Checking containsKey rather than testing get for null lets a cached null mark an entity
        // already known to be missing, so a failing number is looked up only once per validate
        // call.
        if (entityTypeCache.containsKey(entityNumber)) {
            return entityTypeCache.get(entityNumber);
        }
        MainEntityType type = null;
        try {
            type = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException ignored) {
            // 不存在或被拒
        }
        // A RuntimeException from the metadata cache is stored as null, which callers treat as a
        // nonexistent entity.
        entityTypeCache.put(entityNumber, type);
        return type;
    }

    /**
     * Answers from its own cache first, then loads the entity through getOrLoadEntityType. A
     * missing entity or a failing findProperty counts as no name property, and the result is
     * cached either way.
     */
    private boolean entityHasNameProp(String entityNumber) {
        if (hasNamePropCache == null) {
            hasNamePropCache = new HashMap<String, Boolean>(8);
        }
        Boolean cached = hasNamePropCache.get(entityNumber);
        if (cached != null) {
            return cached.booleanValue();
        }
        MainEntityType type = getOrLoadEntityType(entityNumber);
        boolean has = false;
        if (type != null) {
            try {
                has = type.findProperty("name") != null;
            } catch (RuntimeException ignored) {
                // 极端情况下 findProperty 可能抛错
            }
        }
        hasNamePropCache.put(entityNumber, has);
        return has;
    }

    /**
     * A failure becomes an empty string, which the basedata check skips and getOrLoadEntityType
     * turns into null.
     */
    private static String safeGetBaseEntityId(BasedataProp prop) {
        try {
            return prop.getBaseEntityId();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** 安全读实体表名（{@link EntityType#getAlias()} 在未配置时返回 null/空）。 */
    private static String safeGetAlias(EntityType entityType) {
        if (entityType == null) {
            return "";
        }
        try {
            String alias = entityType.getAlias();
            return alias == null ? "" : alias;
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static IDataEntityProperty safeFindProperty(EntityType entityType, String propName) {
        if (entityType == null || StringUtils.isBlank(propName)) {
            return null;
        }
        try {
            return entityType.findProperty(propName);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** 在 {@link EntityType} 上沿点位路径逐段解析属性，经基础资料属性递归进入引用实体。 */
    private IDataEntityProperty resolveNestedProperty(EntityType type, String path) {
        if (type == null || StringUtils.isBlank(path)) {
            return null;
        }
        // Trace for "material.name" inside an entry: the segment is "material", and if it is a
        // basedata property, "name" is resolved recursively on the entity it references. A missing
        // property, a non-basedata intermediate segment or an unloadable referenced entity ends
        // the walk with null.
        String segment = path;
        int dot = segment.indexOf('.');
        if (dot > 0) {
            segment = segment.substring(0, dot);
        }
        IDataEntityProperty prop = safeFindProperty(type, segment);
        if (prop == null) {
            return null;
        }
        // A dot at index 0 is not treated as a separator, so a path like ".x" is looked up as one
        // name.
        if (dot <= 0) {
            return prop;
        }
        String remaining = path.substring(dot + 1);
        if (prop instanceof BasedataProp) {
            String refEntity = safeGetBaseEntityId((BasedataProp) prop);
            MainEntityType refType = getOrLoadEntityType(refEntity);
            return resolveNestedProperty(refType, remaining);
        }
        return null;
    }

    private static String extractRootField(String f) {
        if (f == null) {
            return "";
        }
        int dot = f.indexOf('.');
        // Because dot must be greater than 0, "a.b" gives "a", while ".b" and "a" come back
        // unchanged.
        return dot > 0 ? f.substring(0, dot) : f;
    }

    private static String extractSubField(String f) {
        if (f == null) {
            return "";
        }
        int dot = f.indexOf('.');
        // Everything after the first dot, or "" when there is none, it is first, or it is last:
        // "a.b.c" gives "b.c" and "a." gives "".
        return (dot > 0 && dot < f.length() - 1) ? f.substring(dot + 1) : "";
    }

    private static EntryType findEntry(MainEntityType type, String entryKey) {
        if (type == null || StringUtils.isBlank(entryKey)) {
            return null;
        }
        // The entry is looked up by key first. If that finds nothing that is an EntryType, the
        // entities are scanned for an EntryType whose name equals the key.
        Map<String, EntityType> entities = type.getAllEntities();
        if (entities == null) {
            return null;
        }
        IDataEntityType child = entities.get(entryKey);
        if (child instanceof EntryType) {
            return (EntryType) child;
        }
        for (EntityType et : entities.values()) {
            if (et instanceof EntryType && entryKey.equals(et.getName())) {
                return (EntryType) et;
            }
        }
        return null;
    }

    private static String resolveTargetLabel(DynamicObject entry, int entryIdx) {
        String tn = entry.getString("targetname");
        if (StringUtils.isNotBlank(tn)) {
            return tn;
        }
        String tk = entry.getString("targetkey");
        if (StringUtils.isNotBlank(tk)) {
            return tk;
        }
        return "#" + (entryIdx + 1);
    }

    private static void reportError(SrcValidatorData validatorData, String message) {
        validatorData.setSucced(false);
        // Each call replaces any earlier message, which is why callers return false right after
        // it.
        validatorData.setMessage(message);
    }
}
