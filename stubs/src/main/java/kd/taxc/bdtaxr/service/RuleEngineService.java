// Stand-in for the sibling tax module's rule engine service: evaluates one rule's account conditions on the ledger balances in the store.
package kd.taxc.bdtaxr.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A rule holds its conditions as rows of the entry "&lt;prefix&gt;entryentity": "account" (an account number; every
 * account whose number starts with it counts), "fetchtype" (what is read: "debit" or "credit" occurrence,
 * "debit-credit" or "credit-debit" net occurrence, over the months of the period, or "balance", the end balance of
 * the period's last month) and "operator" ("-" subtracts the amount, anything else adds it). The ledger is the
 * entity "gl_balance": one row per org, month ("period", its first day) and account, with "debit", "credit" and
 * "balance".
 */
public class RuleEngineService {

    public static final String LEDGER = "gl_balance";

    /**
     * "amount_map": per condition account, the signed amount of each matching ledger row; "account_detail": one
     * account detail row (entity of the request) per condition, holding the condition's total in "amount".
     */
    public Map<String, Object> getRuleEnginData(RuleEngineDto dto) {
        String prefix = dto.getPrefix() == null ? "" : dto.getPrefix();
        Map<String, List<BigDecimal>> amountMap = new LinkedHashMap<>();
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject condition : dto.getRule().getDynamicObjectCollection(prefix + "entryentity")) {
            String account = condition.getString("account");
            String fetchType = condition.getString("fetchtype");
            boolean minus = "-".equals(condition.getString("operator"));
            List<BigDecimal> amounts = amountMap.computeIfAbsent(account, k -> new ArrayList<>());
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : ledgerRows(dto, account, fetchType)) {
                BigDecimal amount = amountOf(row, fetchType);
                amount = minus ? amount.negate() : amount;
                amounts.add(amount);
                total = total.add(amount);
            }
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(dto.getAccountEntity());
            detail.set("org", dto.getOrgId());
            detail.set("taxorg", dto.getTaxOrgId());
            detail.set("rule", dto.getRule());
            detail.set("serialno", dto.getSerialNo());
            detail.set("skssqq", dto.getStartDate());
            detail.set("skssqz", dto.getEndDate());
            detail.set("entrytype", prefix);
            detail.set("account", account);
            detail.set("fetchtype", fetchType);
            detail.set("amount", total);
            details.add(detail);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("amount_map", amountMap);
        result.put("account_detail", details);
        return result;
    }

    private static List<DynamicObject> ledgerRows(RuleEngineDto dto, String account, String fetchType) {
        Date from = DateUtils.getFirstDateOfMonth("balance".equals(fetchType) ? dto.getEndDate() : dto.getStartDate());
        QFilter[] filters = {new QFilter("org", "=", dto.getTaxOrgId()),
                new QFilter("period", ">=", from),
                new QFilter("period", "<=", dto.getEndDate()),
                new QFilter("account", "like", account + "%")};
        return QueryServiceHelper.query(LEDGER, "account,debit,credit,balance", filters, "period,account");
    }

    private static BigDecimal amountOf(DynamicObject row, String fetchType) {
        BigDecimal debit = row.getBigDecimal("debit");
        BigDecimal credit = row.getBigDecimal("credit");
        switch (String.valueOf(fetchType)) {
            case "debit":
                return debit;
            case "credit":
                return credit;
            case "debit-credit":
                return debit.subtract(credit);
            case "credit-debit":
                return credit.subtract(debit);
            case "balance":
                return row.getBigDecimal("balance");
            default:
                return BigDecimal.ZERO;
        }
    }
}
