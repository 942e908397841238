/*
 * One capacity bucket for an organization and work center over the span from..end, keyed by year
 * and by countDate, its sequence within the year. setSplit sets rows of [days, daily capacity, max
 * daily capacity] and totals them into sumAbility and maxAbility. consume allocates a demand
 * quantity against sumAbility × uph, capped by an hour map. It records the amount per demand row
 * in consumes, adds it to a shared planned-quantity map, flags shortfalls in a shared set and
 * returns what is left. forceConsume records an amount with no capacity check.
 */
package kd.mmc.mps.mservice.capability.model;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CapabilitySupply {

    /**
     * Products are rounded to 10 significant digits, half up. Example: 3 days × 8.5 = 25.5,
     * exactly.
     */
    private static MathContext MC = new MathContext(10, RoundingMode.HALF_UP);

    /**
     * 主键
     */
    private Long id;

    /**
     * 生产组织
     */
    private Long orgId;

    /**
     * 工作中心
     */
    private Long wcId;

    /**
     * 设备类型
     */
    private String facType;

    /**
     * 生产口径
     */
    private String addressType;

    /**
     * 设备类型值
     */
    private Long facId;

    /**
     * 生产口径值
     */
    private Long addressId;

    /**
     * 开始时间
     */
    private Long from;

    /**
     * 结束时间
     */
    private Long end;

    /**
     * 年份
     */
    private Integer year;

    /**
     * 年内序
     */
    private Integer countDate;

    /**
     * 日期拆分
     */
    private List<Object[]> splits;

    /**
     * 总产能
     */
    private BigDecimal sumAbility;

    /**
     * 最大产能
     */
    private BigDecimal maxAbility;

    /**
     * 已使用产能
     */
    private BigDecimal usedAbility = BigDecimal.ZERO;

    /**
     * 需求消包情况
     */
    private Map<Integer, BigDecimal> consumes = new HashMap<>(8);

    public CapabilitySupply(Long id
            , Long orgId
            , Long wcId
            , String facType
            , Long facId
            , String addressType
            , Long addressId
            , Long from, Long end
            , int year
            , int countDate) {
        // splits, sumAbility and maxAbility stay null until setSplit is called. consume and the
        // two ability getters need it to have been called first.
        this.id = id;
        this.orgId = orgId;
        this.wcId = wcId;
        this.facType = facType;
        this.facId = facId;
        this.addressType = addressType;
        this.addressId = addressId;
        this.from = from;
        this.end = end;
        this.year = year;
        this.countDate = countDate;
    }

    public void setSplit(List<Object[]> splits) {
        // Copies the list, but the Object[] rows are shared. Example: one split [5, 8, 10] gives
        // sumAbility 5 × 8 = 40 and maxAbility 5 × 10 = 50. An empty list gives zero for both.
        this.splits = new ArrayList(splits);
        sumAbility = BigDecimal.ZERO;
        maxAbility = BigDecimal.ZERO;
        for (Object[] split : splits) {
            BigDecimal days = (BigDecimal)split[0];
            BigDecimal daily = (BigDecimal)split[1];
            BigDecimal maxDaily = (BigDecimal)split[2];
            sumAbility = sumAbility.add(daily.multiply(days, MC));
            maxAbility = maxAbility.add(maxDaily.multiply(days, MC));
        }
    }

    public Integer getYear() {
        return year;
    }

    public Integer getCountDate() {
        return countDate;
    }

    public List<Object[]> getSplits() {
        return splits;
    }

    public Long getFrom() {
        return from;
    }

    public Long getEnd() {
        return end;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getWcId() {
        return wcId;
    }

    public Long getId() {
        return id;
    }

    public String getFacType() {
        return facType;
    }

    public Long getFacId() {
        return facId;
    }

    public String getAddressType() {
        return addressType;
    }

    public Long getAddressId() {
        return addressId;
    }

    public BigDecimal getSumAbility() {
        // Recomputes the total from the split rows on every call and overwrites the field. consume
        // reads the field, so it sees the value from the last setSplit or getSumAbility call.
        sumAbility = BigDecimal.ZERO;
        for (Object[] split : splits) {
            BigDecimal days = (BigDecimal)split[0];
            BigDecimal daily = (BigDecimal)split[1];
            sumAbility = sumAbility.add(daily.multiply(days, MC));
        }
        return sumAbility;
    }

    public BigDecimal getMaxAbility() {
        // Recomputes from index 2 (max daily capacity) of each split row on every call.
        maxAbility = BigDecimal.ZERO;
        for (Object[] split : splits) {
            BigDecimal days = (BigDecimal)split[0];
            BigDecimal maxDaily = (BigDecimal)split[2];
            maxAbility = maxAbility.add(maxDaily.multiply(days, MC));
        }
        return maxAbility;
    }

    public BigDecimal getUsedAbility() {
        // Only forceConsume raises this value. The capacity-checked consume leaves it unchanged.
        return usedAbility;
    }

    public Map<Integer, BigDecimal> getConsumes() {
        return consumes;
    }

    public void consume(int rowidx, BigDecimal consume) {
        // Overwrites any earlier amount for this row. usedAbility is not changed.
        consumes.put(rowidx, consume);
    }

    /**
     *
     * 功能描述: 产能消包
     * 
     * @param 订单分录id
     * @param 订单数量
     * @param uph
     * @return 溢出数量
     */
    public BigDecimal consume(int rowIdx, BigDecimal consume, BigDecimal uph
            , Map<String, BigDecimal> planqtyMap
            , Long orgId
            , Long wcId
            , Long projectId, Set<String> noSupplytoWcProjecctData, int year, int dateCount, Map<String, BigDecimal> availablehourUseMap) {
        // The limit is sumAbility × uph, lowered to availablehour × uph when that is smaller.
        // Example: sumAbility 40, uph 10 → 400; availablehour 30 → 300. A request of 350 allocates
        // 300, flags the shortfall and returns 50. A request of 250 allocates 250 and returns 0.
        // The limit is worked out afresh on each call; earlier entries in consumes do not lower
        // it.
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal sum = BigDecimal.ZERO;
        sum = sumAbility.multiply(uph);
 
        // The hour map is keyed "wcId-year-dateCount", built from the arguments, not from this
        // bucket's own fields.
        BigDecimal availablehour = availablehourUseMap.get(wcId+"-"+year+"-"+ dateCount);
        if (availablehour != null){
            BigDecimal avahour = availablehour.multiply(uph);
            if (avahour.compareTo(sum) < 0){
                sum = avahour;
            }
        }
        //比较消包数量和当前可用数量大小
        int cmp = consume.compareTo(sum);
        // A request exactly equal to the limit takes the else branch: it is allocated in full and
        // no shortfall is recorded.
        if (cmp > 0) {
            //消包数量-当前可用可用数量=剩余待消包数量
            consume = consume.subtract(sum);
            qty = qty.add(sum);
            consumes.put(rowIdx, sum);
            // The shortfall key has the same "org-wc-project-year-dateCount" form that the
            // planned-quantity map uses below.
            String noSupply = orgId+"-"+wcId+"-"+projectId+"-"+year+"-"+dateCount;
            noSupplytoWcProjecctData.add(noSupply);
        } else {
            consumes.put(rowIdx, consume);
            qty = qty.add(consume);
            consume = BigDecimal.ZERO;
        }
        // Adds the amount actually allocated (qty, not the request) to the running planned total
        // for this org, work center, project and period.
        String key = orgId+"-"+wcId+"-"+projectId+"-"+year+"-"+dateCount;
        BigDecimal planQty = planqtyMap.get(key);
        if (planQty != null){
            planQty = planQty.add(qty);
        }else {
            planQty = qty;
        }
        planqtyMap.put(key, planQty);
        return consume;
    }

    public void forceConsume(int rowIdx,BigDecimal consume){
        consumes.put(rowIdx,consume);
        // Adds to usedAbility with no capacity limit. The amount in consumes is replaced, but
        // usedAbility keeps accumulating.
        usedAbility = usedAbility.add(consume);
    }


}
