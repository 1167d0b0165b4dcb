/*
 * Provides shared helpers for batch import of tax data. Subclasses implement recombine, which save
 * runs on the parsed rows just before the platform save. checkOrg and validDate return a
 * DataResultVo pass or fail, while hasMaxValue logs its failures straight to the ImportLogger,
 * naming each field by the display names from getAllProperties and choosing the wording through
 * getMsgTips. getComboItemMap reads a combo field's options from the same runtime metadata, and
 * the numeric helpers keep no state.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.common.utils.LocalDateUtils;

/**
 * @description 批量导入方法类
 */
public abstract class AbstractBatchImportPlugin extends BatchImportPlugin {
    /**允许导入的最大值 13位整数*/
    public final static BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");
    public final static BigDecimal MAX_TEN_VALUE = new BigDecimal("9999999999");
    /**整数正则*/
    public final static String INT_REGEX = "^[1-9]\\d*|0$";
    /**浮点数正则*/
    public final static String DOUBLE_REGEX = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$";

    /**
     * Message kinds for getMsgTips: "1" says the field's integer part exceeds 13 digits, "2" says
     * a computed value does, and "3" or any other value gives the general 13-integer, 2-decimal
     * format message.
     */
    public final static String MSG_TYPE_1 = "1";
    public final static String MSG_TYPE_2 = "2";
    public final static String MSG_TYPE_3 = "3";

    /**
     * Receives every parsed bill before it is persisted; whatever rowdatas holds once this returns
     * is what the parent save writes.
     */
    public abstract void recombine(List<ImportBillData> billdatas, ImportLogger logger);

    public Map<String, Object> getCurrentOption() {
        return this.ctx.getOption();
    }

    /**
     * recombine must run first so that rows it changes or fills in are what the parent save
     * receives; the parent's result is returned unchanged.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        recombine(rowdatas, logger);
        return super.save(rowdatas, logger);
    }

    /**
     * A null or 0 org id fails at once, with the number in the message. Otherwise the org must be
     * a tax main entity and checkPermission must return nonzero to reach the license check, where
     * a result whose data is Boolean.TRUE fails with that result's message. An org that is not a
     * tax main entity, or a permission result of 0, fails with the not-audited message.
     */
    public DataResultVo checkOrg(String orgNumber, String entityNum, String permItemId){
        Long orgId = (Long) TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
        if (orgId == null || orgId == 0) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("税务组织.编码为：【%s】是的的组织不存在", "AbstractBatchImportPlugin_0", "taxc-tccit"), orgNumber));
        }
        Long userId = RequestContext.get().getCurrUserId();
        Integer hasPermResult = PermissionServiceHelper.checkPermission(userId, orgId, "tccit", entityNum, permItemId);
        Boolean data = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId).getData();
        if (data && !(hasPermResult == 0)) {
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, "tccit");
            if (result != null && Boolean.TRUE.equals(result.getData())) {
                return DataResultVo.fail(result.getMessage());
            }
        } else {
            return DataResultVo.fail(ResManager.loadKDString("当前税务组织未审核或不可用，无法引入数据", "AbstractBatchImportPlugin_1", "taxc-tccit"));
        }
        return DataResultVo.ok();
    }

    /**
     * 校验 格式
     */
    public DataResultVo validDate(String datestr, String name, Integer index) {
        // An empty string fails with an empty message and without the row index.
        if (StringUtil.isEmpty(datestr)) {
            return DataResultVo.fail("");
        }
        Date date;
        try {
            // The pattern needs a four-digit year and two-digit month and day: "2023-07-05"
            // parses, while "2023-7-5" or "2023/07/05" fails with a message naming the field and
            // carrying index.
            LocalDate localDate = LocalDate.parse(datestr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            date = LocalDateUtils.localDate2Date(localDate);
        } catch (DateTimeParseException e) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("【%s】日期格式不正确", "AbstractBatchImportPlugin_4", "taxc-tccit"), name), index);
        }
        return DataResultVo.success("", date);
    }

    /**
     * Maps field name to localized display name for the main fields and for the item fields of
     * every collection property, skipping properties with no display name. A collection's item
     * fields are put before the collection itself, and a later put replaces an earlier one with
     * the same name. Missing metadata yields an empty map.
     */
    public Map<String, String> getAllProperties(ImportBillData billdata) {
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        DynamicObjectType entityType = entityMapping.getEntityType();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType.getName());
        Map<String, String> result = new HashMap<String, String>(16);
        if(mainEntityType!=null){
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for(IDataEntityProperty property:mainPros){
                if(property instanceof DynamicCollectionProperty){
                    DynamicObjectType dynamicCollectionItemPropertyType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection detailPros = dynamicCollectionItemPropertyType.getProperties();
                    for(IDataEntityProperty detailProperty:detailPros){
                        //处理子表的字段
                        if(detailProperty.getDisplayName()!=null){
                            result.put(detailProperty.getName(),detailProperty.getDisplayName().getLocaleValue());
                        }
                    }
                }
                //处理主表的字段
                if(property.getDisplayName()!=null){
                    result.put(property.getName(),property.getDisplayName().getLocaleValue());
                }
            }
        }
        return result;
    }

    /**
     * Returns the options of the first ComboProp named comboItem, searching main fields and
     * collection item fields, as value to localized name, or an empty map if none matches. Two
     * options with the same value make Collectors.toMap throw IllegalStateException.
     */
    public Map<String, String> getComboItemMap(ImportBillData billdata, String comboItem) {
        Map<String, String> result = new HashMap<String, String>(16);
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        DynamicObjectType entityType = entityMapping.getEntityType();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType.getName());
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectType dynamicCollectionItemPropertyType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection detailPros = dynamicCollectionItemPropertyType.getProperties();
                    for (IDataEntityProperty detailProperty : detailPros) {
                        //处理子表的字段
                        if (detailProperty.getName().equals(comboItem) && detailProperty instanceof ComboProp) {
                            return ((ComboProp) detailProperty).getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, s -> s.getName().getLocaleValue()));
                        }
                    }
                    // A collection property is never checked as a combo itself, only its item
                    // fields.
                    continue;
                }
                if (property.getName().equals(comboItem) && property instanceof ComboProp) {
                    return ((ComboProp) property).getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, s -> s.getName().getLocaleValue()));
                }
            }
        }
        return result;
    }

    /**
     * 校验最大值
     */
    public boolean largeMaxValue(BigDecimal amount) {
        // Strictly greater only: 9999999999999.99 passes, 10000000000000 fails, and null or
        // negative amounts never count.
        if (amount != null && amount.compareTo(MAX_VALUE) > 0) {
            return true;
        }
        return false;
    }

    private String getMsgTips(String name, String msgType) {
        if (MSG_TYPE_1.equals(msgType)) {
            return String.format(ResManager.loadKDString("字段：【%s】数值整数位不能超过13位字符", "AbstractBatchImportPlugin_5", "taxc-tccit"), name);
        } else if (MSG_TYPE_2.equals(msgType)) {
            return String.format(ResManager.loadKDString("根据计算规则，字段：【%s】整数位超过13位字符，请修改", "AbstractBatchImportPlugin_6", "taxc-tccit"), name);
        } else {
            return String.format(ResManager.loadKDString("%s数值格式不正确，数值限制为整数13位，小数2位", "AbstractBatchImportPlugin_7", "taxc-tccit"), name);
        }


    }

    /**
     * Checks every BigDecimal-typed mapped column, first in the main data at the bill's start
     * index and then in each entry's rows. Each oversized value is logged rather than stopping at
     * the first one, and the method returns whether any was found.
     */
    public boolean hasMaxValue(ImportBillData billdata, ImportLogger logger, String msgType) {
        int index = billdata.getStartIndex();
        Map<String, String> allProperties = getAllProperties(billdata);
        ImportEntityMapping entityMapping = billdata.getEntityMapping();
        JSONObject data = billdata.getData();
        //主表字段校验
        boolean hasMax = false;
        Map<String, ImportEntityMapping.ColInfo> cols = entityMapping.getCols();
        for (Map.Entry<String, ImportEntityMapping.ColInfo> entry : cols.entrySet()) {
            ImportEntityMapping.ColInfo value = entry.getValue();
            if (value.getProperty().getPropertyType().equals(BigDecimal.class)) {
                BigDecimal amount = data.getBigDecimal(entry.getKey());
                if (largeMaxValue(amount)) {
                    hasMax = true;
                    String msg = getMsgTips(allProperties.get(entry.getKey()), msgType);
                    logger.log(index, msg).fail();
                }
            }
        }
        //附表字段校验
        Map<String, ImportEntityMapping> entries = entityMapping.getEntries();
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            String key = entry.getKey();
            ImportEntityMapping value = entry.getValue();
            Map<String, ImportEntityMapping.ColInfo> entryCols = value.getCols();
            for (Map.Entry<String, ImportEntityMapping.ColInfo> infoEntry : entryCols.entrySet()) {
                ImportEntityMapping.ColInfo subColInfo = infoEntry.getValue();
                if (subColInfo.getProperty().getPropertyType().equals(BigDecimal.class)) {
                    JSONArray jsonArray = (JSONArray) data.get(key);
                    // Numbering restarts for each column and advances once per entry row, so with
                    // start index 5 the third row is reported at 7.
                    int entryRowIndex = billdata.getStartIndex();
                    for (Object o : jsonArray) {
                        JSONObject entryRow = (JSONObject) o;
                        BigDecimal amount = entryRow.getBigDecimal(infoEntry.getKey());
                        if (largeMaxValue(amount)) {
                            hasMax = true;
                            String msg = getMsgTips(allProperties.get(infoEntry.getKey()), msgType);
                            logger.log(entryRowIndex, msg).fail();
                        }
                        entryRowIndex++;
                    }
                }
            }
        }
        return hasMax;
    }

    /**
     * matches needs the whole string, so this accepts "0" or digits not starting with zero: "42"
     * passes, while "042", "-1" and "4.2" fail.
     */
    public boolean isInteger(String value) {
        return (value != null && value.matches(INT_REGEX));
    }

    /**
     * Also accepts decimals with a point such as "12.5" or "0.05". Negatives fail, and a zero-led
     * value needs a nonzero digit after the point, so "0.0" is rejected.
     */
    public boolean isNumeric(String value) {
        return ((value != null && value.matches(DOUBLE_REGEX)) || isInteger(value));
    }

    /**
     * Returns zero when either operand is zero, so a zero divisor gives 0 instead of an
     * ArithmeticException. Otherwise it divides to scale digits using the int rounding mode, so 10
     * / 3 at scale 2 with BigDecimal.ROUND_HALF_UP gives 3.33.
     */
    public BigDecimal bigDecimalDivide(BigDecimal a, BigDecimal b, int scale, int roundingMode) {
        if (a.compareTo(BigDecimal.ZERO) == 0 || b.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return a.divide(b, scale, roundingMode);
    }
}
