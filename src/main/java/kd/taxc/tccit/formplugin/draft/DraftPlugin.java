/*
 * Shows the income tax working-paper screen: a custom front-end control gets a tree of draft
 * sheets and the sheet to select. afterCreateNewData reads the organization and tax period from
 * the form's parameters and finds the year policy. It loads the sheet types for the policy and
 * category, drops five excluded sheet numbers, and sends the tree to the control. When the control
 * reports a chosen sheet, customEvent caches its number and opens that sheet. The adjustment
 * dialog returns an amount to closedCallBack, which recalculates the cell in the parent view's
 * formula cache, saves it, and reopens the cached sheet.
 */
package kd.taxc.tccit.formplugin.draft;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.PageIdUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.policy.YearPolicyService;

public class DraftPlugin extends AbstractFormPlugin {
    /**
     * afterCreateNewData
     * 样式：
     * 填报项目菜单显示 项目
     *                  项目1
     *                  .....
     * 中间为表格
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // orgid must be a numeric string: Long.parseLong throws NumberFormatException if it is
        // missing or malformed.
        Map<String,Object> customParams =this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgid),startDate,endDate);
        // Without a confirmed year policy no tree is built, so the control receives no data.
        if (null == policy) {
            getView().showErrorNotification(ResManager.loadKDString("政策确认未完成。", "DraftPlugin_0", "taxc-tccit", new Object[0]));
            return;
        }
        Object category = customParams.get("category");
        // Sheet types come from the policy and the caller's category. The "dg" and "order"
        // arguments are passed through to the type lookup unchanged.
        DynamicObjectCollection dcs = TypesProviderService.getTypes(policy,category,"dg","order");
        if (dcs == null || dcs.isEmpty()) {
            return ;
        }
        List<TreeNode> nodeList = new ArrayList<>(32);
        for (DynamicObject obj: dcs) {
            // These five sheet numbers are never offered in the menu, even when the policy
            // includes them.
            if(!"A100000-5".equals(obj.getString("number")) && !"A105001".equals(obj.getString("number")) &&
                    !"A105002".equals(obj.getString("number")) && !"A100000-6".equals(obj.getString("number")) &&
                    !"B105059".equals(obj.getString("number")))  {
                TreeNode node = new TreeNode();
                String id = obj.getString("id");
                String title = obj.getString("title");
                String number = obj.getString("number");
                String parentid = obj.getString("parent");
                node.setId(id);
                node.setText(title);
                // The node type carries the sheet number; the front end reports it back and it
                // becomes the selected sheet.
                node.setType(number);
                node.setParentid(parentid);
                nodeList.add(node);
            }
        }
        // Links the flat node list into parent and child nodes by each node's parentid.
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        CustomControl customControl = (CustomControl)this.getControl("customcontrolap");
        Map<String,Object> data = new HashMap<>();
        data.put("treeData",treeNodes);
        data.put("pageid", PageIdUtils.getPageId(this.getView()));
        Object sheetName = customParams.get("sheetname");
        // With no requested sheet, the first node of the built list is selected, by its sheet
        // number.
        if (StringUtils.isBlank(sheetName) && !CollectionUtils.isEmpty(treeNodes)) {
            sheetName = treeNodes.get(0).getType();
        }

        data.put("selected",sheetName);
        customControl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The front end sends a JSON object whose "number" field is the chosen sheet.
        Map<String,String> argsMap = SerializationUtils.fromJsonString(e.getEventArgs(),Map.class);
        String number = argsMap.get("number");
        // Cached so closedCallBack can reopen the same sheet. The initial selection above is only
        // sent to the control, so this cache has a value only after this event has fired.
        getPageCache().put("sheetname",number);
        OpenDraftService.openDraftPage(this.getView(),number);
    }

    /**
     * 显示调整单据
     * @param cellid
     * @param params
     */
    public void showDetailDialog(String cellid,JSONObject params){
        Map<String, Object> customParams =this.getView().getFormShowParameter().getCustomParams();
        for (Map.Entry<String,Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(),entry.getValue());
        }
        customParams.put("cellid",cellid);
        PageShowCommon.showForm(ShowType.Modal,"tccit_detail_tz_dialog",this.getView(),customParams,this);
    }

    /**
     * 维护计税明细数据后的回调事件
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Reacts only to the adjustment dialog opened by showDetailDialog. When it closes without
        // returning data, nothing changes.
        if ("tccit_detail_tz_dialog".equals(event.getActionId())) {
            Map<String, String> returnData = (Map) event.getReturnData();
            if (returnData != null) {
                String cellid = returnData.get("cellid");
                String adjustsumamount = returnData.get("adjustsumamount");
                // The formula cache belongs to the parent view, so the recalculation and the save
                // apply to the parent page's data.
                IPageCache cache = this.getView().getParentView().getService(IPageCache.class);
                FormulaService.cal(cache,cellid,adjustsumamount);
                FormulaService.save(cache);
                // Reopens the sheet so it shows the recalculated values.
                OpenDraftService.openDraftPage(this.getView(),getPageCache().get("sheetname"));
            }
        }
    }
}
