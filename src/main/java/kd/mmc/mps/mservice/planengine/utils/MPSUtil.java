/*
 * Shared static helpers for the MPS plan engine: value conversion and rounding, date
 * normalisation, building exception text, plan-order numbering, and back-scheduling of requirement
 * dates. Most callers pass an IMPSEnvProvider context, which supplies calendars, plan parameters,
 * unit precision and a custom-parameter cache. The number generators use that cache to remember,
 * per organisation, that no code rule exists. After that they hand out random values without
 * calling the code-rule service again. Date and BOM-time calculations go through methodReplace,
 * which picks the V1 variant when plan business parameters hold settings for the row's material
 * attribute and the V0 variant otherwise.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.ResType;
import kd.mmc.mps.mservice.planengine.enums.select.LeadType;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.fomula.Expr;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.manager.MPSWorkCalendarManager;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.model.date.OrgBasedCalendarModel;
import kd.mmc.mps.mservice.planengine.model.struct.SupplyStruct;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;

/**
 * MPS引擎计算工具类
 */
public class MPSUtil {
    private static final Log logger = LogFactory.getLog(MPSUtil.class);

    /**
     * A single shared immutable empty map; any put on it throws UnsupportedOperationException, so
     * callers may only read it.
     */
    public static final Map<String, Object> emptyMapNotModify = Collections.emptyMap();

    /**
     * Builds a Calendar for the current moment in the default zone and time zero so that it points
     * to midnight at the start of today.
     */
    public static Calendar createCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0); // 小时
        cal.set(Calendar.MINUTE, 0); // 分
        cal.set(Calendar.SECOND, 0); // 秒
        cal.set(Calendar.MILLISECOND, 0); // 毫秒
        return cal;
    }

    /**
     * Each call returns a new instance, so no two callers share one; SimpleDateFormat holds
     * mutable state while it formats and parses.
     */
    public static SimpleDateFormat createSimpleDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * 日期格式规格化，保持日期只精确到日期
     */
    public static Date normalize(Date date) {
        // The date is formatted as a day-only string and then parsed back, which drops hours,
        // minutes, seconds and milliseconds; 14:35 on some day becomes 00:00 of that same day in
        // the default time zone.
        SimpleDateFormat sdf = createSimpleDateFormat();
        String dateStr = sdf.format(date);
        return normalize(sdf, dateStr);
    }

    /**
     * Parses with the given format and wraps a ParseException in MPSBizException with the
     * date-format error text, so callers never have to handle the checked exception.
     */
    public static Date normalize(SimpleDateFormat sdf, String dateStr) {
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            throw new MPSBizException(e, Errors.getDateFormatFailed());
        }
    }

    public static boolean dateEquals(Calendar d1, Calendar d2) {
        // Exactly one null argument means not equal, and two nulls count as equal; only after
        // these checks can both be dereferenced.
        if (d1 == null && d2 != null || d1 != null && d2 == null) {
            return false;
        } else if (d1 == null && d2 == null) {
            return true;
        }
        // Only year, month and day-of-month are compared, so two calendars on the same day at
        // different times count as equal; each calendar's fields are read in its own time zone.
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) && d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)
            && d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH);
    }

    /*
     * 乘常用最大小数位数为10
     */
    public static BigDecimal multiply(BigDecimal b1, BigDecimal b2) {
        // The raw product keeps the sum of both scales, for example 0.123456 × 0.123456 has scale
        // 12; that result is cut down (not rounded) to 10 places, while shorter results are
        // returned untouched.
        BigDecimal bd = b1.multiply(b2);
        if (bd.scale() > 10) {
            return bd.setScale(10, BigDecimal.ROUND_DOWN);
        }
        return bd;
    }

    public static Boolean convert(Object src, Boolean defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if (src instanceof Boolean) {
            return (Boolean)src;
        }
        // Numbers go through the generic convert with an Integer default, so a BigDecimal is
        // rounded HALF_UP first: 0.4 becomes 0 (false) and 0.6 becomes 1 (true).
        if (src instanceof Number) {
            Integer result = convert(src, 0);
            if (result.intValue() == 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        if (src instanceof String) {
            // 字符型boolean按"1"或"true"视为真
            return "1".equals(src.toString()) || "true".equalsIgnoreCase(src.toString());
        }
        // Types other than Boolean, Number and String, such as a Date, fall back to the default
        // value.
        return defaultValue;
    }

    /**
     * 值为真的判断方法
     */
    public static boolean isTrue(Object val) {
        // Null is false. A Boolean is used as it is, and for any other value only the text "false"
        // (any case) or "0" is false; "2", "yes" or an empty string all count as true.
        if (val == null) {
            return false;
        }
        if (val instanceof Boolean) {
            return (Boolean)val;
        }
        String literal = String.valueOf(val);
        if ("false".equalsIgnoreCase(literal) || "0".equals(literal)) {
            return false;
        }
        return true;
    }

    public static boolean isEmpty(List<?> collection) {
        return collection == null || collection.isEmpty();
    }

    @SafeVarargs
    public static <T> HashSet<T> array2Set(T... values) {
        // Duplicates in the arguments are collapsed and the order is not kept; passing no
        // arguments gives an empty set.
        HashSet<T> set = new HashSet<T>();
        for (T value : values) {
            set.add(value);
        }
        return set;
    }

    public static <T> HashSet<T> array2Set(List<T> values) {
        return new HashSet<T>(values);
    }

    /**
     * A null on either side returns the other list unchanged, so null acts as "no filter". Two
     * nulls return null.
     */
    public static List<Integer> and(List<Integer> src0, List<Integer> src1) {
        if (src0 == null) {
            return src1;
        }
        if (src1 == null) {
            return src0;
        }
        // When the sizes are equal, src0 is treated as the smaller list. The smaller list is
        // filtered in place to the items that also occur in the larger one and is then returned,
        // so the caller's list object is modified.
        List<Integer> max = src0.size() > src1.size() ? src0 : src1;
        List<Integer> min = src0.size() > src1.size() ? src1 : src0;
        // The hash set of the larger list makes each membership test constant time while the
        // smaller list is scanned.
        HashSet<Object> set = new HashSet<>(max);
        min.removeIf(item -> !set.contains(item));
        return min;
    }

    public static List<Integer> or(List<Integer> src0, List<Integer> src1) {
        // The larger list is the one extended and returned: items of the smaller list that it
        // lacks are appended to it, so the caller's larger list is modified. With equal sizes,
        // src1 is extended.
        List<Integer> max = src0.size() > src1.size() ? src0 : src1;
        List<Integer> min = src0.size() > src1.size() ? src1 : src0;
        HashSet<Object> set = new HashSet<>(max);
        Iterator<Integer> iter = min.iterator();
        while (iter.hasNext()) {
            Integer item = iter.next();
            if (!set.contains(item)) {
                max.add(item);
            }
        }
        return max;
    }

    /**
     * Converts between BigDecimal, Integer, Long and String, taking the target type from the
     * runtime class of defaultValue. The default is returned for null input and for the literal
     * text "null".
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object src, T defaultValue) {
        if (src == null || "null".equals(src.toString())) {
            return defaultValue;
        }
        if (src instanceof BigDecimal) {
            if (defaultValue instanceof BigDecimal) {
                return (T)src;
            }
            if (defaultValue instanceof Integer) {
                // A BigDecimal becomes an Integer or Long by HALF_UP rounding to a whole number,
                // so 2.5 gives 3 and 2.4 gives 2.
                return (T)Integer.valueOf(((BigDecimal)src).setScale(0, RoundingMode.HALF_UP).intValue());
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf(((BigDecimal)src).setScale(0, RoundingMode.HALF_UP).longValue());
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof Integer) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal(((Integer)src).intValue());
            }
            if (defaultValue instanceof Integer) {
                return (T)src;
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf(src.toString());
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof Long) {
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal(((Long)src).longValue());
            }
            if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf(src.toString());
            }
            if (defaultValue instanceof Long) {
                return (T)src;
            }
            if (defaultValue instanceof String) {
                return (T)src.toString();
            }
        } else if (src instanceof String) {
            // An empty string gives the default. Text that is not a number, converted to a numeric
            // default, makes the BigDecimal, Integer or Long parser throw NumberFormatException to
            // the caller.
            if (StringUtils.isEmpty(src.toString())) {
                return defaultValue;
            }
            if (defaultValue instanceof String) {
                return (T)src;
            }
            if (defaultValue instanceof BigDecimal) {
                return (T)new BigDecimal((String)src);
            }
            if (defaultValue instanceof Integer) {
                return (T)Integer.valueOf((String)src);
            }
            if (defaultValue instanceof Long) {
                return (T)Long.valueOf((String)src);
            }
        }
        // Every pair of types not handled above (for example a Double source, or a Boolean or null
        // default) ends here. It logs both values and their classes and returns the default.
        logger.warn(String.format("mpsrunner-value-convert-error, src: %s(class: %s), default: %s(class: %s)", src,
            src.getClass(), defaultValue, defaultValue == null ? "null" : defaultValue.getClass()));
        return defaultValue;
    }

    public static LocalDate date2LocalDate(Date date) {
        if (null == date) {
            return null;
        }
        // The Date instant is read in the JVM default zone, so the LocalDate is the calendar day
        // as seen on this server.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date localDate2Date(LocalDate localDate) {
        if (null == localDate) {
            return null;
        }
        // The inverse of date2LocalDate: midnight of the given day in the default zone, turned
        // into a Date.
        ZonedDateTime zdt = localDate.atStartOfDay(ZoneId.systemDefault());
        return Date.from(zdt.toInstant());
    }

    public static String getStackTrace(Throwable t) {
        // The text starts with the current timestamp, and the exception text follows it directly
        // with no separator. A null throwable, or one with no frames, yields only the timestamp.
        StringBuilder error = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (t == null || t.getStackTrace() == null || t.getStackTrace().length == 0) {
            return error.toString();
        }
        StackTraceElement[] details = t.getStackTrace();
        error.append(t).append("\r\n");
        // Frames are added until the text passes 3000 characters. The check comes after each
        // append, so the result can end slightly above that length.
        for (StackTraceElement stackTraceElement : details) {
            error.append(stackTraceElement).append("\r\n");
            if (error.length() > 3000) {
                break;
            }
        }
        return error.toString();
    }

    /**
     * 多个错误信息拼接
     */
    public static String appendExceptionMsg(Object oldMsg, String newMsg) {
        // A missing new message (null, blank or "null") leaves the old one as it is, turned into
        // text, or gives "" when the old one is null.
        if (isNullString(newMsg)) {
            return oldMsg == null ? "" : oldMsg.toString();
        }
        StringBuilder exception = new StringBuilder();
        if (!isNullString(oldMsg)) {
            exception.append(oldMsg);
            // A message that already occurs anywhere in the old text is not added again. Otherwise
            // it goes on a new line with a " - " prefix, so "A" plus "B" gives "A\r\n - B". An
            // empty old value gives " - B".
            if (!exception.toString().contains(newMsg)) {
                exception.append("\r\n").append(" - ").append(newMsg);
            }
        } else {
            exception.append(" - ").append(newMsg);
        }
        return exception.toString();
    }

    /**
     * 多个错误编码
     */
    public static String appendExceptionNumber(Object oldMsg, String newMsg) {
        // Builds the comma-separated list of exception codes that hasException and related methods
        // scan later. "82" then "89" gives "82,89".
        if (isNullString(newMsg)) {
            return oldMsg == null ? "" : oldMsg.toString();
        }
        StringBuilder exception = new StringBuilder();
        if (!isNullString(oldMsg)) {
            exception.append(oldMsg);
            // A code is skipped when it already occurs as a substring of the existing list, which
            // also covers a repeat of a code already present.
            if (!exception.toString().contains(newMsg)) {
                exception.append(',').append(newMsg);
            }
        } else {
            exception.append(newMsg);
        }
        return exception.toString();
    }

    /**
     * 合并异常信息
     * 
     * @param oldExc 旧的异常信息
     * @param newExc 新的异常信息
     * @param splitSign 两个异常信息的分隔符号
     * @return 合并异常信息
     */
    public static String mergeException(String oldExc, String newExc, String splitSign) {
        if (isNullString(oldExc)) {
            return newExc;
        }
        if (isNullString(newExc)) {
            return oldExc;
        }
        if (oldExc.equals(newExc)) {
            return oldExc;
        }
        // split reads splitSign as a regular expression, while the join below inserts it as
        // literal text. The LinkedHashSet removes repeated parts and keeps their first order, so
        // "a,b" merged with "b,c" on "," gives "a,b,c".
        String[] s1 = oldExc.split(splitSign);
        String[] s2 = newExc.split(splitSign);
        Set<String> set = new LinkedHashSet<>();
        Collections.addAll(set, s1);
        Collections.addAll(set, s2);
        StringBuilder sb = new StringBuilder();
        for (String str : set) {
            if (sb.length() > 0) {
                sb.append(splitSign);
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Null, blank text and the literal "null" in any case all count as empty. This matches values
     * that were stringified from a null elsewhere.
     */
    public static boolean isNullString(Object str) {
        if (str == null || kd.bos.dataentity.utils.StringUtils.isBlank(str.toString())
            || kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(str.toString(), "null")) {
            return true;
        }
        return false;
    }

    public static void calcDate(final RequireRowData require, final BigDecimal qty, final IMPSEnvProvider ctx) {
        // The material attribute is read through its alias and defaults to OTHER. V1 runs only
        // when the plan business parameters have date settings for that attribute; otherwise the
        // attribute-based V0 rules apply.
        methodReplace(() -> {
            int mt = convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
                MaterialAttribute.OTHER.getValue());
            return isV1Supported(ctx, mt);
        }, () -> calcDateV1(require, qty, ctx), () -> calcDateV0(require, qty, ctx));
    }

    private static void calcDateV1(RequireRowData require, BigDecimal qty, IMPSEnvProvider ctx) {
        // Per material attribute, the parameters say for each period whether it is counted on the
        // work calendar ("A") or in plain calendar days.
        Map<String, Map<String, String>> params = ctx.getPlanBizParam(); // 使用物料属性级参数
        if (params == null || params.isEmpty()) {
            return;
        }
        int mt = convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
            MaterialAttribute.OTHER.getValue());
        Map<String, String> dateSettings = params.get(String.valueOf(mt));
        if (dateSettings == null) {
            return;
        }
        // advperiod applies to the lead time, ckperiod to inspection days, preperiod to
        // pre-processing and order-lead days, and endperiod to post-processing days.
        boolean isAdvByCal = "A".equals(dateSettings.get("advperiod"));
        boolean isCkByCal = "A".equals(dateSettings.get("ckperiod"));
        boolean isPreByCal = "A".equals(dateSettings.get("preperiod"));
        boolean isEndByCal = "A".equals(dateSettings.get("endperiod"));

        // qty is only used to scale a dynamic lead time. A missing or non-positive value is
        // replaced by the row's new requirement quantity, or by zero.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
        }
        MPSWorkCalendarManager wcm = ctx.dateManager(); // 日历管理

        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        SupplyStruct ss = ctx.getPriorityRelations().get(supplyOrgId);

        // These casts need the stored values to be Long millisecond timestamps. DATE must be
        // present whenever END_DATE is still empty, because it is unboxed below.
        Long date = (Long)require.getValue(DefaultField.RequireField.DATE.getName());
        Long end = (Long)require.getValue(DefaultField.RequireField.__END_DATE__.getName());
        Long start = (Long)require.getValue(DefaultField.RequireField.__START_DATE__.getName());

        Integer inspectLeadDays =
            convert(require.getValue(DefaultField.RequireField.INSPECTLEADDAYS.getName()), Integer.valueOf(0));
        Integer postProcessDays =
            convert(require.getValue(DefaultField.RequireField.POSTPROCESSDAYS.getName()), Integer.valueOf(0));

        Integer leadTime = 0;
        String leadType = (String)require.getValue(DefaultField.RequireField.LEADTYPE.getName());
        Integer supLeadDay =
            convert(require.getValue(DefaultField.RequireField.SUPLEADDAY.getName()), Integer.valueOf(0));
        if (leadType == null) {
            leadType = LeadType.FIXED.getValue();
        }
        // A missing lead type counts as fixed. Lead types other than fixed and dynamic leave the
        // base lead time at 0, so only the supplier lead days apply.
        if (LeadType.FIXED.getValue().equals(leadType)) {
            leadTime = convert(require.getValue(DefaultField.RequireField.FIXEDLEADDAYS.getName()), Integer.valueOf(0));
        } else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
            leadTime = convert(require.getValue(DefaultField.RequireField.DYNAMICLEADDAYS.getName()), Integer.valueOf(0));
            BigDecimal dynamicBatch =
                convert(require.getValue(DefaultField.RequireField.DYNAMICBATCH.getName()), BigDecimal.ZERO);
            if (dynamicBatch != null && dynamicBatch.compareTo(BigDecimal.ZERO) > 0) {
                // Dynamic lead time is the number of started batches times the days per batch.
                // With qty 250, batch 100 and 2 days, CEILING gives 3 batches and 6 days; adding 1
                // supplier lead day makes 7.
                leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
            }
        }
        leadTime += supLeadDay;

        String requireProductOrgUnitID =
            String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        // The calendar is chosen by the supply organisation together with the requirement's
        // production organisation. All calendar-counted offsets below go through this model.
        OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
        // 组件反算计划日期
        if (end == null) {
            if (isEndByCal) {
                end = sOcm.getDate(new Date(date), true, postProcessDays).getTimeInMillis();
            } else {
                // MetaConsts.ONE_DAY is a day in milliseconds. Plain-day steps therefore ignore
                // the work calendar, and one day earlier is always 24 hours earlier.
                end = date - postProcessDays * MetaConsts.ONE_DAY;
            }

            if (isCkByCal) {
                end = sOcm.getDate(new Date(end), true, inspectLeadDays).getTimeInMillis();
            } else {
                end = end - inspectLeadDays * MetaConsts.ONE_DAY;
            }
            require.update(DefaultField.RequireField.__END_DATE__.getName(), end);

            // A start date that is already set is kept. A new one is the end date minus the lead
            // time worked out above.
            if (start == null) {
                if (isAdvByCal) {
                    start = sOcm.getDate(new Date(end), true, leadTime).getTimeInMillis();
                } else {
                    start = end - leadTime * MetaConsts.ONE_DAY;
                }
                require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
            }
        }
        // 反算下单日期
        Integer preProcessDays =
            convert(require.getValue(DefaultField.RequireField.PREPROCESSDAYS.getName()), Integer.valueOf(0));
        // The order date starts from the stored start date. If the start date is still null (an
        // end date was set before but no start), the current time is used instead.
        Long orderDate = convert(require.getValue(DefaultField.RequireField.__START_DATE__.getName()),
            System.currentTimeMillis());

        // The order-lead days of the supply organisation (bodtime) are only added on the calendar
        // path. In the plain-day branch only the pre-processing days are subtracted.
        int bodtime = ss == null ? 0 : ss.getBodtime();
        if (isPreByCal) {
            orderDate = sOcm.getDate(new Date(orderDate), true, bodtime + preProcessDays).getTimeInMillis();
        } else {
            bodtime = 0;
            orderDate = (orderDate - (preProcessDays * MetaConsts.ONE_DAY));
        }

        // ORDER_DATE and LAST_DATE get the same value here.
        require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), orderDate);
        require.update(DefaultField.RequireField._LAST_DATE_.getName(), orderDate);
    }

    /**
     * Used when no attribute-level date settings exist. Purchased parts are scheduled in plain
     * days, and all other material attributes on the work calendar.
     */
    private static void calcDateV0(RequireRowData require, BigDecimal qty, IMPSEnvProvider ctx) {
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
        }
        MPSWorkCalendarManager wcm = ctx.dateManager(); // 日历管理

        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        SupplyStruct ss = ctx.getPriorityRelations().get(supplyOrgId);

        Long date = (Long)require.getValue(DefaultField.RequireField.DATE.getName());
        Long end = (Long)require.getValue(DefaultField.RequireField.__END_DATE__.getName());
        Long start = (Long)require.getValue(DefaultField.RequireField.__START_DATE__.getName());
        int mt = convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
            MaterialAttribute.OTHER.getValue());
        Integer inspectLeadDays =
            convert(require.getValue(DefaultField.RequireField.INSPECTLEADDAYS.getName()), Integer.valueOf(0));
        Integer postProcessDays =
            convert(require.getValue(DefaultField.RequireField.POSTPROCESSDAYS.getName()), Integer.valueOf(0));

        Integer leadTime = 0;
        String leadType = (String)require.getValue(DefaultField.RequireField.LEADTYPE.getName());
        if (leadType == null) {
            leadType = LeadType.FIXED.getValue();
        }
        if (LeadType.FIXED.getValue().equals(leadType)) {
            leadTime = convert(require.getValue(DefaultField.RequireField.FIXEDLEADDAYS.getName()), Integer.valueOf(0));
        } else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
            leadTime = convert(require.getValue(DefaultField.RequireField.DYNAMICLEADDAYS.getName()), Integer.valueOf(0));
            BigDecimal dynamicBatch =
                convert(require.getValue(DefaultField.RequireField.DYNAMICBATCH.getName()), BigDecimal.ZERO);
            if (dynamicBatch != null && dynamicBatch.compareTo(BigDecimal.ZERO) > 0) {
                leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
            }
        }

        Integer supLeadDay =
            convert(require.getValue(DefaultField.RequireField.SUPLEADDAY.getName()), Integer.valueOf(0));
        leadTime += supLeadDay;

        String requireProductOrgUnitID =
            String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
        // 周期性需求要将需求时间调整为有效工作日
        if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
            date = sOcm.getDate(new Date(date), true).getTimeInMillis();
        }
        // 组件反算计划日期
        if (end == null) {
            if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
                // Inspection and post-processing days are taken together as one offset. For a
                // purchased part with 1 inspection day and 2 post-processing days the end date is
                // DATE minus 3 × 86400000 ms.
                end = (date - (inspectLeadDays + postProcessDays) * MetaConsts.ONE_DAY);
            } else {
                end = sOcm.getDate(new Date(date), true, inspectLeadDays + postProcessDays).getTimeInMillis();
            }
            require.update(DefaultField.RequireField.__END_DATE__.getName(), end);

            if (start == null) {
                if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
                    start = (end - (leadTime * MetaConsts.ONE_DAY));
                } else {
                    start = sOcm.getDate(new Date(end), true, leadTime).getTimeInMillis();
                }
                require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
            }
        }
        // 反算下单日期
        Integer preProcessDays =
            convert(require.getValue(DefaultField.RequireField.PREPROCESSDAYS.getName()), Integer.valueOf(0));
        Long orderDate = convert(require.getValue(DefaultField.RequireField.__START_DATE__.getName()),
            System.currentTimeMillis());

        // As in V1, the supplier's order-lead days are added only on the calendar branch.
        // Purchased parts subtract the pre-processing days alone.
        int bodtime = ss == null ? 0 : ss.getBodtime();
        if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
            bodtime = 0;
            orderDate = (orderDate - (preProcessDays * MetaConsts.ONE_DAY));
        } else {
            orderDate = sOcm.getDate(new Date(orderDate), true, bodtime + preProcessDays).getTimeInMillis();
        }

        require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), orderDate);
        require.update(DefaultField.RequireField._LAST_DATE_.getName(), orderDate);
    }

    /**
     * 数据类型转换
     * 
     * @param value 待处理的值
     * @param prop 目标类型
     */
    public static Object convert(Object value, IDataEntityProperty prop) {
        // For a complex property such as a base-data reference, the target type is the type of the
        // referenced entity's primary key, so an id value is converted to that key type rather
        // than to an object.
        Class<?> cls = prop.getPropertyType();
        if (prop instanceof IComplexProperty) {
            cls = ((IComplexProperty)prop).getComplexType().getPrimaryKey().getPropertyType();
        }

        // A null for a String column becomes a single space instead of null. A numeric value for a
        // Date column is read as epoch milliseconds. Everything else goes to the platform
        // ObjectConverter.
        if (value == null && cls == String.class) { // 字符串类型的空值用空格代替
            return " ";
        } else if (cls == java.util.Date.class && value instanceof Number) {
            return new java.util.Date(((Number)value).longValue());
        }

        return ObjectConverter.convert(value, cls);
    }

    @FunctionalInterface
    public static interface VoidWorker {
        void work();
    }

    /**
     * One empty template object for each output entity type, shared by every thread and plan run.
     * The code-rule service uses it to pick the numbering rule. It is created at most once per
     * type.
     */
    private static final Map<String, DynamicObject> poTemplateMap = new ConcurrentHashMap<>(2);

    /**
     * 有些租户并没有录入计划订单编码规则，所以默认生成一个随机UUID
     */
    public static String genPONum(IMPSEnvProvider ctx, String orgId) {
        // With genBatch greater than 0, numbers come from a per-organisation queue that is
        // refilled in batches. Otherwise each call asks the code-rule service once.
        int genBatch = ctx.getGenBatch();
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        String outputType = require.getOutputType();
        final DynamicObject poTemplate =
            poTemplateMap.computeIfAbsent(outputType, k -> BusinessDataServiceHelper.newDynamicObject(outputType));

        // 没有编码规则的标记
        String cacheKey = "codeRule-not-find-" + orgId;
        String cacheVal = ctx.getCustomParams(cacheKey);
        if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
            // A random UUID string is 36 characters, and the first 30 are used as the number.
            return UUID.randomUUID().toString().substring(0, 30);
        }

        String num;
        if (genBatch > 0) {
            // 优先从缓存队列中取编码
            ArrayBlockingQueue<String> poNumQueue = ctx.getPoNumQueue(orgId);
            // poll returns null when the queue is empty, and only then is a new batch requested.
            num = poNumQueue.poll();
            if (StringUtils.isEmpty(num)) {
                String[] nums = genBatchPONum(ctx, orgId, genBatch, true); // 单次从编码规则中获取多个编码
                // 批量获取时可能发现没有编码规则
                cacheVal = ctx.getCustomParams(cacheKey);
                if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
                    num = nums[0];
                } else {
                    // The whole batch is queued and one number is taken off, so the numbers left
                    // over serve the next calls for this organisation.
                    poNumQueue.addAll(Arrays.asList(nums));
                    num = poNumQueue.poll(); // 多个编码取出1个，剩下的缓存起来
                }
            }
        } else {
            num = CodeRuleServiceHelper.getNumber(outputType, poTemplate, orgId);
            // 处理没有开通计划订单编码规则的租户
            if (StringUtils.isEmpty(num)) {
                num = UUID.randomUUID().toString().substring(0, 30);
                // 没有编码规则的标记
                ctx.putCustomParams(cacheKey, "false");
            }
        }
        return num;
    }

    /**
     * 批量生成PO单号
     */
    public static String[] genBatchPONum(IMPSEnvProvider ctx, String orgId, int count) {
        // The public form always gets count values back, even when no code rule exists and random
        // values have to be generated.
        return genBatchPONum(ctx, orgId, count, false);
    }

    /**
     * 批量生成PO单号
     * 
     * @param noCodeRuleGetOne 如果没有编码规则，单次随机生成一个
     */
    private static String[] genBatchPONum(IMPSEnvProvider ctx, String orgId, int count, boolean noCodeRuleGetOne) {
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        String outputType = require.getOutputType();
        final DynamicObject poTemplate =
            poTemplateMap.computeIfAbsent(outputType, k -> BusinessDataServiceHelper.newDynamicObject(outputType));

        // 没有编码规则的标记
        String cacheKey = "codeRule-not-find-" + orgId;
        String cacheVal = ctx.getCustomParams(cacheKey);
        // When the marker is already set, count random values are returned, whatever
        // noCodeRuleGetOne says.
        if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
            String[] num = new String[count];
            for (int i = 0; i < num.length; i++) {
                num[i] = UUID.randomUUID().toString().substring(0, 30);
            }
            return num;
        }

        String[] num = CodeRuleServiceHelper.getBatchNumber(outputType, poTemplate, orgId, count);
        // 处理没有开通计划订单编码规则的租户
        if (num.length <= 0) {
            // 单次只需要获取一个的时候
            num = new String[noCodeRuleGetOne ? 1 : count];
            for (int i = 0; i < num.length; i++) {
                num[i] = UUID.randomUUID().toString().substring(0, 30);
            }
            // 没有编码规则的标记
            ctx.putCustomParams(cacheKey, "false");
        }
        return num;
    }

    public static Long genLongId() {
        return ID.genLongId();
    }

    /**
     * A cache like poTemplateMap, keyed by the collaborative-order entity type, used as the
     * template for collaborative-order numbering.
     */
    private static final Map<String, DynamicObject> collaborateTemplateMap = new ConcurrentHashMap<>(2);

    /**
     * 生成协同计划订单编码，没有编码规则时生成一个随机UUID
     */
    public static String genCollaborateTemplateNum(IMPSEnvProvider ctx, String orgId) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
        DynamicObject collaborateTemplate = collaborateTemplateMap.computeIfAbsent(outputCollaborativeorder,
            k -> BusinessDataServiceHelper.newDynamicObject(outputCollaborativeorder));
        // This marker key is separate from the plan-order one, so a missing collaborative-order
        // rule and a missing plan-order rule are recorded on their own.
        String cacheKey = "collaborate-codeRule-not-find-" + orgId;
        String cacheVal = ctx.getCustomParams(cacheKey);
        if (!StringUtils.isEmpty(cacheVal) && "false".equals(cacheVal)) {
            return UUID.randomUUID().toString().substring(0, 30);
        }

        String num = CodeRuleServiceHelper.getNumber(outputCollaborativeorder, collaborateTemplate, orgId);
        if (StringUtils.isEmpty(num)) {
            num = UUID.randomUUID().toString().substring(0, 30);
            // 没有编码规则的标记
            ctx.putCustomParams(cacheKey, "false");
        }
        return num;
    }

    public static String genOutPutNum(IMPSEnvProvider ctx, String orgId, String outPutType) {
        // The marker key includes the output type, so a missing rule for one type does not
        // affect plan-order numbering or other output types of the organisation.
        String cacheKey = "codeRule-not-find-" + outPutType + "-" + orgId;
        String cacheVal = ctx.getCustomParams(cacheKey);
        if (!StringUtils.isEmpty(cacheVal) && "false".equals(cacheVal)) {
            return UUID.randomUUID().toString().substring(0, 30);
        }
        // Unlike the plan-order path, the template object is created again on every call and not
        // cached.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(outPutType);
        String num = CodeRuleServiceHelper.getNumber(outPutType, result, orgId);
        if (StringUtils.isEmpty(num)) {
            num = UUID.randomUUID().toString().substring(0, 30);
            // 没有编码规则的标记
            ctx.putCustomParams(cacheKey, "false");
        }
        return num;
    }

    public static String getString(Map<String, Object> info, String field) {
        Object val = info.get(field);
        if (val == null) {
            return null;
        }
        // A missing key and a stored null both give null; other values are turned into text with
        // toString.
        return val.toString();
    }

    public static BigDecimal toBigDecimal(Object val) {
        if (val == null) {
            return null;
        }
        // A BigDecimal always has its scale set to 10 with ROUND_DOWN. Its scale can therefore go
        // up as well as down: 1.5 becomes 1.5000000000.
        if (val instanceof BigDecimal) {
            return ((BigDecimal)val).setScale(10, BigDecimal.ROUND_DOWN);
        }
        BigDecimal bd;
        try {
            bd = new BigDecimal(val.toString());
        } catch (Throwable e) { // 非数字按0处理
            return BigDecimal.ZERO;
        }
        // Parsed values are only cut down when they have more than 10 decimals. "1.123456789012"
        // becomes 1.1234567890, and "2.5" stays at scale 1.
        if (bd.scale() > 10) {
            return bd.setScale(10, BigDecimal.ROUND_DOWN);
        }
        return bd;
    }

    public static BigDecimal getBigDecimal(Map<String, Object> info, String field) {
        Object val = info.get(field);
        return toBigDecimal(val);
    }

    public static Integer getInt(Map<String, Object> info, String field) {
        Object val = info.get(field);
        if (val == null) {
            return null;
        }
        if (val instanceof Integer) {
            return (Integer)val;
        }
        if (val instanceof BigDecimal) {
            // The fraction is dropped without rounding, so 2.9 becomes 2.
            return ((BigDecimal)val).intValue();
        }

        try {
            // Other types are parsed from their text through BigDecimal, so "3.7" gives 3. Text
            // that cannot be parsed gives -1 as a marker value, which is different from the null
            // returned for a missing key.
            return new BigDecimal(val.toString()).intValue(); // 数据被污染也有可能发生
        } catch (Throwable e) {
            return -1;
        }
    }

    public static Long getLong(Map<String, Object> info, String field) {
        Object val = info.get(field);
        if (val == null) {
            return null;
        }
        if (val instanceof Long) {
            return (Long)val;
        }
        if (val instanceof BigDecimal) {
            return ((BigDecimal)val).longValue();
        }

        try {
            // Same approach as getInt: text is parsed through BigDecimal and the fraction dropped,
            // and -1 marks a value that could not be parsed.
            return new BigDecimal(val.toString()).longValue(); // 数据被污染也有可能发生
        } catch (Throwable e) {
            return -1L;
        }
    }

    /**
     * Only the getter below reads this value; nothing shown changes it, so it stays 50.
     */
    private static int cacheSplitSize = 50;

    public static int getCacheSplitSize() {
        return cacheSplitSize;
    }

    /**
     * 给日期添加天数
     *
     * @param date 所要计算的时间
     * @param day 所要加的天数
     */
    public static Date addDays(Date date, int day) {
        // Uses the default zone. Calendar.add carries over into the next month and year and
        // accepts negative days, so adding 1 to the last day of a month gives the first day of the
        // next month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /**
     * 获取日期时间，遵循依赖于工作日历逻辑
     */
    public static Long getNetRequireDateTimeByCalendar(IMPSEnvProvider ctx, Long date, RequireRowData require) {
        String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        String requireProductOrgUnitID =
            String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        // The calendar is chosen the same way as in calcDateV0 and V1, by supply organisation and
        // production organisation.
        OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
        int mt = convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
            MaterialAttribute.OTHER.getValue());
        // Dates on or before the plan date are clamped to the plan date unless past dates are
        // allowed. Non-purchased materials then go through the calendar with the false flag, and
        // purchased parts take the plan date as it is.
        if (date <= ctx.getPlanDate().getTime() && !ctx.isAllowPast()) {
            if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
                date = sOcm.getDate(ctx.getPlanDate(), false).getTimeInMillis();
            } else { // 外购件直接使用开始时间戳，无需经过日历计算
                date = ctx.getPlanDate().getTime();
            }
        } else {
            // 周期性需求要将需求时间调整为有效工作日
            if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
                // In the future, or when past dates are allowed, only non-purchased materials are
                // moved onto a working day. Purchased parts keep the given timestamp.
                date = sOcm.getDate(new Date(date), true).getTimeInMillis();
            }
        }
        return date;
    }

    public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal rQty, IMPSEnvProvider provider,
        boolean isMultiply) {
        // A null, zero or negative yield counts as 1, so the quantity is only rounded to the unit
        // precision.
        if (yield == null || yield.compareTo(BigDecimal.ZERO) <= 0) {
            yield = BigDecimal.ONE; // 无效的产出率按1处理
        }
        // Values above 1 are read as percentages and divided by 100 at scale 4. A yield of 95
        // becomes 0.95, and 1.5 becomes 0.015. A value of exactly 1 stays 1.
        if (yield.compareTo(BigDecimal.ONE) > 0) { // 大于1时按百分比处理
            yield = yield.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        }
        UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
        // Multiplying gives the expected output: 100 × 0.95 = 95. Dividing gives the input needed:
        // 100 ÷ 0.95 = 105.2632 at unit scale 4 with HALF_UP.
        if (isMultiply) {
            return rQty.multiply(yield).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
        } else {
            return rQty.divide(yield, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
        }
    }

    /**
     * A fixed pair of decimal scale and rounding mode for one unit, used by every quantity
     * calculation that depends on the unit.
     */
    public static class UnitPrecisionParam {
        public final int scale;
        public final RoundingMode roundingMode;

        public UnitPrecisionParam(int scale, RoundingMode roundingMode) {
            this.scale = scale;
            this.roundingMode = roundingMode;
        }
    }

    public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMPSEnvProvider provider) {
        // The unit map holds the precision under key 1 and the rounding type under key 2, with
        // defaults "4" and "1". The map must not be null, and a precision that is not a number
        // makes parseInt throw.
        Map<Integer, String> unit = provider.getUnit(unitId);
        int precision = Integer.parseInt(unit.getOrDefault(1, "4"));
        String precisionaccount = unit.getOrDefault(2, "1");
        RoundingMode roundingMode = RoundingMode.HALF_UP; // 四舍五入
        // Type "2" truncates toward negative infinity and "3" rounds up toward positive infinity.
        // Any other value, including the default "1", uses HALF_UP.
        if (precisionaccount.equalsIgnoreCase("2")) {
            roundingMode = RoundingMode.FLOOR;// 舍去
        } else if (precisionaccount.equalsIgnoreCase("3")) {
            roundingMode = RoundingMode.CEILING;// 进位
        }
        return new UnitPrecisionParam(precision, roundingMode);
    }

    // 损耗率 ration和固定消耗量 fixedloss
    public static BigDecimal calScrapRation(IMPSEnvProvider ctx, BigDecimal qty, RowData bomEntryRow) {

        // When scrap calculation is off, the quantity is returned unchanged.
        boolean isScrapRation = ctx.isScrapRation(); // 是否计算损耗率

        if (isScrapRation) {
            BigDecimal scraprate = bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()) == null
                ? BigDecimal.ZERO
                : MPSUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()));
            BigDecimal fixedscrap = bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()) == null
                ? BigDecimal.ZERO
                : MPSUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
            // A missing wastage formula counts as "B". findWastageFormula can set a real value on
            // the row before this is called.
            String wastagerateformula =
                bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()) == null ? "B"
                    : String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()));

            UnitPrecisionParam unitPrecisionParam =
                getUnitPrecisionParam(bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()), ctx);

            // Formula A grosses up by the yield: qty / (1 − rate) + fixed. With 100, rate 0.05 and
            // fixed 2 the result is 105.2632 + 2 = 107.2632 at scale 4. A rate of exactly 1 makes
            // the divisor zero, and divide throws ArithmeticException.
            if (wastagerateformula.equals("A")) {
                qty = qty.divide(BigDecimal.ONE.subtract(scraprate), unitPrecisionParam.scale,
                    unitPrecisionParam.roundingMode).add(fixedscrap);
            } else if (wastagerateformula.equals("B")) {
                qty = multiply(BigDecimal.ONE.add(scraprate), qty).add(fixedscrap).setScale(unitPrecisionParam.scale,
                    unitPrecisionParam.roundingMode);
            }

        }
        return qty;
    }

    public static void findWastageFormula(IMPSEnvProvider ctx, RowData bomEntryRow, String material, String org) {
        // A formula already on the BOM row wins. Only when it is missing is the material's plan
        // information for the organisation asked.
        String wastagerateformula = bomEntryRow.getString(DefaultField.BOMField.WASTAGERATEFORMULA.getName());
        if (wastagerateformula == null) {
            Map<String, Object> info = ctx.getMaterialPlanInfo(material, org);
            Object formula = info == null ? null : info.get("wastagerateformula");
            if (formula == null) {
                // "B" is the fallback when neither the row nor the material plan information has a
                // formula. Writing it back means later reads of this row always find a value.
                formula = "B"; // 避开NPE
            }
            wastagerateformula = String.valueOf(formula);
            bomEntryRow.update(DefaultField.BOMField.WASTAGERATEFORMULA.getName(), wastagerateformula);
        }
    }

    /**
     * 解析B2R公式
     * 
     * @param message 错误时会抓取信息
     */
    public static void parseFormula(FieldMapping mapping, String condition, StringBuilder message) {
        // The raw text is kept so that, after a parse failure, it can be seen whether the whole
        // condition was a quoted literal.
        String bakcondition = condition;
        if (!StringUtils.isEmpty(condition)) {
            // One leading and one trailing quote are removed independently, either double or
            // single. The quotes at the two ends do not have to match.
            if (condition.startsWith("\"") || condition.startsWith("'")) {
                condition = condition.substring(1);
            }
            if (condition.endsWith("\"") || condition.endsWith("'")) {
                condition = condition.substring(0, condition.length() - 1);
            }
            try {
                mapping.setValueFormula(new Expr(condition));
                mapping.setFormulaValue(condition);
                // A formula that refers to this requirement token flags the mapping to match
                // supplies whose value is null.
                if (condition.contains("@requireData.#IS_NULL_SUPPLY_MATCH")) {
                    mapping.setNullValueMatch(true);
                }
            } catch (Throwable e) {
                // A condition wrapped in single quotes that still fails to parse after the quotes
                // are removed is treated as a plain string literal. No error is logged and no
                // message is added.
                if (bakcondition.startsWith("'") && bakcondition.endsWith("'") && bakcondition.length() >= 2) {
                    // 前面的处理可能误判，导致表达式字符串去掉了单引号后不完整，但实际它只是一个字符串而已
                    return;
                }

                logger.error(String.format("公式解析出错:%s", e.getMessage()), e);
                // The user message is only added when the mapping has no formula or has one that
                // is not well formed. It has the form "<tip>，【from】，【to】", using full-width
                // punctuation.
                if (mapping.getValueFormula() == null || !mapping.getValueFormula().isWellFormatted()) {
                    message.append(Tips.getErrorParseB2rFormula());
                    message.append('，');
                    message.append('【');
                    message.append(mapping.getFrom());
                    message.append('】');
                    message.append('，');
                    message.append('【');
                    message.append(mapping.getTo());
                    message.append('】');
                }
            }
        }
    }

    /**
     * 检查是否需要检查异常
     */
    public static boolean hasException(String exp) {
        // Checks are plain substring matches on the exception code list built by
        // appendExceptionNumber. A code counts as present if its digits occur anywhere in the
        // text.
        return exp.contains("83") || exp.contains("84")
            || exp.contains("87") || exp.contains("88")
            || exp.contains("90") || exp.contains("95")
            || exp.contains("97") || exp.contains("101")
            || exp.contains("102") || exp.contains("110")
            || exp.contains("111") || exp.contains("112")
            || exp.contains("114") || exp.contains("51")
            || exp.contains("122") || exp.contains("123");
    }

    public static boolean hasRemoveOrderEntryException(String exp) {
        return exp.contains("87");
    }

    public static boolean hasExceptionSupply(String exp) {
        // Includes every code checked by hasException plus five more, so any text that passes
        // hasException also passes this check.
        return hasException(exp) || exp.contains("85")
            || exp.contains("86") || exp.contains("93")
            || exp.contains("103") || exp.contains("96");
    }

    public static boolean removeException(String exp) {
        return exp.contains("83") || exp.contains("84") || exp.contains("85") || exp.contains("86");
    }

    public static Set<Long> setStringParseLong(Set<String> sets) {
        // Each entry must be decimal text. A non-numeric entry makes Long.valueOf throw
        // NumberFormatException, and no partial result is returned.
        Set<Long> setLong = new HashSet<Long>(sets.size());
        for (String set : sets) {
            setLong.add(Long.valueOf(set));
        }
        return setLong;
    }

    /**
     * 10^13, the upper limit of quantity for a generated bill.
     */
    private static final BigDecimal MAX_QTY = new BigDecimal("10000000000000"); // 10万亿

    /**
     * 判断单位数量超出单据最大长度
     */
    public static boolean isExceededQty(BigDecimal qty) {
        // Quantities equal to or above the limit count as exceeded. A null quantity is read as
        // zero and never exceeds.
        return MAX_QTY.compareTo(qty == null ? BigDecimal.ZERO : qty) <= 0;
    }

    /**
     * 计算是否是计划订单扩展实体，沿父实体链逐级向上查找
     * 
     * @param entityId 实体编码
     */
    public static boolean isPlanOrderExtendEntity(String entityId) {
        // Looks the entity up by its number in the metadata database and then follows its parent
        // chain by id. The entity itself is never compared with the plan-order id, only its
        // ancestors are.
        String oql = "select fparentid from T_META_ENTITYDESIGN where fnumber = ?";
        try (DataSet dataSet =
            DB.queryDataSet(MPSUtil.class.getSimpleName(), DBRoute.meta, oql, new Object[] {entityId});) {
            // An unknown entity number gives false.
            if (!dataSet.hasNext()) {
                return false;
            }
            Row row = dataSet.next();
            String fparentid = row.getString("fparentid");
            return isPlanOrderExtendEntityById(fparentid);
        }
    }

    /**
     * Each level runs one metadata query and calls itself for the parent. The DataSet of each
     * level stays open until the deeper call returns.
     */
    private static boolean isPlanOrderExtendEntityById(String id) {
        // A blank parent id means the top of the chain was reached without finding the plan-order
        // entity.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(id)) {
            return false;
        }
        // 计划订单实体
        if ("266JL+3OF5U=".equalsIgnoreCase(id)) {
            return true;
        }
        String oql = "select fparentid from T_META_ENTITYDESIGN where fid = ?";
        try (DataSet dataSet =
            DB.queryDataSet(MPSUtil.class.getSimpleName(), DBRoute.meta, oql, new Object[] {id});) {
            if (!dataSet.hasNext()) {
                return false;
            }
            Row row = dataSet.next();
            String fparentid = row.getString("fparentid");
            return isPlanOrderExtendEntityById(fparentid);
        }
    }

    public static RowData createCollaborateSupplyByRequire(IMPSEnvProvider ctx, RequireRowData require, Object billId,
        Object billNum) {
        ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
        SupplymentDataTable supplyDatas = resDataModel.getSupply().getTable();
        // The new row shares the supply table's source data and column index but has its own value
        // array, sized to the column count and filled with nulls. It is created with row index -1.
        RowData supply = new RowData(supplyDatas.getSrcDatas(), supplyDatas.getColIdx(),
            new Object[supplyDatas.getColIdx().size()], -1, ResType.SUPPLY);

        supply.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("新建协同计划单",
            "MPSUtil_0", "mmc-mps-mservice"));
        supply.update(DefaultField.SupplyField.BILL_ENTITY.getName(),
            resDataModel.getRequire().getOutputCollaborativeorder());

        // 使用需求的生产组织作为供给的供给组织
        supply.update(DefaultField.SupplyField.SUPPLYORGUNIT.getName(),
            require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));

        supply.update(DefaultField.SupplyField.MATERIAL.getName(),
            require.getValue(DefaultField.RequireField.MATERIAL.getName()));
        supply.update(DefaultField.SupplyField.QTY.getName(), require.getValue(DefaultField.RequireField.QTY.getName()));
        supply.update(DefaultField.SupplyField.DATE.getName(),
            require.getValue(DefaultField.RequireField.DATE.getName()));
        supply.update(DefaultField.SupplyField.BILLID.getName(), billId);
        supply.update(DefaultField.SupplyField.BILLNUMBER.getName(), billNum);
        // The new supply is marked as already occupied because it is created for this requirement.
        supply.update(DefaultField.SupplyField.__IS_OCCUPIED__.getName(), true);
        supply.update(DefaultField.SupplyField.SUPPLYOPERATOR.getName(),
            require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
        supply.update(DefaultField.SupplyField.SUPPLANTAG.getName(),
            require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()));
        supply.update(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(),
            require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
        supply.update(DefaultField.SupplyField.TRACKNUMBER.getName(),
            require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
        supply.update(DefaultField.SupplyField.PROJECTNUMBER.getName(),
            require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
        supply.update(DefaultField.SupplyField.PLANSCOPE.getName(),
            require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
        // 存入供给订单本次计算明确的供给组织
        supply.update(DefaultField.SupplyField.INNERSUPPLYORG.getName(),
            require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        return supply;
    }

    public static boolean isTransferRequire(Set<String> requireOrgs, String supplyOrgId, RequireRowData require) {
        // A supply organisation outside the planned requirement organisations stops the transfer.
        // Code 82 is appended to the requirement's exception message and number.
        if (!requireOrgs.contains(supplyOrgId)) {
            String msg = MPSUtil.appendExceptionMsg(
                require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_82.getName());
            require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);

            String num = MPSUtil.appendExceptionNumber(
                require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_82.getCode());
            require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);

            return false;
        }
        // The chain holds every organisation the requirement has passed through, each wrapped as
        // @id@. Wrapping makes "@12@" not match inside "@123@". A supply organisation already in
        // the chain would form a loop, so code 89 is recorded and the transfer stops.
        String rc = (String)require.getValue(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName());
        if (rc != null && rc.contains(getWrapOrgId(supplyOrgId))) {
            String msg = MPSUtil.appendExceptionMsg(
                require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()), ExceptionInfo.CODE_89.getName());
            require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);

            String num = MPSUtil.appendExceptionNumber(
                require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ExceptionInfo.CODE_89.getCode());
            require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
            return false;
        }
        return true;
    }

    public static boolean transferRequire(Set<String> requireOrgs, Object originRequireOrg, String supplyOrgId,
        RowData supply, RequireRowData require, RequireRowData transfer, DataBalanceTable detailTbl) {
        // The checks in isTransferRequire run first, and they may already have written exception
        // codes onto the requirement.
        if (!isTransferRequire(requireOrgs, supplyOrgId, require)) {
            return false;
        }
        String rc = (String)require.getValue(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName());
        // The first transfer starts the chain from the requirement's production organisation.
        // Every hop then appends the supply organisation after a \001 separator, for example
        // "@100@\001@200@".
        if (rc == null) {
            rc = getWrapOrgId(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        }
        rc += "\001" + getWrapOrgId(supplyOrgId);
        // The ORIGIN_* fields are only filled while still empty. After several transfers they
        // still point to the first source bill and not to the intermediate collaborative orders.
        if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTITY.getName()) == null) {
            transfer.update(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(),
                transfer.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
        }
        if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLID.getName()) == null) {
            transfer.update(DefaultField.RequireField.ORIGIN_BILLID.getName(),
                transfer.getValue(DefaultField.RequireField.BILLID.getName()));
        }
        if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName()) == null) {
            transfer.update(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(),
                transfer.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
        }
        if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName()) == null) {
            transfer.update(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(),
                transfer.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
        }
        if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName()) == null) {
            transfer.update(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(),
                transfer.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
        }

        // The copied requirement now belongs to the organisation that supplies it. Its supply
        // organisation is cleared so it can be decided again, and its bill reference moves to the
        // new collaborative supply.
        transfer.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(),
            require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
        transfer.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), null);
        transfer.update(DefaultField.RequireField.BILLID.getName(),
            supply.getValue(DefaultField.SupplyField.BILLID.getName()));
        transfer.update(DefaultField.RequireField.BILLNUMBER.getName(),
            supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
        // Entry id and sequence are cleared because the new owning bill has no matching entry yet.
        transfer.update(DefaultField.RequireField.BILLENTRYID.getName(), null);
        transfer.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), null);
        transfer.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
            ResManager.loadKDString("协同计划订单", "MPSUtil_3", "mmc-mps-mservice"));
        transfer.update(DefaultField.RequireField.BILL_ENTITY.getName(),
            supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
        updateTransferRequire(transfer, require, rc, originRequireOrg);
        return true;
    }

    public static void updateTransferRequire(RequireRowData transfer, RequireRowData require, String rc,
        Object originRequireOrg) {
        // 清空物料属性，以便重新获取
        transfer.update(DefaultField.RequireField.MATERIALATTR.getName(), null);
        DataBalanceUtil.clearRequireData(transfer);
        transfer.update(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName(), rc);
        transfer.update(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(), originRequireOrg);// 再次传递原始生产组织

        // The source requirement's own supply strategy becomes the demand-side strategy of the
        // transferred requirement.
        transfer.update(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName(),
            require.getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
        transfer.update(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName(),
            require.getValue(DefaultField.RequireField.ADJUST_SOURCE_BILLNO.getName()));
        transfer.update(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName(),
            require.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()));
        transfer.update(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName(),
            require.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()));
        transfer.update(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName(),
            require.getValue(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName()));
        // In-storage organisation, warehouse and shipping data, plan scope and plan mode are only
        // passed on under the inventory supply strategy.
        if (BillSupplyStrategy.INVENTORY.getValue()
            .equals(require.getString(DefaultField.RequireField.SUPPLY_STRATEGY.getName()))) {
            transfer.update(DefaultField.RequireField.IN_STORAGE_ORG.getName(),
                require.getValue(DefaultField.RequireField.IN_STORAGE_ORG.getName()));
            transfer.update(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName(),
                require.getValue(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName()));
            transfer.update(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName(),
                require.getValue(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName()));
            transfer.update(DefaultField.RequireField.DEMANDPLANSCOPE.getName(),
                require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
            transfer.update(DefaultField.RequireField.DEMAND_PLANMODE.getName(),
                require.getValue(DefaultField.RequireField.PLANMODE.getName()));
        }
    }

    private static String getWrapOrgId(Object orgId) {
        // Wraps an id as @id@, for example 100 becomes "@100@" and null becomes "@null@". This
        // keeps substring checks on the organisation chain to whole ids.
        return String.format("@%s@", orgId);
    }

    public static BigDecimal divide(IMPSEnvProvider provider, Object unitId, BigDecimal b1, BigDecimal b2) {
        // Scale and rounding come from the unit settings. A zero divisor makes BigDecimal.divide
        // throw ArithmeticException.
        UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
        return b1.divide(b2, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
    }

    public static BigDecimal divide(IMPSEnvProvider provider, Object unitId, BigDecimal b1, BigDecimal b2,
        RoundingMode roundingMode) {
        UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
        // The scale still comes from the unit, but the caller's rounding mode replaces the unit's
        // rounding type.
        return b1.divide(b2, unitPrecisionParam.scale, roundingMode);
    }

    public static BigDecimal multiply2(IMPSEnvProvider provider, Object unitId, BigDecimal b1, BigDecimal b2) {
        UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
        // The full product is computed first and then rounded once to the unit's scale and mode.
        return b1.multiply(b2).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
    }

    public static String subExceptionMsg(String msg) {
        // Messages longer than 250 characters keep only their first 250. A null message is
        // returned as null.
        if (msg != null && msg.length() > 250) {
            msg = msg.substring(0, 250);
        }
        return msg;
    }

    public static Long getExpendBomTime(IMPSEnvProvider ctx, RowData parent) {
        // The test here reads the material attribute by field name and falls back to 10070, and it
        // treats an empty parameter map as having no settings.
        Long date = methodReplace(() -> {
            Map<String, Map<String, String>> params = ctx.getPlanBizParam();
            if (params != null) {
                int mt =
                    convert(parent.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
                Map<String, String> dateSettings = params.get(String.valueOf(mt));
                if (dateSettings != null) {
                    return true;
                }
            }
            return false;
        }, () -> getExpendBomTimeV1(ctx, parent), () -> getExpendBomTimeV0(ctx, parent));
        return date;
    }

    public static Long getExpendBomTimeV1(IMPSEnvProvider ctx, RowData parent) {
        String bomExpandSettings = ctx.getCfgValue(EnvCfgItem.BOM_EXPAND_SETTINGS);
        // The date field comes from getDateField, so the plan parameters decide between the start
        // date and the order date. When the value is missing, the plan date is used.
        Long bomTime = MPSUtil.convert(parent.getValue(MPSUtil.getDateField(ctx, parent)), ctx.getPlanDate().getTime());

        // With the GET_NOW setting, requirement dates before the plan date expand the BOM that is
        // valid on the plan date.
        if ("GET_NOW".equals(bomExpandSettings) && bomTime < ctx.getPlanDate().getTime()) {
            // 如果需求时间早于当前日期，则按照当前时间的BOM来展开
            bomTime = ctx.getPlanDate().getTime();
        }
        // The plan time offset from the context is added last, after any clamping.
        bomTime += ctx.getPlanTs();
        return bomTime;
    }

    public static Long getExpendBomTimeV0(IMPSEnvProvider ctx, RowData parent) {
        String bomExpandSettings = ctx.getCfgValue(EnvCfgItem.BOM_EXPAND_SETTINGS);
        // V0 always uses the computed start date and does not consult plan parameters.
        Long bomTime = MPSUtil.convert(parent.getValue(DefaultField.RequireField.__START_DATE__.getName()),
            ctx.getPlanDate().getTime());

        if ("GET_NOW".equals(bomExpandSettings) && bomTime < ctx.getPlanDate().getTime()) {
            // 如果需求时间早于当前日期，则按照当前时间的BOM来展开
            bomTime = ctx.getPlanDate().getTime();
        }
        bomTime += ctx.getPlanTs();
        return bomTime;
    }

    public static BillSplitStrategy getStrategy(IMPSEnvProvider ctx, RowData supply) {
        return getStrategy(ctx, supply, BillSplitStrategy.PART);
    }

    public static BillSplitStrategy getStrategy(IMPSEnvProvider ctx, RowData supply,
        BillSplitStrategy defaultStrategy) {
        // The strategy is found by the row's model id first and then by its bill entity. When
        // neither is configured, the caller's default is used (PART in the two-argument overload).
        String modelID = (String)supply.getValue(DefaultField.CommonField.__MODEL_ID__.name());
        BillSplitStrategy strategy = ctx.strategys().get(modelID);
        if (strategy == null) {
            modelID = (String)supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName());
            strategy = ctx.strategys().get(modelID);
            if (strategy == null) {
                strategy = defaultStrategy;
            }
        }
        return strategy;
    }

    public static BillSplitStrategy getStrategy(IMPSEnvProvider ctx, Map<String, Object> supply) {
        return getStrategy(ctx, supply, BillSplitStrategy.NONE);
    }

    public static BillSplitStrategy getStrategy(IMPSEnvProvider ctx, Map<String, Object> supply,
        BillSplitStrategy defaultStrategy) {
        // The map form uses the supply bill type and then the supplybillf7 value as keys. Its
        // short overload defaults to NONE, not PART.
        String modelID = (String)supply.get("supplybilltype");
        BillSplitStrategy strategy = ctx.strategys().get(modelID);
        if (strategy == null) {
            modelID = (String)supply.get("supplybillf7");
            strategy = ctx.strategys().get(modelID);
            if (strategy == null) {
                strategy = defaultStrategy;
            }
        }
        return strategy;
    }

    public static boolean isV1Supported(IMPSEnvProvider ctx, int mt) {
        // Returns true only when the parameter map exists, is not empty and has an entry for this
        // material attribute. calcDate uses this test to choose V1.
        Map<String, Map<String, String>> params = ctx.getPlanBizParam(); // 使用物料属性级参数
        if (params != null && !params.isEmpty()) {
            Map<String, String> dateSettings = params.get(String.valueOf(mt));
            if (dateSettings != null) {
                return true;
            }
        }
        return false;
    }

    public static void methodReplace(Supplier<Boolean> tester, VoidWorker newImpl, VoidWorker oldImpl) {
        // The tester runs exactly once, and exactly one of the two implementations runs after it.
        if (tester.get()) {
            newImpl.work();
        } else {
            oldImpl.work();
        }
    }

    public static <T> T methodReplace(Supplier<Boolean> tester, Supplier<T> newImpl, Supplier<T> oldImpl) {
        // Same selection as the void form, but returns the result of whichever supplier runs.
        if (tester.get()) {
            return newImpl.get();
        } else {
            return oldImpl.get();
        }
    }

    public static String getDateField(IMPSEnvProvider ctx, RowData row) {
        Map<String, Map<String, String>> params = ctx.getPlanBizParam();
        Map<String, String> dateSettings = null;
        // Without plan parameters, or without an entry for the row's material attribute (10070
        // when unset), the start date is used.
        String dateField4Start = DefaultField.RequireField.__START_DATE__.getName(); // 获取展开日期
        if (params != null) {
            int mt =
                convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()), Integer.valueOf(10070));
            dateSettings = params.get(String.valueOf(mt));
            if (dateSettings != null) {
                // "cdatefrom" = "A" selects the start date. Any other value, including a missing
                // one, selects the order date.
                dateField4Start = "A".equals(dateSettings.get("cdatefrom"))
                    ? DefaultField.RequireField.__START_DATE__.getName() // 计算开始日期
                    : DefaultField.RequireField.__ORDER_DATE__.getName(); // 下单日期
            }
        }
        return dateField4Start;
    }

    /**
     * 按属性类型为单据字段赋值，基础资料属性包装为基础资料对象
     *
     * @param bill 单据
     * @param entityType 单据实体类型
     * @param key 字段标识
     * @param value 字段值
     */
    public static void setDynamicObjValue(DynamicObject bill, EntityType entityType, String key, Object value) {
        // Keys the entity type does not know are ignored without error. The value is first
        // converted to the property type, or to the key type of a complex property.
        IDataEntityProperty property = entityType.findProperty(key);
        if (property != null) {
            Object rev = convert(value, property);
            if (property instanceof BasedataProp) {
                BasedataProp propType = (BasedataProp)property;
                String baseEntityId = propType.getBaseEntityId();
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(baseEntityId)) {
                    // Base-data fields are given a new empty object of the referenced entity with
                    // only its id set, not a loaded record. Without a base entity id the converted
                    // value is set directly.
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                    obj.set("id", rev);
                    bill.set(key, obj);
                } else {
                    bill.set(key, rev);
                }
            } else {
                bill.set(key, rev);
            }
        }
    }

}
