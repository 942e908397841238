/*
 * Functions on the order pool's run plans. buildNeedRunStepsMap reads the plan's step canvas, kept
 * as JSON in cellsdata_tag, and lists its calculation steps in canvas order, each step class
 * mapped to whether it runs. The canvas is either an array of cells or an object holding them
 * under "cells"; a cell that is a step carries its class name under "stepclass" and may switch
 * itself off with "enable": false. Cells without a step class (links, notes) are skipped. The
 * result is the map the order check task stores, after its own changes, as the run log's
 * needrunsteps_tag; an empty canvas gives an empty map.
 *
 *   {"cells": [{"id": "n1", "stepclass": "kd.mmc.mps.calcnode.orderpool.OrderPoolOrderCheckStep"},
 *              {"id": "n2", "stepclass": "kd.mmc.mps.calcnode.orderpool.OrderPoolDataCheckStep"}]}
 */
package kd.mmc.mps.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderPoolUtils {

    private static final String CELLS_FIELD = "cellsdata_tag";

    private OrderPoolUtils() {
    }

    /**
     * 根据运行方案的步骤画布构建步骤执行标记
     *
     * @param runPlan 订单池运行方案
     * @return 步骤类名 -> 是否执行，按画布顺序
     */
    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        Map<String, Boolean> steps = new LinkedHashMap<>();
        String cellsData = runPlan.getString(CELLS_FIELD);
        if (cellsData == null || cellsData.trim().isEmpty()) {
            return steps;
        }
        Object parsed = JSON.parse(cellsData);
        JSONArray cells = null;
        if (parsed instanceof JSONArray) {
            cells = (JSONArray) parsed;
        } else if (parsed instanceof JSONObject) {
            cells = ((JSONObject) parsed).getJSONArray("cells");
        }
        if (cells == null) {
            return steps;
        }
        for (int i = 0; i < cells.size(); i++) {
            Object cell = cells.get(i);
            if (!(cell instanceof JSONObject)) {
                continue;
            }
            JSONObject obj = (JSONObject) cell;
            String stepClass = obj.getString("stepclass");
            if (stepClass == null || stepClass.trim().isEmpty()) {
                continue;
            }
            Boolean enable = obj.getBoolean("enable");
            steps.put(stepClass.trim(), enable == null || enable);
        }
        return steps;
    }
}
