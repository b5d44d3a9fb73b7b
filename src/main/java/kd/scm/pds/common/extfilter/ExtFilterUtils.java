/*
 * Finds the sourcing project behind a bill: a src_project record is its own project, and any other
 * bill points to one through its project field.
 */
package kd.scm.pds.common.extfilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 扩展过滤工具
 */
public class ExtFilterUtils {

    /**
     * 单据对应的寻源项目：项目单据本身，或单据的项目字段
     */
    public static DynamicObject getProjectObjFromBillObj(DynamicObject billObj) {
        if ("src_project".equals(billObj.getDataEntityType().getName())) {
            return billObj;
        }
        return billObj.getDynamicObject("project");
    }
}
