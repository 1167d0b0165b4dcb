/*
 * Gates a batch draft-generation or declaration step for one organisation behind license and
 * zero-declaration checks, as one link in a chain of check handlers. On failure it returns a
 * failed DataResultVo carrying a message; otherwise it passes the same arguments on to the next
 * handler. Batch types other than the two constants skip both checks and go straight to the next
 * handler.
 */
package kd.taxc.tccit.business.batch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * @desc :企业所得税批量生成底稿/申报，license校验
 */
public class LicenseCheckService extends AbstractCheckHandler{

    private  final static String DRAFT = "draft";
    private  final static String DECLARE="declare";
    private static Log logger = LogFactory.getLog(LicenseCheckService.class);

    @Override
    public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto taxableListDto) {
        logger.info("==========license校验开始===========");
        if(DRAFT.equals(batchType)){
            // Long.parseLong throws NumberFormatException when orgid is not numeric, so the org id
            // must be a plain decimal string.
            boolean zerodeclare =SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            if(zerodeclare){
                // Zero-declaring organisations are stopped here, before any license lookup, so no
                // draft is built for them.
                return DataResultVo.fail(ResManager.loadKDString("零申报无需生成底稿","LicenseCheckService_0","taxc-tccit",new Object[0]));
            }
            DataResultVo checkDraft = checkDraftLicense();
            if(!checkDraft.getSuccess()){
                return DataResultVo.fail(checkDraft.getMessage());
            }

        }
        if(DECLARE.equals(batchType)){
            boolean zerodeclare =SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
            DataResultVo checkLicense;
             //零申报的企业所得税季报不做license校验
             if( zerodeclare && "qysdsjb".equals(category)){
                 checkLicense=checkDeclareLicense(orgid, "tccit", true);
            }else {
                 checkLicense=checkDeclareLicense(orgid, "tccit", false);
             }
            if(!checkLicense.getSuccess()){
                return checkLicense;
            }

        }

        // Reached only when the checks for this batch type passed.
        return super.next(orgid,category,batchType,taxableListDto);
    }

    /**
     *　license检验采用税务公用校验方式
     */

    private DataResultVo checkDraftLicense(){
        // The draft license is checked against the "tcdrs" group, not the appid used for
        // declaration.
        LicenseCheckResult result=LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
        if(result.getHasLicense()){
           return    DataResultVo.success( "ok" );
        }
        return DataResultVo.fail( result.getMsg());
    }

    private DataResultVo checkDeclareLicense(Object orgid,String appid,boolean isZeroDeclare){
        if(!isZeroDeclare){
            TaxResult<Boolean> result=TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgid)), appid);
            // A null result, or data that is false or null, falls through to success; only data
            // equal to TRUE fails, with the result's own message.
            if (result!=null && Boolean.TRUE.equals(result.getData())) {
                return DataResultVo.fail( result.getMessage());
            }
        }
        return    DataResultVo.success( "ok" );
    }

}
