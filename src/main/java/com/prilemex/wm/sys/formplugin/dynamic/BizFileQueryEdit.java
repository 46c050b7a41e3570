/*
 * Lists the records of a chosen file template's related bill type as a tree, and opens a detail
 * form when a bill node is clicked. Picking a template refreshes the view, and beforeBindData then
 * points the filter grid at that template's bill entity and clears the tree. The query button and
 * the search box both rebuild the tree through initTreeNode. That method joins three kinds of
 * filter: an org filter, the filter stored on the template's enabled core-bill template, and the
 * conditions typed into the filter grid. Clicking a bill leaf passes its number to active2Form, a
 * static method that BizFileQuickEdit also calls to open tabs.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.sys.utils.UserOrgUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bamp.mbis.common.util.DynamicObjectUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * Title:业务卷宗查询插件
 * </p>
 */
public class BizFileQueryEdit extends AbstractFormPlugin
		implements BeforeF7SelectListener, TreeNodeClickListener, SearchEnterListener {


	/**
	 * Target container key into which initData opens the detail form for a clicked bill.
	 */
	private static final String KEY_DATAFLEX = "yem_dataflex";
	/**
	 * Form id that active2Form opens, whichever caller or target container it is given.
	 */
	private static final String KEY_DATACHILD = "yem_cm_bizfilecontainer";
	private static final String KEY_TEMPLATE = "yem_bizfiletemplate";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		bindFilterGrid();
	}

	/**
	 * Binds the filter grid to the related bill entity of the selected template, or to an empty
	 * entity number when no template is chosen. It then resets the grid's conditions and removes
	 * every tree node, so results from an earlier template do not stay on screen.
	 */
	private void bindFilterGrid() {
		IFormView view = getView();
		FilterGrid filterGrid = (FilterGrid) view.getControl("yem_filtergridap");
		DynamicObject tpl = (DynamicObject) getModel().getValue(KEY_TEMPLATE);
		if (tpl != null) {
			filterGrid.setEntityNumber(tpl.getString("yem_relationbill.number"));
		} else {
			filterGrid.setEntityNumber("");
		}
		filterGrid.SetValue(new FilterCondition());
		TreeView tree = (TreeView) view.getControl("yem_treeview");
		tree.deleteAllNodes();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 查询
		this.addClickListeners("yem_query");
		Search searchap = ((Search) this.getControl("yem_searchap"));
		searchap.addEnterListener(this);
		// The local variable appliers holds the template field. Both F7 fields share
		// beforeF7Select, which tells them apart by property name.
		BasedataEdit appliers = (BasedataEdit) this.getControl(KEY_TEMPLATE);
		appliers.addBeforeF7SelectListener(this);
		BasedataEdit orgs = (BasedataEdit) this.getControl("yem_org");
		orgs.addBeforeF7SelectListener(this);
		TreeView tree = (TreeView) this.getControl("yem_treeview");
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case KEY_TEMPLATE:
				// Refreshes the whole view after the template changes, so the form binds again
				// against the new template.
				getView().updateView();
				break;
			default:
				break;
		}

	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key) {
			// 查询
			case "yem_query":
				// Passing an empty text keeps every loaded bill, while search passes the text
				// typed in the box.
				initTreeNode("");
				break;
		}
	}

	/**
	 * 加载目录树数据。
	 * 
	 * @param text
	 */
	private void initTreeNode(String text) {
		// Builds a tree with a root with id "0" and text 全部, one template node with id "1", and
		// one leaf per matching bill whose id is the bill number. It replaces the tree's nodes and
		// clears the search box only when a template is selected.
		IFormView view = this.getView();
		IDataModel model = getModel();
		DynamicObject bizFileTemplate = (DynamicObject) model.getValue(KEY_TEMPLATE);
		if (bizFileTemplate != null) {
			TreeView tree = (TreeView) getView().getControl("yem_treeview");
			// 增加根节点
			TreeNode root = new TreeNode();
			root.setParentid("");
			root.setText("全部");
			root.setId("0");
			root.setIsOpened(true);

			// Template node with parent "0" and id "1". Both ids are one character long, so
			// treeNodeClick ignores clicks on them.
			TreeNode rootNode = new TreeNode("0", "1", bizFileTemplate.getString("name"), true);
			rootNode.setIsOpened(true);
			root.addChild(rootNode);
			DynamicObject relationBill = bizFileTemplate.getDynamicObject("yem_relationbill");
			if (relationBill != null) {
				// Reloads the related bill as a bos_entityobject record to read its entity number,
				// display name and model type.
				relationBill = BusinessDataServiceHelper.loadSingle(relationBill.getPkValue(),
						"bos_entityobject");
				String billKey = relationBill.getString("number");
				String billName = relationBill.getString("name");
				String modeltype = relationBill.getString("modeltype");
				MainEntityType dataType = EntityMetadataCache.getDataEntityType(billKey);
				List<QFilter> qFilters = new ArrayList<>();
				// 取组织过滤条件
				DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("yem_org");
				// Uses the ids of the orgs picked in the multi-select field, read through
				// fbasedataid. When none are picked, it falls back to every org the user can
				// switch to.
				if (orgs != null && orgs.size() > 0) {
					List<Long> ids = new ArrayList<>();
					orgs.forEach(org -> {
						ids.add(org.getDynamicObject("fbasedataid").getLong("id"));
					});
					qFilters.add(new QFilter("org", "in", ids));
				} else {
					qFilters.add(new QFilter("org", "in", UserOrgUtil.getUserChangeAbleOrgIds()));
				}
				String orderbyStr = "";
				// 取当前模板的核心单据模板
				QFilter qFilter = new QFilter("yem_iscorebill", "=", true);
				qFilter.and(new QFilter("parent.parent.id", "=", bizFileTemplate.getPkValue()));
				qFilter.and(new QFilter("enable", "=", "1"));
				DynamicObject coreTemplate = BusinessDataServiceHelper.loadSingle(
						"yem_cm_bizfiletemplate", "id,yem_filtergird,yem_orderbycolno,yem_orderby",
						qFilter.toArray());
				if (coreTemplate != null) {

					// 查询过滤条件
					String yem_filtergird = coreTemplate.getString("yem_filtergird");
					if (!StringUtils.isBlank(yem_filtergird)) {
						FilterCondition filterCondition = SerializationUtils
								.fromJsonString(yem_filtergird, FilterCondition.class);
						if (filterCondition != null) {
							FilterBuilder fBuilder = new FilterBuilder(dataType, filterCondition);
							fBuilder.buildFilter();
							qFilters.addAll(fBuilder.getQFilters());
						}
					}
					String yem_orderbycolno = coreTemplate.getString("yem_orderbycolno");
					String yem_orderby = coreTemplate.getString("yem_orderby");
					// For example, column "billno" and direction "desc" give the sort order
					// "billno desc". When either part is empty, the bills are loaded unsorted.
					if (yem_orderbycolno.length() > 0 && yem_orderby.length() > 0) {
						orderbyStr = yem_orderbycolno + " " + yem_orderby;
					}
				}
				FilterGrid filterGrid =
						(FilterGrid) this.getView().getControl("yem_filtergridap");
				// Conditions typed in the on-screen filter grid are added to the same filter list
				// as the org filter and the stored filter.
				FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
				if (filterCondition != null) {
					FilterBuilder fBuilder = new FilterBuilder(dataType, filterCondition);
					fBuilder.buildFilter();
					qFilters.addAll(fBuilder.getQFilters());
				}
				// Bills are identified by billno, and base-form models by number. This key names
				// the tree leaves and the text search.
				String noFieldKey = "billno";
				if ("BaseFormModel".equals(modeltype)) {
					// 基础表单
					noFieldKey = "number";
				}
				String selectFields = DynamicObjectUtil.getSelectfields(billKey, false);
				DynamicObject[] bills = BusinessDataServiceHelper.load(billKey, selectFields,
						qFilters.toArray(new QFilter[0]), orderbyStr);
				for (DynamicObject bill : bills) {
					String billno = bill.getString(noFieldKey);
					// Substring match: the text "0012" keeps the bill "CT00120". Blank or
					// whitespace-only text keeps every bill.
					if (text.trim().length() <= 0 || billno.contains(text)) {
						String contractstatus = "";
						// Reading yem_contractstatus is wrapped, so if the read fails the stack
						// trace is printed and the leaf is still added without the closed suffix.
						try {
							String yem_contractstatus = bill.getString("yem_contractstatus");
							if ("B".equals(yem_contractstatus)) {
								contractstatus = "（已关闭）";
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Leaf under node "1", whose id is the bill number and whose text looks
						// like name：number, with （已关闭） added when the status is "B".
						TreeNode childNode = new TreeNode("1", billno,
								billName + "：" + billno + contractstatus, false);
						childNode.setIsOpened(true);
						rootNode.addChild(childNode);
					}
				}
			}
			// 更新树结构
			tree.deleteAllNodes();
			tree.addNode(root);
			tree.focusNode(root);
			Search searchap = ((Search) this.getControl("yem_searchap"));
			searchap.setSearchKey("");
		} else {
			// Without a template, only a message is shown and the tree is left as it was.
			view.showMessage("请选择卷宗方案！");
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// Ids of length one, the root "0" and the template node "1", open nothing. A bill number
		// only one character long would be skipped as well.
		if (nodeId.length() > 1) {
			initData(nodeId);
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param nodeId
	 */
	private void initData(String nodeId) {
		IFormView view = this.getView();
		IDataModel model = getModel();
		DynamicObject bizFileTemplate = (DynamicObject) model.getValue(KEY_TEMPLATE);
		if (bizFileTemplate != null) {
			active2Form(view, bizFileTemplate.getPkValue(), nodeId, ShowType.InContainer,
					KEY_DATAFLEX);
		} else {
			view.showMessage("请选择卷宗方案！");
		}
	}

	/**
	 * 激活表单。
	 * 
	 * @param view
	 * @param fid
	 */
	public static void active2Form(IFormView view, Object fid, String nodeId, ShowType showType,
			String targetKey) {
		// Opens KEY_DATACHILD in edit status with the given show type. The target key is set only
		// when it is not blank. The custom params carry fid, nodeId and a fresh random uuid, so no
		// two calls pass identical params.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(showType);
		if (StringUtils.isNotBlank(targetKey)) {
			showParameter.getOpenStyle().setTargetKey(targetKey);
		}
		showParameter.setFormId(KEY_DATACHILD);
		Map<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("fid", fid);
		customParams.put("nodeId", nodeId);
		customParams.put("uuid", UUID.randomUUID().toString());
		showParameter.setCustomParams(customParams);
		view.showForm(showParameter);
	}

	@Override
	public void search(SearchEnterEvent event) {
		String text = event.getText();
		initTreeNode(text);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		switch (name) {
			case KEY_TEMPLATE:
				// The template picker, in both its tree and its list, offers only records at level
				// 1.
				QFilter qFilter = new QFilter("level", "=", "1");
				showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
				showParameter.getListFilterParameter().getQFilters().add(qFilter);
				break;
			case "yem_org":
				// The org picker offers only the orgs the user can switch to, the same set
				// initTreeNode uses when no org is picked.
				QFilter qFilter1 = new QFilter("id", "in", UserOrgUtil.getUserChangeAbleOrgIds());
				showParameter.getTreeFilterParameter().getQFilters().add(qFilter1);
				showParameter.getListFilterParameter().getQFilters().add(qFilter1);
				break;

		}

	}

}
