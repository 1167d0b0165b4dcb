/*
 * Builds query filters and checks for R&D additional deduction. It covers the deduction tree nodes
 * valid in a year, whether a given code is valid, combo items for those nodes, the method codes in
 * force, and whether a yearly deduction setting exists for an org. Each static method builds
 * QFilters and runs a single query or existence check.
 */
package kd.taxc.tccit.business.taxbook;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @description : 研发加计扣除业务处理方法
 */
public class DevelopJjkcService {


    /**
     * 构造过滤条件
     * @param year 年
     * @return 过滤条件
     */
    public static QFilter createYjdeductionTypeFilter(Date year){
        // A node counts for the year when it starts on or before the year's last day and either
        // ends on or after that day or has no end. For example, a node ending in June of that year
        // is excluded.
        QFilter q1 = new QFilter("start", QCP.less_equals, DateUtils.getLastDateOfYear(year)).and(new QFilter("end", QCP.large_equals, DateUtils.getLastDateOfYear(year)).or(new QFilter("end",QCP.is_null,null)));
        QFilter q2 = new QFilter("number", QCP.not_in, Lists.newArrayList("JJKC031"));
        // The like pattern keeps nodes whose long number contains YJ-JJKC2021, which places them
        // under that branch of the tree.
        QFilter q3 = new QFilter("longnumber", QCP.like, "%YJ-JJKC2021%");
        return q1.and(q2).and(q3);
    }

    /**
     * 指定加计扣除代码下的数据是否有效
     * @param year 年
     * @param number 加计扣除代码
     * @return 是否存在有效数据
     */
    public static Boolean existsValidData(Date year,String number){
        // A null year or blank code returns FALSE without querying.
        if(year==null || StringUtil.isBlank(number)){
            return Boolean.FALSE;
        }
        QFilter typeFilter = createYjdeductionTypeFilter(year);
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        return QueryServiceHelper.exists("tpo_discount_tree", new QFilter[]{typeFilter, numberFilter});

    }

    /**
     * Lists the nodes under YJ-JJKC2021 with no year condition, leaving out that node itself and
     * the codes JJKC031 and JJKC025. The caller's function chooses each item's value, and the node
     * name is used as the caption.
     */
    public static List<ComboItem> initList(Function<DynamicObject,String> id) {
        QFilter q1 = new QFilter("number", QCP.not_in, Lists.newArrayList("YJ-JJKC2021", "JJKC031", "JJKC025"));
        QFilter q2 = new QFilter("longnumber", QCP.like, "%YJ-JJKC2021%");
        DynamicObjectCollection nodes = QueryServiceHelper.query("tpo_discount_tree", "id,name,number", new QFilter[]{q1, q2});
        if (CollectionUtils.isEmpty(nodes)) {
            return new ArrayList<>();
        }
        return nodes.stream().map(s -> new ComboItem(new LocaleString(s.getString("name")), id.apply(s))).collect(Collectors.toList());
    }


    public static List<String> queryjjkcMethod(Date year) {
        // 准备过滤条件
        QFilter listFilter = new QFilter("number", "in", new String[]{"110", "121", "122"});
        listFilter.and(new QFilter("bizdef.number", "=", "CIT-YFJJKC"));
        listFilter.and(new QFilter("validfrom", QCP.less_equals, year).
                and(new QFilter("expired", QCP.large_equals, year).or(new QFilter("expired", QCP.is_null, null))));
        // Returns those of the codes 110, 121 and 122 that match the conditions added to
        // listFilter, or an empty list when none match.
        DynamicObjectCollection objects = QueryServiceHelper.query("tpo_tccit_bizdef_entry", "number", new QFilter[]{listFilter});
        if (CollectionUtils.isEmpty(objects)) {
            return new ArrayList<>();
        }
        return objects.stream().map(s -> s.getString("number")).collect(Collectors.toList());
    }


    /**
     * 年度汇缴和申报表时，加计扣除处理分两种，独立核算的像以前的逻辑，汇缴和月季度申报分开，判断是年度的加计扣除是否已经配置
     * 如果没配置需要记录是否有数据。合并核算的按月季度申报进行处理，不需要判断申报表是否有数据了
     * 判断加计年度页面是否已经配置
     *
     * @param number        税号
     * @param year          年份
     * @param declaretype   申报表类型（月季度申报，汇算申报）
     * @param deductiontype 核算类型 （独立核算，合并核算）
     * @return 是否配置
     */
    public static boolean isExists(String number, Date year, String declaretype, String deductiontype) {
        // 准备过滤条件
        QFilter q1 = new QFilter("org.number", QCP.equals, number);
        // The stored year is matched against the first date of the given year, so a row saved with
        // any other date in that year does not match.
        QFilter q2 = new QFilter("year", QCP.equals, DateUtils.getFirstDateOfYear(year));
        QFilter q3 = new QFilter("declaretype", QCP.equals, declaretype);
        QFilter q4 = new QFilter("deductiontype", QCP.equals, deductiontype);
        // Codes "1" and "2" are widened so that each also matches the other, while any other value
        // matches only itself.
        if ("1".equals(deductiontype)) {
            q4.or(new QFilter("deductiontype", QCP.equals, "2"));
        } else if ("2".equals(deductiontype)) {
            q4.or(new QFilter("deductiontype", QCP.equals, "1"));
        }
        return QueryServiceHelper.exists("tccit_develop_jjkc", new QFilter[]{q1, q2, q3, q4});
    }
}
