/*
 * Maintains a column map for a chosen bill form. The user picks a bill in yem_requirebill and can
 * pick an entry in the yem_selectentity combo. Rows in the yem_colsmap entry each hold a field key
 * (yem_billcolno) and its display name (yem_billcol). The rows are stored only as JSON text in
 * yem_colmap, with one array per column. Before save or submit the rows are written into that
 * text; on binding, and again after a successful operation, the text is parsed back into rows and
 * the model is marked unchanged. Changing the bill clears the rows.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.MetaPropertyHelper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ImpEntrySetForm extends AbstractBasePlugIn implements BeforeF7SelectListener{
    /**
     * Entry columns written to JSON by parseBillCol2Json, in this order; when reading the JSON
     * back, batchSetEntry ignores the yem_billcol array and rebuilds each name from its key.
     */
    private static final String[]	BILL_COLS 			= {"yem_billcol", "yem_billcolno"};



    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        initSettings();
    }

    /**
     * Rebuilds the rows from the stored JSON, then clears the changed flag so that rows created
     * while rebuilding do not count as user edits.
     */
    private void initSettings() {
        // 初始化列映射
        bindColsMap();
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // Combo items are not part of the stored data, so they are rebuilt on every bind; with no
        // bill the number stays an empty string, which makes fillEntityCombo clear the combo.
        DynamicObject entityObj = (DynamicObject) getModel().getValue("yem_requirebill");
        String entityNumber = "";
        if (entityObj != null)
        {
            entityNumber = entityObj.getString("number");
        }
        fillEntityCombo(entityNumber);
    }


    /**
     * 绑定该实体的列映射
     */
    private void bindColsMap()
    {
        // Empty or missing text leaves entry null, so batchSetEntry only deletes the existing
        // rows.
        String yem_colmap = getModel().getDataEntity().getString("yem_colmap");
        JSONObject entry = null;
        if (StringUtils.isNotEmpty(yem_colmap))
        {
            entry = JSON.parseObject(yem_colmap);
        }
        batchSetEntry("yem_colsmap", entry);
    }

    /**
     * 根据JSONObject批量给分录数据赋值
     *
     * @param entryName 分录标识
     * @param entry 列表
     */
    private void batchSetEntry(String entryName, JSONObject entry)
    {
        // Existing rows are always deleted first, so repeated calls replace the rows rather than
        // append; the method then stops if there is no JSON or no bill whose number is needed to
        // look up names.
        IDataModel model = getModel();
        model.deleteEntryData(entryName);
        DynamicObject yem_requirebill = (DynamicObject) model.getValue("yem_requirebill");
        if (entry == null || yem_requirebill == null)
        {
            return;
        }
        // Example: {"yem_billcol":["X","Y"],"yem_billcolno":["a","b"]} skips the name array,
        // creates two rows from the key array, sets keys a and b, and looks up each row's name
        // from the bill number and the key.
        Set<String> cols = entry.keySet();
        JSONArray colValues = null;
        int[] indexs = null;
        // 用迭代器遍历列映射的所有列
        Iterator<String> iterator = cols.iterator();
        while (iterator.hasNext())
        {
            String col = iterator.next();
            if ("yem_billcol".equals(col))
            {
                // 名称列根据编码列在下方重新取值
                continue;
            }
            // 取出每列对应的值
            colValues = entry.getJSONArray(col);
            int index = colValues.size();
            // Rows are created once, sized by the first non-name array; any later array writes
            // into the same row indexes, so each array is expected to have that length.
            if (indexs == null)
            {
                // 刚开始创建行
                indexs = model.batchCreateNewEntryRow(entryName, index);
            }
            // 赋值到每行
            for (int i = 0; i < index; i++)
            {
                // String.valueOf turns a JSON null element into the text "null" rather than a null
                // value.
                String key = String.valueOf(colValues.get(i));
                model.setValue(col, key, indexs[i]);

                String bill = yem_requirebill.getString("number");
                // The name is looked up from the bill number and key instead of being read from
                // the stored yem_billcol array.
                model.setValue("yem_billcol", MetaPropertyHelper.getEntityLangName(bill, key), indexs[i]);
            }
        }
    }

    /**
     * 填充列名字段所需的实体列表
     *
     * @param entityNumber
     *            实体编码
     */
    private void fillEntityCombo(String entityNumber)
    {
        ComboEdit entryEditor = (ComboEdit) getView().getControl("yem_selectentity");
        // Expects a non-null number; afterBindData passes an empty string when no bill is set,
        // which removes all items.
        if (!entityNumber.isEmpty())
        {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<ComboItem> entryItems = buildEntryComboItems(mainType);
            entryEditor.setComboItems(entryItems);

            // Keeps the stored selection only if it matches one of the new items; otherwise it
            // falls back to "", the blank item's value. Example: stored "e1" with items "" and
            // "e1" stays "e1"; a key missing from the items becomes "".
            String yem_selectentity = (String) getModel().getValue("yem_selectentity");
            String selectentity = "";
            for (ComboItem comboItem : entryItems)
            {
                if (comboItem.getValue().equals(yem_selectentity))
                {
                    selectentity = yem_selectentity;
                }
            }
            getModel().setValue("yem_selectentity", selectentity);
        }
        else
        {
            entryEditor.setComboItems(null);
        }

    }

    /**
     * 创建选择实体项
     */
    private List<ComboItem> buildEntryComboItems(MainEntityType mainType)
    {
        // The blank item comes first so the combo can be left without a selection.
        ArrayList<ComboItem> entryItems = new ArrayList<ComboItem>();
        // 设置空白行
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (mainType != null)
        {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            // 单据体
            for (EntityType entity : entitys.values())
            {
                // Only top-level entries are offered: link entries and sub-entries are skipped,
                // and no header item is added.
                if ((entity instanceof LinkEntryType))
                {
                    continue;
                }
                else if (entity instanceof EntryType && !(entity instanceof SubEntryType))
                {
                    ComboItem entryItem = new ComboItem();
                    entryItem.setValue(entity.getName());
                    entryItem.setCaption(entity.getDisplayName());
                    entryItems.add(entryItem);
                }
            }
        }
        return entryItems;
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // A click on the yem_billcol cell opens the property picker; the bill F7 gets its list
        // filter in beforeF7Select.
        addClickListeners("yem_billcol");
        ((BasedataEdit) getControl("yem_requirebill")).addBeforeF7SelectListener(this);
    }



    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key)
        {
            // 单据列
            case "yem_billcol":
                clickBillCol(evt, key, "yem_requirebill", true, true);
                break;
            default:
                break;
        }
    }

    /**
     * 点击选择单据列
     *
     * @param key
     *            控件标识
     * @param baseCol
     *            所属基础资料
     * @param isMulti
     *            返回允许多选
     * @param isAddEntry
     *            返回加入分录条件
     */
    private void clickBillCol(EventObject evt, String key, String baseCol, boolean isMulti, boolean isAddEntry)
    {
        // The picker opens only when the helper returns a bill value.
        DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(getView(), baseCol);
        if (requireBill != null)
        {
            String formKey = requireBill.getString("number");
            // 选择单据栏位
            String yem_selectentity = (String) getModel().getValue("yem_selectentity");
            List<String> entityKeys = new ArrayList<String>();
            // With isAddEntry the selected entry key is passed on as it is, even when it is blank
            // or null.
            if (isAddEntry)
            {
                entityKeys.add(yem_selectentity);
            }
            // closedCallBack handles the action id yem_billcol and passes the picker result to a
            // helper together with yem_colsmap and its key and name columns.
            MetaPropertyHelper.showPropertySelect(this, key, formKey, isMulti, entityKeys);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name)
        {
            case "yem_requirebill":
                // 需求单据
                requireBillChanged(e);
                break;
            default:
                break;
        }
    }



    private void requireBillChanged(PropertyChangedArgs e)
    {
        // The rows are cleared because their field keys belong to the previous bill.
        getView().updateView();
        getModel().deleteEntryData("yem_colsmap");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
        super.closedCallBack(e);
        String key = e.getActionId();
        IDataModel model = getModel();
        switch (key)
        {
            // 单据列
            case "yem_billcol":
                MetaPropertyHelper.callBackEntryDataSample(model, e, "yem_colsmap", "yem_billcolno", "yem_billcol", false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent  e)
    {
        IDataEntityProperty p = e.getProperty();
        String key = p.getName();
        switch (key)
        {
            case "yem_requirebill":
                beforeRequireBill(e);
                break;
            default:
                break;
        }
    }

    /**
     * 限制了可填充的基础资料范围
     */
    private void beforeRequireBill(BeforeF7SelectEvent  e)
    {
        // 只允许单据和基础资料模型
        QFilter qFilter = new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"});
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs  e)
    {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (key)
        {
            // 保存/提交
            case "save":
            case "submit":
                // Serializing here puts the JSON into yem_colmap before the operation runs, so the
                // saved text matches the rows on screen.
                beforeSave(e);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs  e) {
        super.afterDoOperation(e);
        // 执行操作之后
        OperationResult operationResult = e.getOperationResult();
        // Only a successful result rebuilds the rows; a null result or a failure leaves them as
        // they are. Rebuilding also resets the changed flag.
        if (operationResult != null && operationResult.isSuccess()) {
            initSettings();
        }
    }

    /**
     * 保存之前
     */
    private void beforeSave(BeforeDoOperationEventArgs e)
    {

        IDataModel model = getModel();

        // 列映射
        String yem_colmap = parseBillCol2Json(BILL_COLS, "yem_colsmap");
        // Null when the entry has no rows, which bindColsMap later treats as an empty map.
        model.setValue("yem_colmap", yem_colmap);
    }

    /**
     * 分录绑定数据转换成JSONObject
     *
     * @param colsName
     *            分录列标识
     * @param entryKey
     *            分录标识
     */
    private String parseBillCol2Json(String[] colsName, String entryKey)
    {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        if (rows.isEmpty())
        {
            return null;
        }
        // Example: rows (a, "Name A") and (b, "Name B") give {"yem_billcol":["Name A","Name
        // B"],"yem_billcolno":["a","b"]}; each array keeps row order, so index i in both arrays
        // belongs to row i.
        JSONObject json = new JSONObject(colsName.length);
        JSONArray values = null;
        // 遍历每一列
        for (int i = 0; i < colsName.length; i++)
        {
            String col = colsName[i];
            // 用JSONArray存放每列的所有值
            values = new JSONArray(rows.size());
            Iterator<DynamicObject> iterator = rows.iterator();
            // 遍历分录，获取该列在各行对应的值
            while (iterator.hasNext())
            {
                DynamicObject row = iterator.next();
                values.add(row.getString(col));
            }
            // 存入该列在所有行的数据
            json.put(col, values);
        }
        return json.toJSONString();
    }
}
