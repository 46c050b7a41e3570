/*
 * Blocks submission of contract clause bills whose 【】 placeholders are malformed or unknown. Bills
 * with yem_foreigntrade "A" first have the placeholders of their Chinese and English clause texts
 * extracted and compared. Then, for every bill, the Chinese placeholders are extracted again and
 * each one is looked up by yem_clausekey in yem_bd_clausecontrast. Extraction calls hasPair and
 * cutOutString in a loop; each pass strips one pair and collects its inner text. Each problem is
 * added as an error message on the entity, not thrown.
 */
package com.prilemex.wm.cm.opplugin.validator;

import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//合同条款，提交时增加校验。
public class ContractTermsSubmitValidator extends AbstractValidator{

	public void validate() { 
		
		//获取实体对象
		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			//外贸相关，校验中文挖空字段和英文挖空字段是否一致
			checkHollowing(extendedDataEntity);
		}
	}

	/**
	 * 校验中英文挖空字段是否一致
	 * @param extendedDataEntity
	 */
	private void checkHollowing(ExtendedDataEntity extendedDataEntity) {
		//取出单据数据
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();		
		String yem_foreigntrade = dataEntity.getString("yem_foreigntrade");
		//判断是否外贸相关
		if (StringUtils.isNotEmpty(yem_foreigntrade) &&  yem_foreigntrade.equals("A")) {
			// Runs before the lookup, so the Chinese-English mismatch messages come first. An
			// English-side error ends only this comparison, not the lookup below.
			checkChineseAndEnlishSame(dataEntity,extendedDataEntity);//校验中英文挖空字段是否一致
		}
		// Called for every bill, trade-related or not, so unknown Chinese placeholders block
		// submission in both cases.
		queryFieldControl(extendedDataEntity,dataEntity); //查询字段是否存在，增加校验。
	}

	/**
	 * 查询字段是否存在，增加校验。
	 * @param extendedDataEntity
	 * @param dataEntity
	 */
	private void queryFieldControl(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
		//取中文条款内容
		String yem_clauseschina = dataEntity.getString("yem_clausecontentchina");
		List<String> clauseschina = new ArrayList<String>();
		if (StringUtils.isNotEmpty(yem_clauseschina)) {
			// Each pass removes the first 【】 pair and records its inner text in order. The loop
			// runs until no 【 is followed by a 】.
			while (hasPair(yem_clauseschina)) {
				if (yem_clauseschina.contains("【")) {
					//如果中文“内容”字段有【】，则进行截取
					yem_clauseschina = cutOutString(yem_clauseschina,clauseschina);
				}
			}
			// After the loop, a leftover 【 means the first remaining 【 has no later 】; for
			// example, "【供方" stays whole. A lone 】 with no 【 is not reported.
			if (yem_clauseschina.contains("【")) {
				this.addErrorMessage(extendedDataEntity, "中文内容挖空字段【】不成对!!!");
			}
		}
		//加入判断，有挖空才进行校验。
		if (clauseschina.size() > 0) {
			for (String str : clauseschina) {
				//挖空字段必须在字段对照中存在
				DynamicObject clausecontrast = BusinessDataServiceHelper.loadSingle("yem_bd_clausecontrast", "id", new QFilter[] { new QFilter("yem_clausekey", "=", str)});
				if (clausecontrast == null) {
					this.addErrorMessage(extendedDataEntity, String.format("挖空字段: %s在字段对照中不存在!!!",str));
				}
			}
		}
			
	}

	/**
	 * 校验中英文挖空字段是否一致
	 * @param dataEntity
	 * @param extendedDataEntity
	 */
	private void checkChineseAndEnlishSame(DynamicObject dataEntity, ExtendedDataEntity extendedDataEntity) {
		//分别取中英文条款内容
		String yem_clauseschina = dataEntity.getString("yem_clausecontentchina");
		String yem_clausesenglish = dataEntity.getString("yem_clausecontentenglish");
		List<String> clauseschina = new ArrayList<String>();
		List<String> clausesenglish = new ArrayList<String>();
		//当中英文都有值时，才进行校验。
		if (YEM.isNotEmpty(yem_clauseschina) && YEM.isNotEmpty(yem_clausesenglish)) {
			if (StringUtils.isNotEmpty(yem_clauseschina)) {
				while (hasPair(yem_clauseschina)) {
					if (yem_clauseschina.contains("【")) {
						//如果中文“内容”字段有【】，则进行截取
						yem_clauseschina = cutOutString(yem_clauseschina,clauseschina);
					}
				}
			}
			if (StringUtils.isNotEmpty(yem_clausesenglish)) {
				while (hasPair(yem_clausesenglish)) {
					if (yem_clausesenglish.contains("【")) {
						//如果英文“内容”字段有【】，则进行截取
						yem_clausesenglish = cutOutString(yem_clausesenglish,clausesenglish);
					}
				}
				// An unpaired English 【 stops the comparison here. An unpaired Chinese 【 is not
				// reported in this method, because queryFieldControl reports it.
				if (yem_clausesenglish.contains("【")) {
					this.addErrorMessage(extendedDataEntity, "英文内容挖空字段【】不成对!!!");
					return;
				}
			}
			//校验”【】“字段个数是否一致。
			if (clauseschina.size() != clausesenglish.size()) {
				this.addErrorMessage(extendedDataEntity, "中文内容挖空字段和英文挖空字段长度不一致!!!");
				return;
			}
			// The two loops check membership both ways and ignore order, so Chinese "【甲方】与【乙方】"
			// and English "【乙方】 and 【甲方】" pass. Only the first missing name is reported.
			for (String str : clauseschina) {
				if (!clausesenglish.contains(str)) {
					this.addErrorMessage(extendedDataEntity, String.format("中文挖空字段: %s在英文挖空字段中不存在!!!",str));
					return;
				}
			}
			for (String str : clausesenglish) {
				if (!clauseschina.contains(str)) {
					this.addErrorMessage(extendedDataEntity, String.format("英文挖空字段: %s在中文挖空字段中不存在!!!",str));
					return;
				}
			}
		}
	}

	/**
	 * 截取“内容”字段中第一个【】内的值
	 * @param yem_clauseschina
	 * @param clauseschina
	 * @return 删掉该【】后的内容
	 */
	private String cutOutString(String yem_clauseschina,List<String> clauseschina) {
		//先截取【】中内容字段值，比如【供方】
		int start = yem_clauseschina.indexOf("【");
		// Searching from start picks the first 】 after the first 【, so the nested text "【a【b】】"
		// yields "a【b" and leaves "】".
		int end = yem_clauseschina.indexOf("】", start);
		String substring = yem_clauseschina.substring(start + 1,end );
		//删掉【】字段值
		String str = yem_clauseschina.substring(0,start) +yem_clauseschina.substring(end+1);
		//将取出来的字段值放入集合
		clauseschina.add(substring);
		
		// Example: "a【供方】b" adds "供方" and returns "ab". The 】 used is the first one after the
		// first 【; callers check with hasPair that it exists.
		return str;
	}

	//判断第一个【之后是否还有】
	private boolean hasPair(String content) {
		int start = content.indexOf("【");
		// For example, "】x【" gives false, since its only 】 comes before the 【.
		return start >= 0 && content.indexOf("】", start) > start;
	}
}
