package kd.taxc.tccit.business.account;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the investment assets (tccit_new_invest_asset) that holding-income bills refer to.
 */
public class InvestCysyService {

    /**
     * The details of the asset: one row per detail with its obtain date ("obtainDate") and the investment ratio
     * held from that date on ("tzbl").
     */
    public DynamicObjectCollection getInvestAsset(long assetId) {
        // An unknown id gives an empty collection; a known one gives one row per detail entry.
        return QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate,tccit_new_invest_detail.tzbl tzbl",
                new QFilter[]{new QFilter("id", "=", assetId)});
    }
}
