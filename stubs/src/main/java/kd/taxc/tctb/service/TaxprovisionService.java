// Stand-in for the tax accrual app's provision service, reached through DispatchServiceHelper: makes provision bills in the store.
package kd.taxc.tctb.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * A provision bill ("itp_proviston_taxes") is made per request: the tax org ("taxorg") and accounting org
 * ("accountorg") ids, the period ("startdate", "enddate", "entrydate"), the amount ("total"), the provision item
 * ("provistonitem"), tax type, tax system and currency, the source ("entitytype", "entitynumber": the draft and its
 * number) and the users; it starts saved ("A") with number "JT-" and a sequence.
 */
public class TaxprovisionService {

    public static final String ENTITYNAME = "itp_proviston_taxes";

    /** Makes the bills of the JSON list of requests; the answer is a BaseResult as JSON, its data the number and id of each. */
    public String createTaxprovision(String requestsJson) {
        List<JSONObject> requests = JSON.parseArray(requestsJson, JSONObject.class);
        for (JSONObject request : requests) {
            if (request.getLong("taxorg") == null || request.getLong("accountorg") == null) {
                return JSON.toJSONString(new BaseResult(BaseResult.FAIL, "计提单的税务组织和核算组织不能为空。", null));
            }
        }
        List<Map<String, String>> made = new ArrayList<>();
        int seq = QueryServiceHelper.query(ENTITYNAME, "id", new QFilter[0]).size();
        for (JSONObject request : requests) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME);
            bill.set("billno", String.format("JT-%06d", ++seq));
            bill.set("billstatus", "A");
            bill.set("taxorg", request.getLong("taxorg"));
            bill.set("accountorg", request.getLong("accountorg"));
            bill.set("startdate", toDate(request.get("startdate")));
            bill.set("enddate", toDate(request.get("enddate")));
            bill.set("entrydate", toDate(request.get("entrydate")));
            bill.set("total", request.getBigDecimal("total"));
            bill.set("provistonitem", request.getLong("provistonitem"));
            bill.set("taxtype", request.getString("taxtype"));
            bill.set("taxsystem", request.getString("taxsystem"));
            bill.set("coins", request.getString("coins"));
            bill.set("entitytype", request.getString("entitytype"));
            bill.set("entitynumber", request.getString("entitynumber"));
            bill.set("creator", request.getString("creator"));
            bill.set("modifier", request.getString("modifier"));
            SaveServiceHelper.save(new DynamicObject[]{bill});
            Map<String, String> answer = new HashMap<>();
            answer.put("billno", bill.getString("billno"));
            answer.put("id", bill.getString("id"));
            made.add(answer);
        }
        return JSON.toJSONString(new BaseResult(BaseResult.OK, null, made));
    }

    private static Date toDate(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : DynamicObject.toDate(value);
    }
}
