/*
 * Shows the fields of an entity's metadata as pickable rows in the yem_entryentity grid, with a
 * tree of the entity and its entries beside it. afterCreateNewData reads entityKey, alone,
 * showKeys and isMulti from the show parameters, then initMetaData walks the entity type
 * recursively, adding tree nodes and one grid row per kept property. treeNodeClick clears the rows
 * and calls initMetaData again without a tree, limited to the clicked node. search tints rows
 * whose number or name contains the typed text, and the btnok click sends the selected rows to the
 * parent view and closes the form.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description 元数据字段选择界面插件
 **/
public class MetaPropertyEdit extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * Simple class names of property types that get no grid row; initMetaData still keeps a
     * property named id even if its class is listed here.
     */
    private static List<String> noPropNames = new ArrayList<>();
    static { //不需要的标签
        noPropNames.add("LongProp");
        noPropNames.add("LinkEntryProp");
        noPropNames.add("DynamicLocaleProperty");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String entityKey = (String)fsp.getCustomParam("entityKey");
        // A missing isMulti param means false; the value is pushed to the grid's metadata as ismul
        // at the end of this method.
        Boolean isMulti = fsp.getCustomParam("isMulti") == null ? false : (Boolean)fsp.getCustomParam("isMulti");
        // 如果viewData表数据只包含了其中几个体类，传入表体类标识，该界面初始化时将只查询这几个实体类内数据
        Boolean alone = fsp.getCustomParam("alone") == null ? false : (Boolean)fsp.getCustomParam("alone");
        // A missing showKeys becomes an empty list, so with alone on and no keys, no entity passes
        // the check in initMetaData and no rows are made.
        Collection<String> showKeys = fsp.getCustomParam("showKeys") == null ? Collections.emptyList() : (Collection<String>) fsp.getCustomParam("showKeys");
        // Null or empty falls back to pm_purorderbill, so the null check on the next line always
        // passes.
        if(StringUtils.isEmpty(entityKey)) entityKey = "pm_purorderbill";
        if (entityKey != null){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
            // Rows are rebuilt from nothing each time, so any existing rows go before initMetaData
            // appends.
            entryEntity.clear();
            TreeView tree=(TreeView)view.getControl("yem_treeviewap");

            initMetaData(tree, entryEntity, entityType, alone, showKeys);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("ismul", isMulti);
        view.updateControlMetadata("yem_entryentity", param);
    }


    // 递归获取元数据的所有的字段及其子表字段信息
    private void initMetaData(TreeView tree, DynamicObjectCollection entryEntity, IDataEntityType entityType, boolean alone, Collection<String> showKeys) {
        boolean isInit = false;
        String entityKey = entityType.getName();
        // isInit decides whether this entity's own fields become rows and whether its tree node or
        // head child is added: true when alone is off, or when showKeys holds this entity's name.
        // Recursion into entries below runs either way, so a nested entry listed in showKeys still
        // gets rows even if its parent is not listed.
        if(!alone || alone && showKeys.contains(entityKey)){
            isInit = true;
        }
        if(tree != null){ //树形控件增加根节点
            // The root node has an empty parent id; for a bill it gets a child with id head, which
            // treeNodeClick maps back to the bill's own fields.
            TreeNode node = new TreeNode("", entityKey, entityType.getDisplayName().getLocaleValue());
            node.setIsOpened(true);
            if(entityType instanceof BillEntityType){
                if(isInit){
                    node.addChild(new TreeNode(entityKey, "head", "单据头"));
                }
                tree.addNode(node);
            }else if(isInit && entityType instanceof EntryType){
                node.setParentid(entityType.getParent().getName());
                tree.addNode(node);
            }
        }
        List<IDataEntityType> entryTypes = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            String number = property.getName();
            String classSimpleName = property.getClass().getSimpleName(); //字段类型类名
            // Entry properties are gathered instead of becoming rows and walked after this loop,
            // so a parent's fields come before its entries' fields. A link entry is not walked,
            // and since LinkEntryProp is in noPropNames it gets no row either unless named id.
            if(property instanceof EntryProp && !(property instanceof LinkEntryProp)){ //递归子表
                entryTypes.add(((EntryProp)property).getItemType());
            }else if(isInit && (!noPropNames.contains(classSimpleName) || "id".equals(number))){ //过滤不需要的字段类型，id除外
                DynamicObject row = entryEntity.addNew();
                // No display name gives ID for the id property and an empty name otherwise.
                String displayName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : "id".equals(number) ? "ID" : "";
                String fullnumber = number;
                String fullname = displayName;
                IDataEntityType parent = property.getParent(); //所属实体类
                // Example: field qty in sub-entry sub1 under entry entry1 gets fullnumber
                // entry1.sub1.qty; a field of entry1 gets entry1.qty, and a head field keeps plain
                // qty. Names are joined the same way.
                if(parent instanceof SubEntryType){ //子子表
                    IDataEntityType grandParent = parent.getParent();
                    fullnumber = grandParent.getName() + "." + parent.getName() + "." + fullnumber;
                    fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + fullname;
                }else if(parent instanceof EntryType){ //子表
                    fullnumber = parent.getName() + "." + fullnumber;
                    fullname = parent.getDisplayName().getLocaleValue() + "." + fullname;
                }
                row.set("yem_number", number);
                row.set("yem_fullnumber", fullnumber);
                row.set("yem_name", displayName);
                row.set("yem_fullname", fullname); //层级对应层级名称
                row.set("yem_datatype", classSimpleName);
            }
        }
        for (IDataEntityType entryType : entryTypes) {
            initMetaData(tree, entryEntity, entryType, alone, showKeys);
        }
    }


    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // These registrations are what route btnok to click, tree clicks to treeNodeClick and
        // search enter to search.
        this.addClickListeners(new String[]{"btnok"});
        TreeView treeView=(TreeView)this.getControl("yem_treeviewap");
        treeView.addTreeNodeClickListener(this);
        Search searchap = (Search)this.getControl("yem_searchap");
        searchap.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) { //过滤左侧树形控件的节点
        // The id is either the main entity's name, head, or an entry's name, as set in
        // initMetaData.
        String nodeId = e.getNodeId().toString();
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String entityKey = (String)fsp.getCustomParam("entityKey");
        Boolean alone = fsp.getCustomParam("alone") == null ? false : (Boolean)fsp.getCustomParam("alone");
        Collection<String> showKeys = fsp.getCustomParam("showKeys") == null ? Collections.emptyList() : (Collection<String>) fsp.getCustomParam("showKeys");
        if(StringUtils.isEmpty(entityKey)) entityKey = "pm_purorderbill";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("yem_entryentity");
        entryEntity.clear();
        List<String> showList = new ArrayList<>();
        // The root with alone off lists every field at every level; showList is passed but never
        // checked since alone is false.
        if(nodeId.equals(entityKey) && !alone){
            initMetaData(null, entryEntity, entityType, false, showList);
        }else{
            // Otherwise rows are limited through alone=true to showList: the root with alone on
            // shows the showKeys entities, head shows only the bill's own fields, and an entry
            // node shows only that entry, reached through the recursion.
            if(nodeId.equals(entityKey) && alone){
                showList.addAll(showKeys);
            }else if (nodeId.equals("head")) {
                showList.add(entityKey);
            }else{
                showList.add(nodeId);
            }
            initMetaData(null, entryEntity, entityType,true, showList);
        }
        // The model was changed directly, so the grid must be redrawn to show the new rows.
        view.updateView("yem_entryentity");
    }

    public void search(SearchEnterEvent e){ //单据全部字段查找功能
        String text = e.getText();
        IFormView view = this.getView();
        view.updateView("yem_entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");
        EntryGrid grid = (EntryGrid)view.getControl("yem_entryentity");
        if(YEM.isNotEmpty(text)){
            List<Integer> indexs = new ArrayList<>();
            for(int rowIndex=0;rowIndex<entryEntity.size();rowIndex++){
                DynamicObject o = entryEntity.get(rowIndex);
                // A case-sensitive substring test on the bare number or display name; for example
                // text qty matches number qty but not name Qty.
                if(o.getString("yem_number").contains(text) || o.getString("yem_name").contains(text)){
                    indexs.add(rowIndex);
                }
            }
            if(indexs.isEmpty()){
                view.showTipNotification("未找到符合条件的数据。");
            }else{
                // 将集合转换为数组
                int[] rowIndexes = indexs.stream().mapToInt(Integer::valueOf).toArray();
                // Every match is tinted and focus moves to the first match's number cell; blank
                // text or no match tints nothing.
                grid.setRowBackcolor("#eff3fd", rowIndexes);
                grid.focusCell(rowIndexes[0],"yem_number");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "btnok":
                IFormView view = this.getView();
                EntryGrid entry=(EntryGrid)view.getControl("yem_entryentity");
                // Grid selection indexes map straight to model rows of yem_entryentity, each
                // carrying number, fullnumber, name, fullname and datatype back to the parent.
                int[] selectRowIndexs = entry.getSelectRows();
                if (selectRowIndexs.length > 0){
                    DynamicObjectCollection selectRows = new DynamicObjectCollection();
                    for (int i : selectRowIndexs) {
                        selectRows.add(this.getModel().getEntryRowEntity("yem_entryentity", i));
                    }
                    view.returnDataToParent(selectRows);
                    view.close();
                } else {
                    view.showTipNotification("未选择数据。");
                }
                break;
        }
    }
}
