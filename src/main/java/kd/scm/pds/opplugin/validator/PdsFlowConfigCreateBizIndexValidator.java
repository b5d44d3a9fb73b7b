/*
 * Fails when the parameter entry holds more than one row whose parameter number is
 * isCreateBizIndexByQuoteBill or isPushBizScoreTaskByPurlist.
 */
package kd.scm.pds.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsFlowConfigCreateBizIndexValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObjectCollection rows = validatorData.getBillObj()
				.getDynamicObjectCollection("entryentity_para");
		int count = (int) rows.stream()
				.filter(e -> "isCreateBizIndexByQuoteBill".equals(e.getString("parameter.number"))
						|| "isPushBizScoreTaskByPurlist".equals(e.getString("parameter.number")))
				.count();
		// The two numbers are counted together. So having both parameters gives 2 and fails, and
		// listing the same one twice also gives 2 and fails.
		if (count > 1) {
			getUnSuccedResult(validatorData, ResManager.loadKDString(
					"请勿同时配置参数：isCreateBizIndexByQuoteBill、isPushBizScoreTaskByPurlist。",
					"PdsFlowConfigCreateBizIndexValidator_0", "scm-pds-opplugin"));
		}
	}
}
