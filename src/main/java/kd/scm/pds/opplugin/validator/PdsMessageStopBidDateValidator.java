/*
 * Stops an invitation from being sent once the linked project's bid deadline has passed. validate
 * acts only on bills whose srcbilltype is src_project or src_bidpublish. It reloads the project's
 * stopbiddate from src_project by the primary key of the bill's project reference, and fails when
 * that time is earlier than the server's current time.
 */
package kd.scm.pds.opplugin.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 发送邀请函时，校验项目投标截止时间是否已过
 */
public class PdsMessageStopBidDateValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("srcbilltype");
        propertys.add("project");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData validatorData) {

        DynamicObject billObj = validatorData.getBillObj();

        String srcBillType = billObj.getString("srcbilltype");

        if (!Objects.equals(srcBillType, "src_project")
                && !Objects.equals(srcBillType, "src_bidpublish")) {
            // Any other source bill type passes without a query.
            return;
        }

        QFilter qfilter = new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj.getDynamicObject("project")));

        DynamicObject projectObj = QueryServiceHelper
                .queryOne("src_project", "stopbiddate", qfilter.toArray());

        // A missing project row, or an empty deadline below, lets the bill pass.
        if (null == projectObj) {
            return;
        }

        Date stopBidDate = projectObj.getDate("stopbiddate");
        if (Objects.isNull(stopBidDate)) {
            return;
        }

        // before is strict, so a deadline equal to the current instant still passes.
        if (stopBidDate.before(TimeServiceHelper.now())) {
            // 校验失败
            validatorData.setSucced(false);

            // 日期格式化
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The failure is set directly on validatorData, with the deadline formatted to the
            // second in the JVM default time zone.
            validatorData.setMessage(String.format(ResManager.loadKDString("投标截止时间(%1$s)已过，不允许发送邀请函。", "PdsMessageStopBidDateValidator_0",
                "scm-pds-opplugin"), sdf.format(stopBidDate)));
        }

    }

}
