/*
 * Rejects saving a control scheme when another enabled scheme has the same business object and
 * operation and the same four multi-select scopes. validate calls verifyUnique. verifyUnique first
 * queries candidates by business object, operation and enable flag, excluding the bill itself. It
 * then compares the id sets of sourcetype, srctype, purorg and biztypescope against each
 * candidate. The first full match is reported by its number and name. getOnPreparePropertys asks
 * for bizobject and operation, which verifyUnique filters on.
 */
package kd.scm.pds.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class PdsConformSchemeRepeatValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> getOnPreparePropertys() {
		Set<String> propertys = new HashSet<String>(8);
		propertys.add("bizobject");
		propertys.add("operation");
		return propertys;
	}

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject billObj = verifyUnique(validatorData.getBillObj());
		if (null != billObj) {
			StringBuilder sb = new StringBuilder();
			// The conflicting scheme is shown as "number__name".
			sb.append(billObj.getString("number"));
			sb.append("__");
			sb.append(billObj.getString("name"));
			String message = String.format(ResManager.loadKDString("存在业务对象、业务操作、适用范围均一致的管控方案：%1$s，不允许保存。",
					"PdsConformSchemeRepeatValidator_0", "scm-pds-opplugin"), sb);
			getUnSuccedResult(validatorData, message);
		}
	}

	public DynamicObject verifyUnique(DynamicObject billObj) {
		// Excluding the bill's own id keeps an already saved scheme from matching itself when it
		// is saved again.
		QFilter qfilter = new QFilter("id", "!=", billObj.getLong("id"));
		qfilter.and("bizobject", "=", billObj.getString("bizobject.id"));
		qfilter.and("operation", "=", billObj.getString("operation"));

		// Disabled schemes are never treated as conflicts.
		qfilter.and("enable", "=", "1");

		// The four scope fields are selected so that their id sets can be read from each candidate
		// below.
		String selectFields = "id,number,name,sourcetype,srctype,purorg,biztypescope";
		DynamicObject[] rows = BusinessDataServiceHelper.load("src_conformscheme", selectFields, qfilter.toArray());
		if (rows.length == 0) {
			return null;
		}

		// The bill's scope sets are computed once, outside the loop over candidates.
		Set<Long> sourcetypeSet = MultiBasedataUtils.getBasedataIdSet(billObj, "sourcetype");
		Set<Long> srctypeSet = MultiBasedataUtils.getBasedataIdSet(billObj, "srctype");
		Set<Long> purorgSet = MultiBasedataUtils.getBasedataIdSet(billObj, "purorg");
		Set<Long> biztypescopeSet = MultiBasedataUtils.getBasedataIdSet(billObj, "biztypescope");

		for (DynamicObject row : rows) {
			Set<Long> sourcetypeSet2 = MultiBasedataUtils.getBasedataIdSet(row, "sourcetype");
			Set<Long> srctypeSet2 = MultiBasedataUtils.getBasedataIdSet(row, "srctype");
			Set<Long> purorgSet2 = MultiBasedataUtils.getBasedataIdSet(row, "purorg");
			Set<Long> biztypescopeSet2 = MultiBasedataUtils.getBasedataIdSet(row, "biztypescope");

			// All four scopes must pass isEqualCollection. A candidate that differs in any one of
			// them is not a conflict.
			if (PdsCommonUtils.isEqualCollection(sourcetypeSet, sourcetypeSet2)
					&& PdsCommonUtils.isEqualCollection(srctypeSet, srctypeSet2)
					&& PdsCommonUtils.isEqualCollection(purorgSet, purorgSet2)
					&& PdsCommonUtils.isEqualCollection(biztypescopeSet, biztypescopeSet2)) {
				return row;
			}
		}
		return null;
	}
}
