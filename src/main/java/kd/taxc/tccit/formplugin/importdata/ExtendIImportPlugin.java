/*
 * Gates each imported row on its organization. When the row carries an org map, its number must
 * resolve to a tax main entity, and for a nonzero org id the tccit license check must not return
 * Boolean.TRUE. Either failure logs a message and returns false, and rows without org skip both
 * checks.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class ExtendIImportPlugin implements IImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        if (data.get("org") != null) {
            Map<String, Object> map = (Map<String, Object>) data.get("org");
            String orgNumber = (String) map.get("number");
            // 判断组织是否可以用,是否审核
            Boolean data1 = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgNum(orgNumber).getData();
            if (!data1) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当前税务组织未审核或不可用，无法引入数据。", "ExtendIImportPlugin_0", "taxc-tccit")));
                return false;
            }
            Long orgId = (Long) TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
            // An id of 0 skips the license check rather than failing the row.
            if (orgId.longValue() != 0) {
                TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, "tccit");
                if (result != null && Boolean.TRUE.equals(result.getData())) {
                    importlogs.add(new ImportLogger.ImportLog(result.getMessage()));
                    return false;
                }
            }
        }
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }
}
