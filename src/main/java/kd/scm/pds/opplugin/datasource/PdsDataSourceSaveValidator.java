/*
 * Checks a data-source configuration before it is saved. For each entry row it parses the field,
 * match and attachment JSON columns into row maps and runs five checks in order, stopping at the
 * first failure. The header's entrytype and the row's targettype decide whether the required-field
 * check and the cross-entry check run. Failures go into the shared SrcValidatorData through
 * reportError. reportError only sets the flag and the message, so each check returns at once after
 * reporting. Every message starts with a label from resolveTargetLabel.
 */
package kd.scm.pds.opplugin.datasource;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.datasource.PdsJsonRowUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>数据源配置保存期校验器</h1>
 * <p>校验失败时标记为不成功并给出提示信息。
 *
 * <h2>校验规则（逐条命中立即停止，返回第一条错误）</h2>
 * <ol>
 * <li><b>entrytype=3 且 targettype=1 时 sourcefield 必填</b>。</li>
 * <li><b>字段映射重复校验</b>：(targetfield + sourcefield) 组合不能重复。</li>
 * <li><b>主单匹配重复校验</b>：(queryfield + valuefield) 组合不能重复。</li>
 * <li><b>附件映射重复校验</b>：(atttype + srcpanelkey + srcattfield) 组合不能重复。</li>
 * <li><b>明细 entrytype=3 且 targettype=1 时字段映射跨分录校验</b>：可见字段的 sourcefield
 * 按分录前缀去重，出现 ≥2 个不同分录前缀报错。</li>
 * </ol>
 *
 * <h2>报错信息格式</h2>
 * <p>{@code 【<目标名称 / 目标Key / #行号>】......}
 */
public class PdsDataSourceSaveValidator implements ISrcValidator {

	private static final long serialVersionUID = 1L;
	/**
	 * Resource module passed to every loadKDString call in this class.
	 */
	private static final String I18N_MODULE = "scm-pds-opplugin";

	@Override
	public void validate(SrcValidatorData validatorData) {
		DynamicObject data = validatorData.getBillObj();
		// With no bill object there is nothing to check, and the result is left untouched.
		if (data == null) {
			return;
		}
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
		// A configuration without entry rows passes. No message is set.
		if (entries == null || entries.isEmpty()) {
			return;
		}
		// entrytype is read once from the header and applies to every entry row.
		String entryType = data.getString("entrytype");

		for (int i = 0; i < entries.size(); i++) {
			DynamicObject row = entries.get(i);
			if (row == null) {
				continue;
			}
			// The label is resolved once per row so that all four messages for this row name the
			// target the same way.
			String label = resolveTargetLabel(row, i);

			List<Map<String, Object>> fieldRows = PdsJsonRowUtils.parseJsonRows(row.getString("field_json"));
			List<Map<String, Object>> matchRows = PdsJsonRowUtils.parseJsonRows(row.getString("match_json"));
			List<Map<String, Object>> attachRows = PdsJsonRowUtils.parseJsonRows(row.getString("attach_json"));

			// targettype is per row. So within one header with entrytype "3", only some rows may
			// get rules 1 and 5.
			String targetType = row.getString("targettype");
			// 规则 1：明细字段映射 sourcefield 必填
			if ("3".equals(entryType) && "1".equals(targetType)) {
				for (int j = 0; j < fieldRows.size(); j++) {
					String srcField = PdsJsonRowUtils.mapStr(fieldRows.get(j), "sourcefield");
					if (StringUtils.isBlank(srcField)) {
						// j + 1 makes the reported row number 1-based. The return is required
						// because reportError only sets the result; without it, later checks
						// would run and overwrite the message.
						reportError(validatorData,
								ResManager.loadKDString(
										"【{0}】字段映射第 {1} 行的“数据源字段（sourcefield）”必录。",
										"PdsDataSourceSaveValidator_0", I18N_MODULE),
								label, String.valueOf(j + 1));
						return;
					}
				}
			}

			// 规则 2：字段映射 targetfield + sourcefield 组合重复
			String dup = findDuplicate(fieldRows, "targetfield", "sourcefield");
			// dup holds the joined key values of the first repeated row, for example "qty|e1.qty".
			// It goes straight into the message.
			if (dup != null) {
				reportError(validatorData,
						ResManager.loadKDString(
								"【{0}】字段映射中【主单据分录字段 + 数据源字段】组合重复：{1}",
								"PdsDataSourceSaveValidator_1", I18N_MODULE),
						label, dup);
				return;
			}

			// 规则 3：主单匹配 queryfield + valuefield 组合重复
			dup = findDuplicate(matchRows, "queryfield", "valuefield");
			if (dup != null) {
				reportError(validatorData,
						ResManager.loadKDString(
								"【{0}】主单匹配中【数据源字段 + 主单据字段】组合重复：{1}",
								"PdsDataSourceSaveValidator_2", I18N_MODULE),
						label, dup);
				return;
			}

			// 规则 4：附件映射 atttype + srcpanelkey + srcattfield 组合重复
			dup = findDuplicate(attachRows, "atttype", "srcpanelkey", "srcattfield");
			if (dup != null) {
				reportError(validatorData,
						ResManager.loadKDString(
								"【{0}】附件面板中【附件类型 + 数据源面板Key + 数据源附件字段】组合重复：{1}",
								"PdsDataSourceSaveValidator_3", I18N_MODULE),
						label, dup);
				return;
			}

			// 规则 5：明细（entrytype=3）+ targettype=1 时，若可见字段的 sourcefield 出现 ≥2 个不同分录前缀，报错
			if ("3".equals(entryType) && "1".equals(targetType)) {
				// Runs only after the duplicate checks have passed for this row, so a duplicate is
				// reported first.
				String crossEntryError = checkCrossEntryFields(fieldRows);
				if (crossEntryError != null) {
					reportError(validatorData,
							ResManager.loadKDString(
									"【{0}】字段映射中可见字段引用了多个不同分录：{1}，移动端无法正确展示跨分录数据，请仅使用同一分录下的字段。",
									"PdsDataSourceSaveValidator_4", I18N_MODULE),
							label, crossEntryError);
					return;
				}
			}
		}
	}

	/**
	 * 明细字段映射跨分录校验：找出 sourcefield 中所有可见字段的分录前缀（第一个 '.' 之前的部分），
	 * 若数量 &gt; 1 视为跨分录，返回拼接的具体分录名；否则返回 null。
	 *
	 * <p>不含 '.' 或以 '.' 开头的 sourcefield、以及空值均跳过，不计入跨分录。</p>
	 *
	 * @param fieldRows 字段映射行集
	 * @return 多分录名拼接字符串（逗号分隔，按配置顺序），未跨分录返回 null
	 */
	private static String checkCrossEntryFields(List<Map<String, Object>> fieldRows) {
		// An empty or missing list cannot reference two entries.
		if (fieldRows == null || fieldRows.isEmpty()) {
			return null;
		}
		// The LinkedHashSet keeps the prefixes in first-seen order, which is the order they are
		// listed in the message.
		Set<String> prefixes = new LinkedHashSet<>();
		for (Map<String, Object> row : fieldRows) {
			if (!PdsJsonRowUtils.isRowVisible(row)) {
				continue; // 不可见字段不参与跨分录校验
			}
			String srcField = PdsJsonRowUtils.mapStr(row, "sourcefield");
			if (StringUtils.isBlank(srcField)) {
				continue;
			}
			int dot = srcField.indexOf('.');
			// dot > 0 rejects both "no dot" (-1) and a leading dot (0). Example: visible rows
			// "e1.qty", "e1.price", "e2.amt" give prefixes {e1, e2}, so the result is "e1, e2".
			// Rows "e1.qty" and "amt" give only {e1}, so the result is null.
			if (dot > 0) {
				prefixes.add(srcField.substring(0, dot));
			}
		}
		if (prefixes.size() > 1) {
			return String.join(", ", prefixes);
		}
		return null;
	}

	/**
	 * 在给定 rows 中按组合 keys 扫出重复项；发现重复立即返回该组合描述（格式：v1|v2|...），查不到返回 null。
	 * 若所有取值都为空（整行未填）跳过，不视为有效组合。
	 */
	private static String findDuplicate(List<Map<String, Object>> rows, String... keys) {
		// Fewer than two rows cannot contain a repeat. No keys means there is no combination to
		// compare.
		if (rows == null || rows.size() < 2 || keys == null || keys.length == 0) {
			return null;
		}
		Set<String> seen = new HashSet<>(rows.size() * 2);
		for (Map<String, Object> row : rows) {
			StringBuilder sb = new StringBuilder();
			// The row counts as filled as soon as any one key has a non-blank value. Partly filled
			// rows still take part in the duplicate check.
			boolean allBlank = true;
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) {
					sb.append('|');
				}
				String v = PdsJsonRowUtils.mapStr(row, keys[i]);
				if (StringUtils.isNotBlank(v)) {
					allBlank = false;
				}
				// The values are joined in key order with '|', so the order of the keys is part of
				// the identity of the combination.
				sb.append(v);
			}
			if (allBlank) {
				continue;
			}
			// Set.add returns false on the second occurrence. That row's combination is returned,
			// and later repeats are not reported.
			if (!seen.add(sb.toString())) {
				return sb.toString();
			}
		}
		return null;
	}

	/**
	 * Picks the label in this order: targetname, then targetkey, then the 1-based row position.
	 * For example, idx 2 with both names blank gives "#3".
	 */
	private static String resolveTargetLabel(DynamicObject row, int idx) {
		String tn = row.getString("targetname");
		if (StringUtils.isNotBlank(tn)) {
			return tn;
		}
		String tk = row.getString("targetkey");
		if (StringUtils.isNotBlank(tk)) {
			return tk;
		}
		return "#" + (idx + 1);
	}

	private void reportError(SrcValidatorData validatorData, String template, Object... args) {
		// The template is formatted only when arguments are given. Otherwise it is used verbatim.
		String msg = (args == null || args.length == 0) ? template : MessageFormat.format(template, args);
		// Each call overwrites any earlier message, which is why every caller returns right after
		// reporting.
		validatorData.setSucced(false);
		validatorData.setMessage(msg);
	}
}
