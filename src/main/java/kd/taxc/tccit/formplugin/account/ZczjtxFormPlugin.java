/*
 * Builds and shows an asset depreciation and amortization summary for one organization, tax period
 * and sheet, either B105046 (a grouped tree) or B105046-1 (a flat list), and recomputes that
 * summary on request. calc deletes the stored summary rows for the org, period and sheet, sums
 * detail amounts per asset rule from tccit_zczjtx_detail, and saves new rows to
 * tccit_zczjtx_summary. When the form is created, afterCreateNewData may run calc and then always
 * runs initData, which reads the saved rows back into the entry grid, adding group subtotal rows
 * for B105046 and a grand total row for both sheets. The sheetname field is set by the constructor
 * or from the form's custom params, and it picks the layout, the rule set and the delete scope.
 * Clicks on amount cells and createParams both turn a row and column into custom params for the
 * tccit_detail_tz_dialog detail view.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
* 资产折旧摊销表单插件
*/
public class ZczjtxFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer{
    // 明细弹窗表单标识
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    // 行次
    public static final String ITEM_NO = "itemno";
    // 规则ID
    public static final String RULEID = "ruleid";
    //项目名称
    public static final String ITEM_NAME = "itemname";
    // 项目编号
    public static final String ITEM_TYPE = "itemtype";
    // 组织
    public static final String ORGID = "orgid";
    // 所属期起
    public static final String SKSSQQ = "skssqq";
    // 所属期止
    public static final String SKSSQZ = "skssqz";

    // 资产类型
    private static final String ZCLX = "zclx";
    /**
     * Column key of the item-type cell in the B105046-1 layout; B105046 rows fill ZCLX instead,
     * and each layout hides the other's column.
     */
    private static final String JSZJTXLX = "jszjtxlx";

    /**
     * Amount columns filled on both sheets; calc copies them straight from the detail totals, and
     * the grid shows them on every row.
     */
    private static final String KJZCYZ = "zczzyz";
    private static final String BNKJZJTX = "bnzjtxzzje";
    private static final String LJKJZJTX = "ljzjtxzzje";
    private static final String JSJC = "zcjsjc";

    /**
     * On B105046 these hold the sheet's own tax amounts; on B105046-1, calc and the grid put the
     * BNJSZJTXJE and LJJSZJTXJE values into these same columns.
     */
    private static final String BNSWJZTX = "bnsszjtxze";
    private static final String LJSWZJTX = "ljsszjtxje";
    // 纳税调整金额
    private static final String NSTZ = "nstz";

    /**
     * Columns that only B105046-1 fills; calc derives JSZJTXTJE as BNJSZJTXJE minus
     * XSJSZJZCDZCASS.
     */
    private static final String XSJSZJZCDZCASS = "bnxsjszc";
    private static final String JSZJTXTJE = "jszjtxtxtje";
    private static final String BNJSZJTXJE = "bnjszjtxje";
    private static final String LJJSZJTXJE = "ljjszjtxje";

    // sheet名称
    private static final String SHEETNAME = "sheetname";
    // 分录标识
    private static final String TREEENTRY_ENTITY = "entryentity";
    // B105046-1 取数的规则项目ID
    private static final LinkedHashSet<Long> JSZJTXLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
            1047847042044562432L,1047847042044562433L,1047847042044562434L,1047847042044562435L,
            1047847042044562436L,1047847042044562437L,1047847042044562438L,1047847042044562439L,
            1077499487422929920L,1077499487422929921L,1077499487422929922L,1077499487422929923L,
            1077499487422929924L,
            1387672323133332480L,1387672323133332481L,1387672323133332482L,1387672323133332483L,
            1635569381629077504L,1635569381629077505L,
            1635570807944215552L,1635570807944215553L,1635570807944215554L,1635570807944215555L,
            1635570807944215556L,1635570807944215557L,1635570807944215558L,1635570807944215559L
            ));

    // B105046 取数的规则项目ID
    private static final LinkedHashSet<Long> ZCLX_NUMBER_ID = Sets.newLinkedHashSet(Lists.newArrayList(
            1047826637544131584L,1047830549621804032L,1047831307624811520L,1047831592359332864L,
            1047832511733992448L,1047832511733992449L,1047833159166757888L,1047833159166757889L,
            1047836115488377856L,1047836115488377857L,1047836115488377858L,1047836115488377859L,
            1047836115488377860L,1047836115488377861L,1047836115488377862L,1047836115488377863L,
            1047844198574885888L,1047844862667426816L,1047844862667426817L,1047844862667426818L,
            1047844862667426819L,
            1047845521374481408L,1047845521374481409L
    ));
    /**
     * 项目类型
     */
    public final List<String> itemTypes = Lists.newArrayList("1","701020101","701020102","701020103","701020104",
            "701020105","701020106","2","701020201","701020202","3","701020301","701020302",
            "701020303","701020304","701020305","701020306","701020307","701020308","4","701020401",
            "701020402","701020403","701020404","701020405","5","701020501","6","701020502");

    /**
     * Codes in itemTypes that start a group; in initTreeData a code in this list makes a parent
     * row, and any other code makes child rows under the latest parent.
     */
    private final List<String> fixedRowList = Lists.newArrayList("1","2","3","4","5","6");
    /**
     * Display name of each group row, loaded through ResManager once when the class loads.
     */
    private static final Map<String, String> fixedRowMap = new HashMap<>(16);
    /**
     * Child item-type codes per group code; initTreeData uses it to skip empty groups, and getSum
     * uses it to total one group. Each child code appears under exactly one group here.
     */
    private static final Map<String, List<String>> fixedRowItemMap = new HashMap<>(16);
    static{
        fixedRowMap.put("1", ResManager.loadKDString("固定资产", "ZczjtxFormPlugin_1", "taxc-tccit", new Object[0]));
        fixedRowMap.put("2",ResManager.loadKDString("生产性生物", "ZczjtxFormPlugin_2", "taxc-tccit", new Object[0]));
        fixedRowMap.put("3",ResManager.loadKDString("无形资产", "ZczjtxFormPlugin_3", "taxc-tccit", new Object[0]));
        fixedRowMap.put("4",ResManager.loadKDString("长期待摊费", "ZczjtxFormPlugin_4", "taxc-tccit", new Object[0]));
        fixedRowMap.put("5", ResManager.loadKDString("油气勘探投", "ZczjtxFormPlugin_5", "taxc-tccit", new Object[0]));
        fixedRowMap.put("6", ResManager.loadKDString("油气开发投", "ZczjtxFormPlugin_6", "taxc-tccit", new Object[0]));

        fixedRowItemMap.put("1", Lists.newArrayList("701020101","701020102","701020103","701020104","701020105","701020106"));
        fixedRowItemMap.put("2",Lists.newArrayList("701020201","701020202"));
        fixedRowItemMap.put("3",Lists.newArrayList("701020301","701020302","701020303","701020304","701020305",
                "701020306","701020307","701020308"));
        fixedRowItemMap.put("4",Lists.newArrayList("701020401","701020402","701020403","701020404","701020405"));
        fixedRowItemMap.put("5", Lists.newArrayList("701020501"));
        fixedRowItemMap.put("6", Lists.newArrayList("701020502"));
    }

    /**
     * Sheet this instance works on; the sheet constructor sets it for engine use,
     * afterCreateNewData overwrites it from the form params, and calc and initData read it.
     */
    private String sheetname;

    /**
     * Registers this plugin as the hyperlink listener of the entry grid, so hyperLinkClick runs
     * for link cells.
     */
    @Override
    public void initialize() {
        // 获取分录表格控件
        EntryGrid entryGrid =this.getControl(TREEENTRY_ENTITY);
        // 添加超链接点击监听事件
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Form-backed instance; sheetname stays null until afterCreateNewData fills it.
     */
    public ZczjtxFormPlugin(){

    }

    /**
     * Engine instance bound to one sheet; calc then prefers this sheet over the one in the params.
     */
    public ZczjtxFormPlugin(String sheetname){
        this.sheetname = sheetname;
    }

    /** Built for a sheet (B105046, B105046-1), the engine is that sheet's node in the year adjustment. */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        Map<String, List<String>> nodes = super.getNodeDependentOn();
        // With a null sheetname the parent's map is returned unchanged; otherwise the sheet is
        // added with an empty dependency list.
        if (sheetname != null) {
            nodes.put(sheetname, new ArrayList<>());
        }
        return nodes;
    }

    /**
     * Loads the saved summary rows for the org, period and sheet in the form params, ordered by
     * itemno, and fills the grid with them. The model.beginInit here is paired with the endInit
     * inside initTreeData or the flat initData, so both branches must call endInit.
     */
    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The org id and both period bounds must arrive as strings; a non-numeric org id makes
        // parseLong throw.
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));

        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ,"=",skssqq).and(new QFilter(SKSSQZ,"=",skssqz));
        QFilter sheetFilter = new QFilter(SHEETNAME,QCP.equals, sheetname);

        String selectFields = ITEM_NO +  ", " +  ITEM_NAME + ", " + ITEM_TYPE + ", " + KJZCYZ + ", "
                + BNKJZJTX + ", " + LJKJZJTX + ", " + JSJC + ", " + BNSWJZTX + ","
                + LJSWZJTX + "," + NSTZ + "," + XSJSZJZCDZCASS + "," + BNJSZJTXJE + ","
                + LJJSZJTXJE + "," + JSZJTXTJE + "," + ORGID + ", " + SKSSQQ + ", " + SKSSQZ
                + "," + RULEID + "," + SHEETNAME;

        DynamicObjectCollection query = QueryServiceHelper.query("tccit_zczjtx_summary",
                selectFields, new QFilter[]{orgFilter,dateFilter,sheetFilter},"itemno");

        // 当查询不到数据时，不给前端返回任何值
        if(CollectionUtils.isEmpty(query)){
            // An empty result returns before beginInit, so the grid keeps whatever rows it already
            // had.
            return;
        }
        IDataModel model = getModel();
        // 初始化模型数据前禁用数据变更事件
        model.beginInit();
        // 删除模型表体所有数据
        model.deleteEntryData(TREEENTRY_ENTITY);
        // 获取分录
        DynamicObjectCollection treeEntryEntity = this.getModel().getEntryEntity(TREEENTRY_ENTITY);
        // 获取分录实体对象的类型
        DynamicObjectType dynamicObjectType = treeEntryEntity.getDynamicObjectType();

        // Only B105046 gets the grouped tree; every other sheet name uses the flat layout.
        if ("B105046".equals(sheetname)){
            initTreeData(query,model,dynamicObjectType);
        }else {
            initData(model,query,dynamicObjectType);
        }
    }

    /**
     * Walks itemTypes in order and writes one parent row per group that has data, followed by one
     * child row per stored row of each child code. It then closes the init bracket, appends the
     * grand total row after endInit, and collapses the parent rows. Parents are numbered by how
     * many have been written, so if groups 1 and 3 have rows, the parents are "1" and "2", their
     * children are "1-1", "1-2" and "2-1", and the total row is 3.
     */
    private void initTreeData(DynamicObjectCollection query, IDataModel model, DynamicObjectType dynamicObjectType) {
        long pid = 0L;
        int itemno = 1;
        //父行次
        int parentItemno = 0;
        //折叠行次
        List<Integer> parentRowIndexes = new ArrayList<>();
        // The order of itemTypes matters: each child code must follow its group code, so that pid
        // still holds that group's id.
        for (String itemType:itemTypes) {
            // 当父项目编码，创建父节点
            if (fixedRowList.contains(itemType)) {
                DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                // 无下级数据时不创建父节点
                Optional<DynamicObject> firstChild = query.stream().filter(e -> fixedRowItemMap.get(itemType).contains(e.getString(ITEM_TYPE))).findFirst();
                // A group whose children have no stored rows gets no parent row and does not
                // advance parentItemno.
                if (!firstChild.isPresent()) {
                    continue;
                }
                //创建新的一行
                int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
                // Tree ids come from the item-type code; parent rows sit at the root with pid 0,
                // and pid is kept for the children that follow.
                keyObject.set("id", Long.parseLong(itemType));
                keyObject.set("pid", 0L);
                pid = Long.parseLong(itemType);

                parentItemno ++;
                // 显示合计值
                appendFixedRow(query, model, index, itemType, String.valueOf(parentItemno));

                // Parent row indexes collected here are collapsed once the grid has been
                // refreshed.
                parentRowIndexes.add(index);
                // Child numbering restarts at 1 under each parent.
                itemno = 1;
            } else {
                // 获取具体项目数据
                List<DynamicObject> itemRows = query.stream().filter(e -> itemType.equals(e.getString(ITEM_TYPE))).collect(Collectors.toList());
                // A child code with no stored rows adds nothing.
                if (CollectionUtils.isEmpty(itemRows)) {
                    continue;
                }
                // Several stored rows may share one item type; each becomes its own child row with
                // the next itemno.
                for (DynamicObject storedRow : itemRows) {
                    DynamicObject keyObject = new DynamicObject(dynamicObjectType);
                    //创建新的一行
                    int index = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
                    // Child rows take their id from their item type and hang under the latest
                    // parent id.
                    keyObject.set("id", Long.parseLong(itemType));
                    keyObject.set("pid", pid);

                    //行次
                    model.setValue(ITEM_NO, parentItemno + "-" + itemno, index);

                    //ruleId项目ID
                    model.setValue(RULEID, storedRow.getLong(RULEID), index);
                    //项目名称
                    model.setValue(ITEM_NAME, storedRow.getString(ITEM_NAME), index);
                    //资产类型
                    model.setValue(ZCLX, storedRow.getString(ITEM_TYPE), index);
                    // Child cells carry plain formatted amounts, while parent and total rows
                    // prefix most amounts with "<nolink>".
                    model.setValue(BNSWJZTX, formatData(storedRow.getBigDecimal(BNSWJZTX)), index);
                    model.setValue(LJSWZJTX, formatData(storedRow.getBigDecimal(LJSWZJTX)), index);
                    //纳税调整金额
                    model.setValue(NSTZ, formatData(storedRow.getBigDecimal(NSTZ)), index);

                    // 隐藏 B105046-1 特有字段
                    this.getView().setVisible(Boolean.FALSE, JSZJTXLX, XSJSZJZCDZCASS, JSZJTXTJE);
                    model.setValue(KJZCYZ, formatData(storedRow.getBigDecimal(KJZCYZ)), index);
                    model.setValue(BNKJZJTX, formatData(storedRow.getBigDecimal(BNKJZJTX)), index);
                    model.setValue(LJKJZJTX, formatData(storedRow.getBigDecimal(LJKJZJTX)), index);
                    model.setValue(JSJC, formatData(storedRow.getBigDecimal(JSJC)), index);
                    itemno++;
                }
            }
        }
        // 完成数据更新到模型
        model.endInit();
        //合计行
        appendCountRow(query,model,model.createNewEntryRow(TREEENTRY_ENTITY),parentItemno);
        //更新数据到视图
        this.getView().updateView(TREEENTRY_ENTITY);

        // 树单据表格折叠
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRY_ENTITY);
        // Clears the collapse setting first, then collapses only the collected parent rows.
        treeEntryGrid.setCollapse(false);
        treeEntryGrid.collapse(parentRowIndexes.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Writes one row per stored summary row in itemno order, with no grouping. It then closes the
     * init bracket and appends a total row numbered query.size() plus one, for example row 5 after
     * four stored rows.
     */
    private void initData(IDataModel model, DynamicObjectCollection query, DynamicObjectType dynamicObjectType){
        //初始化数据
        for (DynamicObject storedRow : query) {
            DynamicObject keyObject = new DynamicObject(dynamicObjectType);
            //创建新的一行
            int rowIndex = this.getModel().createNewEntryRow(TREEENTRY_ENTITY, keyObject);
            //行次
            model.setValue(ITEM_NO, storedRow.getString(ITEM_NO), rowIndex);
            //ruleId项目ID
            model.setValue(RULEID, storedRow.getLong(RULEID), rowIndex);
            //项目名称
            model.setValue(ITEM_NAME, storedRow.getString(ITEM_NAME), rowIndex);
            // The item-type code goes into the B105046-1 type column; ZCLX stays empty here and is
            // hidden.
            model.setValue(JSZJTXLX, storedRow.getString(ITEM_TYPE), rowIndex);
            // bnsszjtxze、ljsszjtxje 列显示 bnjszjtxje、ljjszjtxje 的值
            model.setValue(BNSWJZTX,formatData(storedRow.getBigDecimal(BNJSZJTXJE)), rowIndex);
            model.setValue(XSJSZJZCDZCASS,formatData(storedRow.getBigDecimal(XSJSZJZCDZCASS)),rowIndex);
            model.setValue(JSZJTXTJE,formatData(storedRow.getBigDecimal(JSZJTXTJE)),rowIndex);
            model.setValue(LJSWZJTX, formatData(storedRow.getBigDecimal(LJJSZJTXJE)), rowIndex);

            // 隐藏 B105046 特有字段：资产类型、纳税调整金额
            this.getView().setVisible(Boolean.FALSE, ZCLX, NSTZ);

            model.setValue(KJZCYZ, formatData(storedRow.getBigDecimal(KJZCYZ)), rowIndex);
            model.setValue(BNKJZJTX, formatData(storedRow.getBigDecimal(BNKJZJTX)), rowIndex);
            model.setValue(LJKJZJTX, formatData(storedRow.getBigDecimal(LJKJZJTX)), rowIndex);
            model.setValue(JSJC, formatData(storedRow.getBigDecimal(JSJC)), rowIndex);
        }
        // 初始化模型数据后启用数据变更事件
        model.endInit();
        //合计行
        appendCountRow(query,model,model.createNewEntryRow(TREEENTRY_ENTITY),query.size());
        //更新表格视图数据
        this.getView().updateView(TREEENTRY_ENTITY);
    }

    /**
     * Fills a group parent row: itemno is the group's ordinal, ruleid is 0, the name comes from
     * fixedRowMap, and each amount is getSum over the stored rows whose item type belongs to the
     * group. The sheet of the first stored row decides which column set is written; query is
     * non-empty here because initData returns early on an empty result.
     */
    private void appendFixedRow(DynamicObjectCollection query,IDataModel model,int rowIndex,String itemType,String itemno){
        //行次
        model.setValue(ITEM_NO,itemno, rowIndex);
        //ruleId项目ID
        model.setValue(RULEID,0L, rowIndex);
        //项目名称
        model.setValue(ITEM_NAME, fixedRowMap.get(itemType), rowIndex);
        if ("B105046".equals(query.get(0).getString(SHEETNAME))){
            //资产类型
            model.setValue(ZCLX,"*", rowIndex);
            // Example: children with bnsszjtxze 100.00 and 250.50 give a parent cell of "<nolink>"
            // followed by the formatted 350.50.
            model.setValue(BNSWJZTX,"<nolink>" + formatData(getSum(query, BNSWJZTX, fixedRowItemMap.get(itemType))), rowIndex);
            model.setValue(LJSWZJTX,"<nolink>" + formatData(getSum(query, LJSWZJTX, fixedRowItemMap.get(itemType))), rowIndex);
            //纳税调整金额
            model.setValue(NSTZ,formatData(getSum(query, NSTZ, fixedRowItemMap.get(itemType))), rowIndex);
        }else {
            // B105046-1 path: the sums come from the B105046-1 stored columns, and the two tax
            // columns show the BNJSZJTXJE and LJJSZJTXJE totals, as on the child rows.
            model.setValue(JSZJTXLX, "*", rowIndex);
            model.setValue(XSJSZJZCDZCASS,"<nolink>" + formatData(getSum(query, XSJSZJZCDZCASS, fixedRowItemMap.get(itemType))), rowIndex);
            // The JSZJTXTJE total, like the NSTZ total, carries no prefix, unlike the other
            // summary amounts.
            model.setValue(JSZJTXTJE, formatData(getSum(query,JSZJTXTJE, fixedRowItemMap.get(itemType))), rowIndex);
            model.setValue(BNSWJZTX, "<nolink>" + formatData(getSum(query,BNJSZJTXJE, fixedRowItemMap.get(itemType))), rowIndex);
            model.setValue(LJSWZJTX, "<nolink>" + formatData(getSum(query,LJJSZJTXJE, fixedRowItemMap.get(itemType))), rowIndex);

        }
        // Shared amount columns are summed the same way on both sheets.
        model.setValue(KJZCYZ,"<nolink>" + formatData(getSum(query, KJZCYZ, fixedRowItemMap.get(itemType))), rowIndex);
        model.setValue(BNKJZJTX,"<nolink>" + formatData(getSum(query, BNKJZJTX, fixedRowItemMap.get(itemType))), rowIndex);
        model.setValue(LJKJZJTX,"<nolink>" + formatData(getSum(query, LJKJZJTX, fixedRowItemMap.get(itemType))), rowIndex);
        model.setValue(JSJC,"<nolink>" + formatData(getSum(query, JSJC, fixedRowItemMap.get(itemType))), rowIndex);
    }

    /**
     * Fills the grand total row from sums over every stored row, with no group filtering. Its
     * itemno is the passed count plus one, so it follows the last parent row in the tree or the
     * last stored row in the flat list.
     */
    private void appendCountRow(DynamicObjectCollection query,IDataModel model,int rowIndex,int parentItemno){
        //行次
        parentItemno ++;
        // itemno is written as an int here, while parent and child rows get strings.
        model.setValue(ITEM_NO,parentItemno, rowIndex);
        //ruleId项目ID
        model.setValue(RULEID,0L, rowIndex);
        //项目名称
        model.setValue(ITEM_NAME, ResManager.loadKDString("合计", "ZczjtxFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
        // As in appendFixedRow, the sheet is read from the first stored row, so query must be
        // non-empty.
        if ("B105046".equals(query.get(0).getString(SHEETNAME))){
            //资产类型
            model.setValue(ZCLX,"*", rowIndex);
            model.setValue(BNSWJZTX,"<nolink>" + formatData(getSum(query, BNSWJZTX)), rowIndex);
            model.setValue(LJSWZJTX,"<nolink>" + formatData(getSum(query, LJSWZJTX)), rowIndex);
            //纳税调整金额
            model.setValue(NSTZ, formatData(getSum(query, NSTZ)), rowIndex);
        }else{
            model.setValue(JSZJTXLX, "*", rowIndex);
            model.setValue(XSJSZJZCDZCASS, "<nolink>" + formatData(getSum(query,XSJSZJZCDZCASS)),rowIndex);
            model.setValue(JSZJTXTJE,formatData(getSum(query,JSZJTXTJE)),rowIndex);
            model.setValue(BNSWJZTX,"<nolink>" +formatData(getSum(query,BNJSZJTXJE)),rowIndex);
            model.setValue(LJSWZJTX,"<nolink>" +formatData(getSum(query,LJJSZJTXJE)),rowIndex);
        }
        model.setValue(KJZCYZ, "<nolink>" + formatData(getSum(query,KJZCYZ)),rowIndex);
        model.setValue(BNKJZJTX,"<nolink>" +formatData(getSum(query,BNKJZJTX)),rowIndex);
        model.setValue(LJKJZJTX,"<nolink>" +formatData(getSum(query,LJKJZJTX)),rowIndex);
        model.setValue(JSJC,"<nolink>" +formatData(getSum(query,JSJC)),rowIndex);
    }

    /**
     * Sums one column over all rows, starting from zero; an empty collection gives zero, and a
     * null value in any row makes BigDecimal.add throw.
     */
    private BigDecimal getSum(DynamicObjectCollection query,String name){
        return query.stream().map(s->s.getBigDecimal(name)).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Same sum, restricted to rows whose item type is in itemList; no match gives zero.
     */
    private BigDecimal getSum(DynamicObjectCollection query,String name,List<String> itemList){
        return query.stream()
                .filter(e->itemList.contains(e.getString(ITEM_TYPE)))
                .map(s->s.getBigDecimal(name))
                .reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Rounds half up to two decimals and passes the text to DataFormat.formatMicrometer; for
     * example, 1234.565 becomes "1234.57" first. data must not be null.
     */
    private String formatData(BigDecimal data){
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * 特定的计算逻辑
     *
     * @param customParams 入参字段
     * @return 计算结果
     */
    public DynamicObjectCollection calc(Map<String, Object> customParams) {
        // Reads the same custom params as initData. The sheet is the engine's own when it has one
        // (built for B105046 or B105046-1, or set on open), else the params' sheetname.
        Long orgid = Long.parseLong((String)customParams.get(ORGID));
        // Period bounds are parsed by DateUtils.stringToDate from string params, as in initData.
        Date skssqq = DateUtils.stringToDate((String)customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String)customParams.get(SKSSQZ));
        String sheetname = this.sheetname != null ? this.sheetname : (String)customParams.get(SHEETNAME);

        // 删除当前期间，和sheet的数据信息
        clearCurrentPeriod(orgid, skssqq, skssqz,sheetname);

        // 策略未勾选 asset1 时不计算
        Object policy = customParams.get("policy");
        if (policy != null){
            boolean asset1 = ((DynamicObject) policy).getBoolean("asset1");
            if (!asset1){
                // The delete above has already run, so with asset1 off the period keeps no summary
                // for this sheet, and the caller receives null rather than a collection.
                return null;
            }
        }
        // Collects the unsaved summary rows; the same collection is returned.
        DynamicObjectCollection rows = new DynamicObjectCollection();

        // orglist holds org ids as strings; RuleService.getSharingAndOrgRules is asked for
        // asset-type rules for those orgs.
        List<String> orglist = (List)customParams.get("orglist");
        List<DynamicObject> allAssetRules = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
        // For a sheet that is neither B105046 nor B105046-1 this stays empty, so an empty
        // collection is saved and returned.
        List<DynamicObject> assetRules = new ArrayList<>();
        if ("B105046".equals(sheetname)) {
            // Rules without an item are dropped; a rule counts only when its item's primary key is
            // in the sheet's id set.
            assetRules = allAssetRules.stream().filter(p->p.get("item") != null && ZCLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())).collect(Collectors.toList());
        }else if ("B105046-1".equals(sheetname)){
            assetRules = allAssetRules.stream().filter(p->p.get("item") != null && JSZJTXLX_NUMBER_ID.contains(p.getDynamicObject("item").getPkValue())).collect(Collectors.toList());
        }
        // Running row number; summary rows are numbered 1, 2, 3 and so on in rule order.
        int index = 0;
        // The detail entry types are fetched in one call for all chosen rules; getAmount later
        // picks from this list per rule and type.
        List<String> entryTypeList = Arrays.asList("zczzyz", "bnzjtxzzje", "ljzjtxzzje", "zcjsjc", "bnsszjtxze", "ljsszjtxje", "bnjszjtxje", "ljjszjtxje", "bnxsjszc");
        List<Long> ruleIds = assetRules.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // getCellAmountList is inherited; it receives the entry types, the rule ids and the detail
        // entity name tccit_zczjtx_detail.
        List<DraftAmountDto> amountList = getCellAmountList(customParams, entryTypeList, null, ruleIds, "tccit_zczjtx_detail");

        for (DynamicObject rule : assetRules) {
            // A new tccit_zczjtx_summary object is created per rule; all of them are filled and
            // saved together at the end.
            DynamicObject summaryRow = BusinessDataServiceHelper.newDynamicObject("tccit_zczjtx_summary");
            index ++;
            summaryRow.set("itemno", index);
            //计算类型名称赋值
            summaryRow.set(ITEM_NAME, rule.getString("name"));
            //计算类型id赋值
            summaryRow.set(RULEID, rule.getLong("id"));
            //计算类型编号赋值
            summaryRow.set("itemtype", rule.getDynamicObject("item").getString("number"));
            summaryRow.set(SHEETNAME, sheetname);

                // Shared columns are taken for both sheets; bnkjzjtx is kept for the B105046
                // adjustment below.
                summaryRow.set(KJZCYZ, getAmount(amountList,"zczzyz",rule.getString("id")));
                BigDecimal bnkjzjtx = getAmount(amountList,"bnzjtxzzje",rule.getString("id"));
                summaryRow.set(BNKJZJTX, bnkjzjtx);
                summaryRow.set(LJKJZJTX, getAmount(amountList,"ljzjtxzzje",rule.getString("id")));
                summaryRow.set(JSJC, getAmount(amountList,"zcjsjc",rule.getString("id")));

            // B105046 stores its tax amounts and the adjustment; for example, bnzjtxzzje 1000.00
            // and bnsszjtxze 800.00 give an NSTZ of 200.00.
            if ("B105046".equals(sheetname)) {
                BigDecimal bnswjztx = getAmount(amountList,"bnsszjtxze",rule.getString("id"));
                summaryRow.set(BNSWJZTX, bnswjztx);
                summaryRow.set(LJSWZJTX, getAmount(amountList,"ljsszjtxje",rule.getString("id")));
                // 纳税调整金额 = bnzjtxzzje - bnsszjtxze
                summaryRow.set(NSTZ,bnkjzjtx.subtract(bnswjztx).setScale(2, RoundingMode.HALF_UP));
            }else {
                // B105046-1 stores BNJSZJTXJE twice, in its own column and in BNSWJZTX, so the
                // grid's tax column shows it; for example, 500.00 minus a bnxsjszc of 300.00 gives
                // a JSZJTXTJE of 200.00.
                BigDecimal bnjszjtxje = getAmount(amountList,"bnjszjtxje",rule.getString("id"));
                summaryRow.set(BNJSZJTXJE, bnjszjtxje);
                summaryRow.set(BNSWJZTX, bnjszjtxje);
                summaryRow.set(LJJSZJTXJE, getAmount(amountList,"ljjszjtxje",rule.getString("id")));
                BigDecimal xsjszjzcdzcass = getAmount(amountList,"bnxsjszc",rule.getString("id"));
                summaryRow.set(XSJSZJZCDZCASS, xsjszjzcdzcass);
                // jszjtxtxtje = bnjszjtxje - bnxsjszc
                summaryRow.set(JSZJTXTJE, bnjszjtxje.subtract(xsjszjzcdzcass).setScale(2, RoundingMode.HALF_UP));
            }
            //组织ID赋值
            summaryRow.set(ORGID, orgid);
            //所属期开始年月赋值
            summaryRow.set(SKSSQQ, skssqq);
            //所属期结束年月赋值
            summaryRow.set(SKSSQZ, skssqz);
            // 累加临时集合值
            rows.add(summaryRow);
        }

        // 汇总数据保存
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // All new rows are saved in one call and then returned; an empty collection still reaches
        // the save call.
        return rows;
    }

    /**
     * Sums the amounts whose rule id string and entry type both match; an empty list, or no match,
     * yields zero.
     */
    private BigDecimal getAmount(List<DraftAmountDto> amountList, String entryType, String ruleId) {
        if (CollectionUtils.isEmpty(amountList)){
            return BigDecimal.ZERO;
        }
        // Rule ids are compared as strings, so ruleId must have the same text form as
        // DraftAmountDto.getRuleId.
        return amountList.stream().filter(e -> e.getRuleId().equals(ruleId) && e.getEntrytype().equals(entryType)).map(s -> s.getAmount()).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * 删除当前期间计算的内容
     *
     * @param orgid 组织id
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param sheetname sheetname名
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz,String sheetname) {
        // 设置组织参数
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        // 设置sheetname表格参数
        QFilter sheetFilter = new QFilter(SHEETNAME, QCP.equals, sheetname);
        // 设置所属期起止时间
        QFilter dateFilter = new QFilter(SKSSQQ,QCP.equals,skssqq)
                .and(new QFilter(SKSSQZ,QCP.equals,skssqz));
        // 删除汇总表的数据
        DeleteServiceHelper.delete("tccit_zczjtx_summary", new QFilter[]{orgFilter, dateFilter, sheetFilter});
    }

    /**
     * Runs when the form is created: the sheet comes from the params, and
     * OpenDraftService.getPolicyCustomer is called with the same map. calc then runs only when
     * canReCalc allows it, and initData always loads whatever summary rows are saved.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Overwrites any sheet set by the constructor, so the form always shows the sheet named in
        // its params.
        sheetname = (String)customParams.get(SHEETNAME);
        OpenDraftService.getPolicyCustomer(customParams);
        // canReCalc is inherited; when it returns false, the previously saved summary is shown
        // unchanged.
        if (canReCalc(customParams)){
            calc(customParams);
        }
        initData();
    }

    /**
     * Looks up one rule through the inherited getCellAmount, converting the rule id text to Long;
     * a non-numeric id throws NumberFormatException.
     */
    private BigDecimal getAmount(Map<String, Object> customParams,String entrytype,String ruleid){
        return getCellAmount(customParams, null, entrytype, null, null,
                Long.valueOf(ruleid), "tccit_zczjtx_detail");
    }

    /**
     * 超链接 实现
     *
     * @param evt 事件
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 获取点击的表格key
        String key = ((Control)evt.getSource()).getKey();
        // 获取表格控件
        EntryGrid itemsEntity = this.getControl(key);
        // 获取规则ID
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));

        // 获取页面参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The sheet is taken from the params here, not from the field; a missing sheetname makes
        // the equals call below throw.
        String sheetname = (String)customParams.get(SHEETNAME);

        //获取当前可点击的字段名
        String fieldName = evt.getFieldName();
        // By default, the clicked column key becomes the detail entry type.
        customParams.put("entrytype",fieldName);
        // On B105046-1 the two tax columns show BNJSZJTXJE and LJJSZJTXJE, so a click there asks
        // the detail dialog for those entry types instead.
        if (sheetname.equals("B105046-1")) {
            // B105046-1 中 bnsszjtxze、ljsszjtxje 对应明细的 bnjszjtxje、ljjszjtxje
            if ("bnsszjtxze".equals(fieldName)){
                customParams.put("entrytype","bnjszjtxje");
            }else if("ljsszjtxje".equals(fieldName)){
                customParams.put("entrytype","ljjszjtxje");
            }
        }
        // The rule id is passed under both ruleid and itemnumber; group and total rows carry a
        // ruleid of 0.
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber",ruleid);
        customParams.put("entryname", "tccit_zczjtx_detail");
        // 跳转表单
        this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    /**
     * Opens the detail form as a modal dialog in add-new status, passing the whole param map.
     */
    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /**
     * Engine entry point for recomputing; it runs calc and discards its result.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Deletes the saved summaries of both sheets for the engine model's org and period, whichever
     * sheet this instance is bound to.
     */
    @Override
    public void deleteData(EngineModel model) {
        ArrayList<String> sheetnames = Lists.newArrayList("B105046","B105046-1");
        for (String sheetname : sheetnames){
            // 删除范围：组织+所属期+sheet来确定唯一的一张表数据
            // 组织id
            Long orgid = Long.parseLong(model.getOrgId());
            // 所属期起
            Date skssqq = DateUtils.stringToDate(model.getStartDate());
            // 所属期止
            Date skssqz = DateUtils.stringToDate(model.getEndDate());

            clearCurrentPeriod(orgid,skssqq,skssqz,sheetname);
        }
    }

    /**
     * Returns the same set for any entryName, listing the amount columns that link to detail; NSTZ
     * and LJJSZJTXJE are not in it.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet("zczzyz","bnzjtxzzje","ljzjtxzzje",
                "zcjsjc","bnsszjtxze","bnxsjszc","jszjtxtxtje",
                "ljsszjtxje");
    }

    /**
     * Builds detail params for a row and column the way hyperLinkClick does, but it also keeps the
     * raw column under columnType and takes the rule id from the given row rather than the grid.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row,String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_zczjtx_detail");
        // getEntryType also writes entrytype into the map; the put below stores the same value
        // again.
        String entrytype = getEntryType(customParams,column);
        customParams.put("entrytype",entrytype);
        customParams.put("columnType", column);
        customParams.put("ruleid",ruleid);
        customParams.put("itemnumber",ruleid);
        return customParams;
    }

    /**
     * Returns the column key unchanged, except on B105046-1, where the two tax columns map to
     * bnjszjtxje and ljjszjtxje; a null sheetname in the params throws here.
     */
    private String getEntryType(Map<String, Object> customParams, String column) {
        String entrytype = column;
        String sheetname = (String)customParams.get(SHEETNAME);
        if (sheetname.equals("B105046-1")) {
            // B105046-1 中 bnsszjtxze、ljsszjtxje 对应明细的 bnjszjtxje、ljjszjtxje
            if ("bnsszjtxze".equals(column)){
                customParams.put("entrytype","bnjszjtxje");
                entrytype = "bnjszjtxje";
            }else if("ljsszjtxje".equals(column)){
                customParams.put("entrytype","ljjszjtxje");
                entrytype = "ljjszjtxje";
            }
        }
        return entrytype;
    }
}
