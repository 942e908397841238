/*
 * Checks MPSUtil's quantity rules against hand-worked numbers. These cover yield gross-up or
 * scaling, scrap by rate formula "A" or "B" plus fixed loss, and mapping formulas with precedence
 * and decimals. A dynamic proxy stands in for the environment, and BOM rows are built with only
 * the three scrap columns.
 */
package kd.mmc.mps.mservice.planengine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.BOMField;
import kd.mmc.mps.mservice.planengine.fomula.ExprContext;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.wrapper.FieldMapping;

/** The quantity rules of yield and scrap, for a unit of precision 2 rounded half up. */
class MPSUtilQtyRulesTest {

    /** An environment that knows only the unit precision and whether scrap is calculated. */
    private static IMPSEnvProvider env(boolean scrap) {
        // Unit id 1, passed by every calcYield call, maps to "2". The class comment reads this
        // setup as precision 2, rounded half up.
        Map<Integer, String> unit = new HashMap<>();
        unit.put(1, "2");
        unit.put(2, "1");
        // Every call except getUnit answers the scrap switch as a Boolean. A call expecting
        // another type would fail its cast.
        return (IMPSEnvProvider) Proxy.newProxyInstance(IMPSEnvProvider.class.getClassLoader(),
            new Class<?>[] {IMPSEnvProvider.class}, (p, m, a) -> "getUnit".equals(m.getName()) ? unit : scrap);
    }

    private static RowData bomEntry(String formula, String rate, String fixed) {
        Map<String, Integer> cols = new HashMap<>();
        cols.put(BOMField.WASTAGERATEFORMULA.getName(), 0);
        cols.put(BOMField.CHILDSCRAPRATE.getName(), 1);
        cols.put(BOMField.CHILDFIXEDSCRAP.getName(), 2);
        // Column indexes 0 to 2 carry the formula, rate and fixed scrap. Rate and fixed are parsed
        // from text to BigDecimal.
        return new RowData(null, cols, new Object[] {formula, new BigDecimal(rate), new BigDecimal(fixed)}, 0, null);
    }

    private static void same(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "125.00" matches 125 or 125.000.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void yieldGrossesUpTheNeedOrScalesTheOutput() {
        BigDecimal hundred = new BigDecimal("100");
        // 80 is read as 80 %, 0.8 as it stands; no yield counts as 1.
        same("125.00", MPSUtil.calcYield(new BigDecimal("80"), 1L, hundred, env(false), false));
        same("125.00", MPSUtil.calcYield(new BigDecimal("0.8"), 1L, hundred, env(false), false));
        // With the last flag true the output is scaled, not grossed up: 100 × 0.8 = 80.
        same("80.00", MPSUtil.calcYield(new BigDecimal("0.8"), 1L, hundred, env(false), true));
        // 25 / 0.75 = 33.333…, cut to two places: 33.33.
        same("33.33", MPSUtil.calcYield(new BigDecimal("0.75"), 1L, new BigDecimal("25"), env(false), false));
        // A null yield leaves 100 unchanged.
        same("100.00", MPSUtil.calcYield(null, 1L, hundred, env(false), false));
    }

    @Test
    void scrapAddsTheRateAndTheFixedLossOnlyWhenSwitchedOn() {
        BigDecimal hundred = new BigDecimal("100");
        // B: qty x (1 + rate) + fixed; A: qty / (1 - rate) + fixed.
        same("107.00", MPSUtil.calScrapRation(env(true), hundred, bomEntry("B", "0.05", "2")));
        // 100 / 0.95 = 105.263…, plus 2 gives 107.263…, which rounds to 107.26.
        same("107.26", MPSUtil.calScrapRation(env(true), hundred, bomEntry("A", "0.05", "2")));
        // With scrap off, the quantity comes back unchanged, even with rate and fixed loss set.
        same("100", MPSUtil.calScrapRation(env(false), hundred, bomEntry("B", "0.05", "2")));
    }

    @Test
    void mappingFormulaKeepsEveryOperationAndItsDecimals() {
        FieldMapping m = new FieldMapping();
        Map<String, Object> require = new HashMap<>();
        require.put("QTY", new BigDecimal("10"));
        ExprContext ctx = new ExprContext();
        ctx.addPreDefinedParam("requireData", require);
        // Left to right, the decimal kept: 10 - 2 - 3 + 0.5.
        MPSUtil.parseFormula(m, "@requireData.#qty - 2 - 3 + 0.5", new StringBuilder());
        // "#qty" finds the "QTY" key, so the lookup ignores case. 10 - 2 - 3 + 0.5 = 5.5.
        same("5.5", (BigDecimal) m.getValueFormula().execute(ctx));
        // * binds tighter than +, along a chain too: 2 + 60.
        MPSUtil.parseFormula(m, "2 + 3 * 4 * 5", new StringBuilder());
        same("62", (BigDecimal) m.getValueFormula().execute(ctx));
    }
}
