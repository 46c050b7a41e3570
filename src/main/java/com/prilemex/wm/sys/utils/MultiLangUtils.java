package com.prilemex.wm.sys.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * <b>多语言辅助方法，包含多行标识转换其他多语言方式</b>
 *
 */
public class MultiLangUtils {

	/**
	 * 获取本地化多语言字段（例：name.name转换成对应本地化的名称）
	 * 
	 * @param langName  当前语言
	 * @param dt        处理实体元数据
	 * @param fieldKeys 字段标识
	 */
	public static Map<String, String> getEntityKeyWithLang(String langName, MainEntityType dt, String... fieldKeys) {

		// The map is keyed by the original fieldKey, so a repeated key keeps a single entry.
		// Iteration order of the result does not follow the argument order.
		Map<String, String> maps = new HashMap<String, String>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			String name = getEntityKeyWithLang(langName, dt, fieldKey);
			maps.put(fieldKey, name);
		}

		return maps;
	}

	/**
	 * 获取本地化多语言字段（例：name.name转换成对应本地化的名称）
	 * 
	 * @param langName 当前语言
	 * @param dt       处理实体元数据
	 * @param fieldKey 字段标识
	 */
	public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {

		// 字段Key
		String[] splitKey = fieldKey.split("\\.");

		// 结果
		StringBuilder builder = new StringBuilder();

		// 当前解析所在的实体
		MainEntityType curDt = dt;

		// 遍历拼接，基础资料需要找到原数据
		for (int i = 0; i < splitKey.length; i++) {
			String curSplitKey = splitKey[i];
			// An unresolved segment stays as its raw key.
			String name = curSplitKey;

			if (builder.length() != 0) {
				builder.append('.');
			}

			// Each segment is resolved against the entity reached so far; after a base-data segment
			// the next one is looked up on that base entity, so "yem_material.name" yields the root's
			// material caption, a dot, then the material entity's name caption.
			IDataEntityProperty property = curDt.findProperty(curSplitKey);
			// 找到属性
			if (property != null) {
				// 获取本地化名称
				name = property.getDisplayName().get(langName);
				// 判断是否基础资料
				if (property instanceof BasedataProp) {
					BasedataProp prop = (BasedataProp) property;
					// 重新赋值
					curDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
				}
			}

			// 采用链式解析
			builder.append(name);
		}

		return builder.toString();
	}

	/**
	 * 获取本地化多语言字段（例：name.name转换成对应本地化的名称）
	 * 
	 * @param entityName 实体标识
	 * @param fieldKey   字段标识
	 */
	public static String getEntityKeyWithLang(String entityName, String fieldKey) {
		// The language comes from the current request context, so the same call returns different
		// captions per session language.
		String langName = RequestContext.get().getLang().name();
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		return getEntityKeyWithLang(langName, dt, fieldKey);
	}

	/**
	 * 获取本地化多语言字段（例：name.name转换成对应本地化的名称）
	 * 
	 * @param entityName 实体标识
	 * @param fieldKeys  字段标识
	 */
	public static Map<String, String> getEntityKey(String entityName, String... fieldKeys) {
		String langName = RequestContext.get().getLang().name();
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		return getEntityKeyWithLang(langName, dt, fieldKeys);
	}

	/**
	 * 获取本地化多语言字段（例：name.name转换成对应本地化的名称）
	 * 
	 * @param dt        处理实体元数据
	 * @param fieldKeys 字段标识
	 */
	public static Map<String, String> getEntityKey(MainEntityType dt, String... fieldKeys) {
		String langName = RequestContext.get().getLang().name();
		return getEntityKeyWithLang(langName, dt, fieldKeys);
	}
}
