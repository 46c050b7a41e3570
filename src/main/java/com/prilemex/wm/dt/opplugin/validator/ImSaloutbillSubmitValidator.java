/*
 * Checks at submit that an outbound bill's goods match its source document. The header's
 * yem_corebillkey picks the source type, either a sales order "sm_salorder" or a contract
 * "yem_es_salecontract", and yem_corebillid gives its id. checkText loads that source with only
 * the entry fields it needs. It pairs each outbound entry with the source entry whose id equals
 * the entry's mainbillentryid, then compares five references by primary key: material, spec,
 * texture, producing area and other. Any difference adds a warning to the bill.
 */
package com.prilemex.wm.dt.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImSaloutbillSubmitValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			this.checkText(extendedDataEntity);
		}
	}
	/**
	 * Runs the comparison for one bill. One warning is added for each matched entry pair that
	 * differs, so a bill with several mismatching lines gets several identical warnings.
	 */
	private void checkText(ExtendedDataEntity extendedDataEntity ) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObjectCollection billentrys = dataEntity.getDynamicObjectCollection("billentry");
		String  yem_contractno = dataEntity.getString("yem_contractno");

		String	yem_corebillkey= dataEntity.getString("yem_corebillkey");
		Long  yem_corebillid = dataEntity.getLong("yem_corebillid");
		//判断：sm_salorder
		DynamicObject salecontract = null;
		DynamicObject salorder = null;
		// At most one source is loaded. If yem_corebillkey matches neither key, both stay null and
		// no entry is compared.
		if("sm_salorder".equals(yem_corebillkey)) {
			 // Only the listed fields are loaded, so any entry field read later from salorder must
			 // appear in this list.
			 salorder = BusinessDataServiceHelper.loadSingle("sm_salorder", "id,billentry,material,yem_materialspec,yem_texture,yem_producingarea,yem_other", new QFilter[] {new QFilter("id", "=",yem_corebillid)});
			
		}else if("yem_es_salecontract".equals(yem_corebillkey)) {
			 salecontract = BusinessDataServiceHelper.loadSingle("yem_es_salecontract", "id,yem_materialentry,yem_material,yem_materialspec,yem_texture,yem_producingarea,yem_other", new QFilter[] {new QFilter("id", "=",yem_corebillid)});
		}
		if(salorder !=null) {
			//遍历分录判断field是否一致
			for (DynamicObject billentry : billentrys) {
				// This is the value matched below against the id of each sales order entry.
				Long mainbillentryid = billentry.getLong("mainbillentryid");
				DynamicObjectCollection collections = salorder.getDynamicObjectCollection("billentry");
				//出库单的物料id
				DynamicObject material = billentry.getDynamicObject("material");
				// An absent reference counts as 0. Two entries that both leave a field empty
				// therefore compare as equal, while one side empty and the other set is a
				// mismatch.
				Long materialPk = 0L;
				if (material != null) {
					 materialPk = (Long) material.getPkValue();
				}
				//出库单的规格型号id
				DynamicObject yemMaterialspec = billentry.getDynamicObject("yem_materialspec");
				Long yemMaterialspecPk=0L;
				if (yemMaterialspec != null) {
					 yemMaterialspecPk = (Long) yemMaterialspec.getPkValue();
				}
				//出库单的原料id
				DynamicObject yemTexture = billentry.getDynamicObject("yem_texture");
				Long yemTexturePk=0L;
				if (yemTexture != null) {
					 yemTexturePk = (Long) yemTexture.getPkValue();
				}
				//出库单的产地id
				DynamicObject yemProducingarea = billentry.getDynamicObject("yem_producingarea");
				Long yemProducingareaPk=0L;
				if (yemProducingarea != null) {
					 yemProducingareaPk = (Long) yemProducingarea.getPkValue();
				}
				//出库单的备注id
				DynamicObject yemOther = billentry.getDynamicObject("yem_other");
				Long  yemOtherPk=0L;
				if (yemOther != null) {
					  yemOtherPk = (Long) yemOther.getPkValue();
				}
				
				// Every source entry is scanned for each outbound entry. An outbound entry whose
				// mainbillentryid matches no source id is never compared and raises no warning.
				for (DynamicObject collection : collections) {
					//销售订单的分录主键id
					Long id = (Long) collection.get("id");
					//相等再判断两个是否相等
					if(mainbillentryid .equals(   id)) {
						
						//销售订单的物料id
						DynamicObject materialbl = collection.getDynamicObject("material");
						Long materialblPk=0L;
						if (materialbl != null) {
							 materialblPk  = (Long) materialbl.getPkValue();
						}
						
						//销售订单的规格型号，关联基础资料
						DynamicObject yem_materialspec = collection.getDynamicObject("yem_materialspec");
						Long yem_materialspecPk=0L;
						if ( yem_materialspec != null) {
							 yem_materialspecPk = (Long) yem_materialspec.getPkValue();
						}
						
						//销售订单的原料，关联基础资料
						DynamicObject yem_texture = collection.getDynamicObject("yem_texture");
						Long yem_texturePk=0L;
						if ( yem_texture != null) {
							 yem_texturePk = (Long) yem_texture.getPkValue();
						}
						
						//销售订单的产地，关联基础资料
						DynamicObject yem_producingarea = collection.getDynamicObject("yem_producingarea");
						Long yem_producingareaPk=0L;
						if ( yem_producingarea != null) {
							 yem_producingareaPk = (Long) yem_producingarea.getPkValue();
						}
						//销售订单的备注
						DynamicObject yem_other = collection.getDynamicObject("yem_other");
						Long yem_otherPk=0L;
						if ( yem_other != null) {
							 yem_otherPk = (Long)yem_other.getPkValue();
						}
						//判断两个字段是否一致
						if(materialblPk.equals(  materialPk)&&yemMaterialspecPk.equals( yem_materialspecPk)
								&&yemTexturePk.equals( yem_texturePk) &&yemProducingareaPk.equals( yem_producingareaPk) 
								&&yemOtherPk.equals( yem_otherPk)) {
							
						}else {
							addWarningMessage(extendedDataEntity, "出库商品信息与合同信息不符，请注意！");
						}
						
					}
					
				}
				
			}
		}
		
		// Uses the same matching as the sales-order branch, but the contract's entries are in
		// yem_materialentry and its material field is yem_material. Outbound keys are read through
		// pkOf instead of inline.
		if(salecontract !=null) {
			//遍历分录判断field是否一致
			for (DynamicObject billentry : billentrys) {
				Long mainbillentryid = billentry.getLong("mainbillentryid");
				DynamicObjectCollection collections = salecontract.getDynamicObjectCollection("yem_materialentry");
				//出库单的物料id
				DynamicObject material = billentry.getDynamicObject("material");
				//出库单的规格型号id
				DynamicObject yemMaterialspec = billentry.getDynamicObject("yem_materialspec");
				//出库单的原料id
				DynamicObject yemTexture = billentry.getDynamicObject("yem_texture");
				//出库单的产地id
				DynamicObject yemProducingarea = billentry.getDynamicObject("yem_producingarea");
				//出库单的备注id
				DynamicObject yemOther = billentry.getDynamicObject("yem_other");
				
				for (DynamicObject collection : collections) {
					//销售合同的分录主键id
					Long id = (Long) collection.get("id");
					//相等再判断两个是否相等
					if(mainbillentryid .equals(   id)) {
						//销售合同的物料id
						DynamicObject yemMaterial = collection.getDynamicObject("yem_material");
						Long materialPk=0L;
						if (yemMaterial != null) {
							 materialPk = (Long) yemMaterial.getPkValue();
						}
						//销售合同的规格型号，关联基础资料
						DynamicObject materialspec  = collection.getDynamicObject("yem_materialspec");
						Long yem_materialspecPk=0L;
						if ( materialspec  != null) {
							 yem_materialspecPk = (Long) materialspec .getPkValue();
						}
						//销售合同的原料，关联基础资料
						DynamicObject texture = collection.getDynamicObject("yem_texture");
						Long yem_texturePk=0L;
						if ( texture != null) {
							 yem_texturePk = (Long) texture.getPkValue();
						}
						//销售合同的产地，关联基础资料
						DynamicObject producingarea = collection.getDynamicObject("yem_producingarea");
						Long yem_producingareaPk=0L;
						if ( producingarea != null) {
							 yem_producingareaPk = (Long) producingarea.getPkValue();
						}
						//销售合同的备注
						DynamicObject other = collection.getDynamicObject("yem_other");
						Long yem_otherPk=0L;
						if ( other != null) {
							 yem_otherPk = (Long) other.getPkValue();
						}
						//判断两个字段是否一致
						if(pkOf(material).equals(materialPk)&&pkOf(yemMaterialspec).equals(yem_materialspecPk)
								&& pkOf(yemTexture).equals(yem_texturePk) && pkOf(yemProducingarea).equals(yem_producingareaPk)
								&& pkOf(yemOther).equals(yem_otherPk)) {
							
						}
						else {
							addWarningMessage(extendedDataEntity, "出库商品信息与合同信息不符，请注意！");
						}
						
					}
					
				}
				
			}
		}
		
	}

	//取主键，空值按0处理
	private Long pkOf(DynamicObject object) {
		// Expects the primary key to be a Long, since the cast fails for any other key type.
		return object == null ? Long.valueOf(0L) : (Long) object.getPkValue();
	}
	
}
