/*
 * Sets up a policy form for one organization and period. initCommonData writes the period, org,
 * status, industry flag and declare type into the model. It then looks for an existing record of
 * the given entity for that org and period. Only when no record is found does it copy header
 * fields and qualification rows from the org's tax main data and then call the subclass hook
 * initCustom. If that tax main data is missing, it shows an error on the parent view and stops.
 * After binding, each qualification card row gets an image that matches its type.
 */
package kd.taxc.tccit.formplugin.policy;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractPolicyPlugin extends AbstractEngine {
    private static Log LOGGER = LogFactory.getLog(AbstractPolicyPlugin.class);
    /**
     * ENTRY is listed in TCTB_FIELDS too, but initAptitude checks for ENTRY first, so it is copied
     * row by row and never set as a single value.
     */
    protected static final String ENTRY="apitudeentryentity";
    protected static final String[] TCTB_FIELDS={"registertype","codeandname","accountingstandards",ENTRY};
    /**
     * Called only from initCommonData, after initAptitude, and only when no record exists yet for
     * the org and period.
     */
    public abstract void initCustom(String orgid, String startDate, String endDate);
    /**
     * Keyed by the apitudetype value of a qualification row. A type with no key here gives a null
     * image src.
     */
    protected Map<String,String> ICONS=new HashMap<String,String>(){{
        put("1","/icons/pc/other/cwy_kjl_36_36.png");
        put("2","/icons/pc/other/swy_ckl_36_36.png");
        put("3","/icons/pc/other/swy_shbzl_36_36.png");
        put("4","/icons/pc/other/swy_qtl_36_36.png");
        put("5","/icons/pc/other/swy_nsxydj_36_36.png");
    }};
    @Override
    public void afterBindData(EventObject e) {
        // index counts rows in the order of the entry collection, so card row N gets the image for
        // the type of entry row N.
        ClientViewProxy client= (ClientViewProxy)getView().getService(IClientViewProxy.class);
        DynamicObject dynamicObject= getModel().getDataEntity(true);
        int index= 0;
        for (DynamicObject object:dynamicObject.getDynamicObjectCollection(ENTRY)){
            Map<String,Object> propertiesMap=new HashMap<>();
            Map<String,Object> pmap=new HashMap<>();
            propertiesMap.put("src",ICONS.get(object.getString("apitudetype")));
            pmap.put("imageap1",propertiesMap);
            client.invokeControlMethod(ENTRY, "setCustomProperties",new Object[]{index++, pmap});
        }
    }
    protected void initCommonData(String entity, final String orgid, final String startDate, final String endDate, Boolean isYear) {
        // orgid must be numeric, or Long.parseLong throws NumberFormatException.
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        Date start= DateUtils.stringToDate(startDate);
        Date end=DateUtils.stringToDate(endDate);
        QFilter deadlineFilter=null;
        // isYear is unboxed here, so a null Boolean throws. For yearly forms deadlineFilter stays
        // null and the queries below leave it out.
        if(!isYear){
            deadlineFilter= DeadlineService.getQFilter(start,end);
        }
        QFilter periodFilter = new QFilter("startdate", "=", start).and(new QFilter("enddate", "=", end));
        getModel().setValue("startdate", start);
        getModel().setValue("enddate", end);
        getModel().setValue("orgid", orgid);
        getModel().setValue("status", "1");
        //判断组织是否属于限制或禁止行业
        DynamicObject org = OrgGroupService.loadTaxMainByOrgId(orgid);
        // Stays null when no tax main record is found for the org.
        getModel().setValue("illegal", org!=null ? org.get("restrictbanindustry") : null);
        if ("tccit_seasonal_policy".equals(entity)){
            String yjprofitslogic= (String)SystemParamUtil.getAppParameter("tccit","yjprofitslogic",Long.parseLong(orgid));
            // A blank app parameter falls back to "bnlje".
            getModel().setValue("yjprofitslogic",StringUtil.isBlank(yjprofitslogic)?"bnlje":yjprofitslogic);
        }
        // Runs before the existence check, so the declare type and the parent cache are refreshed
        // even when a record already exists.
        initDeclareCompanyType(orgid,endDate);
        DynamicObject dObj=null;
        if ("tccit_seasonal_policy".equals(entity)){
            Map<String,Object> customParams=getView().getFormShowParameter().getCustomParams();
            // Uses "nssb" when the opener passed no draftpurpose custom parameter.
            QFilter draftpurposeFilter=new QFilter("draftpurpose","=",customParams.getOrDefault("draftpurpose","nssb"));
            // Three or four filters, depending on whether deadlineFilter was built. queryOne only
            // fetches the id, to test whether a record exists.
            dObj = QueryServiceHelper.queryOne(entity, "id",deadlineFilter==null?new QFilter[]{orgFilter,periodFilter,draftpurposeFilter}:new QFilter[]{orgFilter,periodFilter,deadlineFilter,draftpurposeFilter});

        }else{
            dObj = QueryServiceHelper.queryOne(entity, "id",deadlineFilter==null?new QFilter[]{orgFilter,periodFilter}: new QFilter[]{orgFilter,periodFilter,deadlineFilter});
        }
        // A found record leaves the model as set above. Qualifications, tax main fields and
        // initCustom apply only to new records.
        if(null==dObj){
            DynamicObject dTctb= TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
            if (null==dTctb){
                IFormView parentView=getView().getParentView();
                if(parentView!=null){
                    parentView.showErrorNotification(ResManager.loadKDString("信息不全导致初始化失败，请到基础资料-税务信息中完善相关税务信息", "AbstractPolicyPlugin_0", "taxc-tccit", new Object[0]));
                    // Pushes the pending notification to the parent's client, because this view
                    // may not be the one on screen.
                    getView().sendFormAction(parentView);
                }
                // Returns without calling initCustom, so subclass defaults are never applied when
                // tax main data is missing.
                return;
            }else {
                initAptitude(entity,dTctb,startDate,endDate);
                initCustom(orgid, startDate, endDate);
            }
        }
    }
    /**
     * Walks every property of the form entity. For the qualification entry it copies the tax main
     * rows that fall in the period. For names in TCTB_FIELDS it copies the header value. All other
     * properties are left as they are.
     */
    private void initAptitude(String entity,DynamicObject dTctb,String startDate,String endDate){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        EntityType entityType = mainEntityType.getAllEntities().get(ENTRY);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if(ENTRY.equals(property.getName())){
                DynamicObjectCollection aptitudeRows = dTctb.getDynamicObjectCollection(ENTRY);
                // Clears the entry first, so calling this again does not duplicate rows.
                getModel().deleteEntryData(ENTRY);
                for (DynamicObject d : aptitudeRows){
                    Date apitudestartdate=d.getDate("apitudestartdate"),
                             apitudeenddate=d.getDate("apitudeenddate");
                    // A row is kept only if its validity overlaps the period. It must start on or
                    // before the period end, and its end date must be null or on or after the
                    // period start. For example, a qualification that ended the day before the
                    // period starts is skipped, while an open-ended one starting mid-period is
                    // kept.
                    if(apitudestartdate.compareTo(DateUtils.stringToDate(endDate))>0){
                        continue;
                    }
                    if(apitudeenddate!=null && apitudeenddate.compareTo(DateUtils.stringToDate(startDate))<0){
                        continue;
                    }
                    int index = getModel().createNewEntryRow(ENTRY);
                    for (IDataEntityProperty entityProperty : propertyCollection) {
                        // id, exporttype and creditrating are never copied. Any other entry field
                        // is copied only if the source row has a property with the same name.
                        if (!entityProperty.getName().equals("id") && !entityProperty.getName().equals("exporttype") && !entityProperty.getName().equals("creditrating")) {
                            if (d.getDynamicObjectType().getProperties().containsKey(entityProperty.getName()))
                                getModel().getEntryRowEntity(ENTRY, index).set(entityProperty.getName(), d.get(entityProperty.getName()));
                        }
                    }
                }
            }else if(Arrays.asList(TCTB_FIELDS).contains(property.getName())){
                Object value=dTctb.get(property.getName());
                // Basedata fields are set by the referenced object's id. If the value is not a
                // DynamicObject, for example null, the field is left unchanged.
                if(property instanceof BasedataProp){
                    if(value instanceof DynamicObject){
                        DynamicObject dyo=(DynamicObject)value;
                        getModel().setValue(property.getName(), dyo.get("id"));
                    }

                }else{
                    getModel().setValue(property.getName(), value);
                }

            }
        }
    }
    /**
     * Shows the "prioritytion" child of each card row only when that row's yxsy is true. The row
     * index follows the entry collection order.
     */
    public void setChildVisible(){
        DynamicObjectCollection aptitudeCollection = getModel().getEntryEntity(ENTRY);
        int aptitudeIndex = 0;
        CardEntry aptitudeEntry = (CardEntry) getControl(ENTRY);
        for(DynamicObject object : aptitudeCollection){
            boolean yxsy = object.getBoolean("yxsy");
            aptitudeEntry.setChildVisible(yxsy, aptitudeIndex++, new String[]{"prioritytion"});
        }
    }
    private void initDeclareCompanyType(String orgid, String endDate) {
        // Reads the org's group for "qysds" and "2" as of endDate. Only the first returned row's
        // kdqjyqylx is used, and "100" is used when there is none.
        DynamicObjectCollection objects = OrgGroupService.getOrgGroup(orgid, endDate, "qysds", "2");
        if (CollectionUtils.isNotEmpty(objects)){
            DynamicObject dynamicObject = objects.get(0);
            setDeclareTypeAndCache(dynamicObject.getString("kdqjyqylx"));
        }else {
            setDeclareTypeAndCache("100");
        }
    }

    /**
     * Stores the value in the model and in the parent's page cache under "declaretype", so the
     * parent page can read it without querying again.
     */
    private void setDeclareTypeAndCache(String declaretype) {
        getModel().setValue("declaretype", declaretype);
        IFormView parentView=getView().getParentView();
        if (parentView!=null){
            //设置获取到得企业类型到父页面缓存
            IPageCache pageCache=parentView.getService(IPageCache.class);
            pageCache.put("declaretype",declaretype);
        }
    }
}
