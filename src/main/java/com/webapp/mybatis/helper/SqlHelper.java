/*
 * Builds the SQL condition fragments that Where chains together, keeping every value out of the
 * text. Each value is stored in the caller's sorted parameter map under "param"+N, and the
 * fragment gets a MyBatis placeholder such as #{tp.param3} in its place. N is taken from the map's
 * current size, so the keys stay param0 to param(size-1) only while entries are added through
 * these helpers, one per value and never removed. all picks the fragment builder from the operator
 * and checks the value count. Keywords and operators are written through the toString of Keys and
 * Where.Op.
 */
package com.webapp.mybatis.helper;

import com.alibaba.fastjson.JSONObject;
import com.webapp.mybatis.helper.Where.Op;
import com.webapp.mybatis.helper.Where.Order;
import com.webapp.utils.string.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class SqlHelper {

    protected enum Like {
        LEFT, RIGHT, ALL
    }

    protected enum AndOr {
        AND, OR
    }

    protected enum Keys {
        ORDER("ORDER BY"), LIMIT("LIMIT");

        private String keys;

        Keys(String keys) {
            this.keys = keys;
        }

        @Override
        public String toString() {
            return keys;
        }
    }

    /**
     * Renders offset,count after the keyword, e.g. limits(20, 10) gives "LIMIT 20,10".
     */
    protected static String limits(int index, int count) {
        return String.format("%1$s %2$s,%3$s", Keys.LIMIT, index, count);
    }

    /**
     * The joined names share one direction, e.g. DESC gives "ORDER BY <names> DESC"; the names go
     * into the SQL text as given and are not bound as parameters.
     */
    protected static String orderBy(Order order, String... name) {
        String names = Utils.split(Arrays.asList(name));
        return String.format("%1$s %2$s %3$s", Keys.ORDER, names, order.name());
    }

    /**
     * min is registered before max, so they take consecutive indexes: with three params already in
     * the map, the result is "name BETWEEN #{tp.param3} AND #{tp.param4}".
     */
    protected static String between(SortedMap<String, Object> params, String name, Object min, Object max) {
        String preMin = handle(params, min);
        String preMax = handle(params, max);
        return String.format("%1$s %2$s %3$s AND %4$s", name, Op.BETWEEN, preMin, preMax);
    }

    /**
     * Each value gets its own placeholder, and the placeholders are comma-joined inside the
     * parentheses; an empty vals array yields "name IN ()".
     */
    protected static String in(
            SortedMap<String, Object> params, String name, boolean isNot, Object... vals) {
        String[] preVals = handleArray(params, vals);
        return String.format("%1$s %2$s (%3$s)", name, isNot ? Op.NIN : Op.IN, StringUtils.join(preVals, ","));
    }

    protected static String like(SortedMap<String, Object> params, String name, boolean isNot, Like like, Object val) {
        val = handleLike(params, val, like);
        return String.format("%1$s %2$s %3$s", name, isNot ? Op.NLike : Op.LIKE, val);
    }

    /**
     * Rewrites the model's values into placeholders first, then emits key=placeholder pairs joined
     * by AND, with each key passed through Utils.toSnake; an empty model returns an empty string,
     * which Where.addAnd drops.
     */
    protected static <T> String where(SortedMap<String, Object> params, JSONObject model) {
        handleModel(params, model);
        List<String> data = new ArrayList<>();
        model.forEach((key, val) -> data.add(String.format("%1$s=%2$s", Utils.toSnake(key), val)));
        return StringUtils.join(data, " AND ");
    }

    /**
     * No spaces are added, so EQ on age gives "age=#{tp.param0}".
     */
    protected static String where(SortedMap<String, Object> params, String name, Op op, Object val) {
        val = handle(params, val);
        return String.format("%1$s%2$s%3$s", name, op, val);
    }

    protected static String where(String name, Op op) {
        return String.format("%1$s %2$s", name, op);
    }

    /**
     * BETWEEN needs exactly two values and the plain comparisons need exactly one; the IS NULL
     * forms ignore vals, and the LIKE forms use only vals[0], with wildcards on both sides.
     */
    protected static String all(SortedMap<String, Object> params, String name, Op op, Object... vals) {
        String where = "";
        if (op.equals(Op.BETWEEN)) {
            if (vals.length != 2) {
                throw new RuntimeException("Parameter number is not correct");
            }
            where = between(params, name, vals[0], vals[1]);
        } else if (op.equals(Op.ISNULL) || op.equals(Op.NISNULL)) {
            where = where(name, op);
        } else if (op.equals(Op.IN) || op.equals(Op.NIN)) {
            where = in(params, name, op.equals(Op.NIN), vals);
        } else if (op.equals(Op.LIKE) || op.equals(Op.NLike)) {
            where = like(params, name, op.equals(Op.NLike), Like.ALL, vals[0]);
        } else {
            if (vals.length != 1) {
                throw new RuntimeException("Parameter number is not correct");
            }
            where = where(params, name, op, vals[0]);
        }
        return where;
    }

    private static String param = "param";

    /**
     * Indexes start at the map's size before the loop, so vals {a, b} on a map of size 1 become
     * param1 and param2.
     */
    private static String[] handleArray(SortedMap<String, Object> params, Object... vals) {
        String[] result = new String[vals.length];
        int count = params.size();
        for (int i = 0; i < vals.length; i++) {
            int index = i + count;
            params.put(param + index, vals[i]);
            result[i] = prepare(index);
        }
        return result;
    }

    private static String handle(SortedMap<String, Object> params, Object val) {
        int index = params.size();
        params.put(param + index, val);
        return prepare(index);
    }

    /**
     * Mutates json in place: each value is moved into params and replaced by its placeholder, and
     * the counter advances once per entry in iteration order.
     */
    private static JSONObject handleModel(SortedMap<String, Object> params, JSONObject json) {
        int count = params.size();
        AtomicInteger index = new AtomicInteger(count);
        json.forEach((key, val) -> {
            params.put(param + index.get(), val);
            json.put(key, prepare(index.getAndIncrement()));
        });
        return json;
    }

    /**
     * The raw value is put first and then overwritten under the same key with its wildcard form:
     * for "ab", LEFT stores "ab%", RIGHT stores "%ab" and ALL stores "%ab%".
     */
    private static String handleLike(SortedMap<String, Object> params, Object val, Like like) {
        int index = params.size();
        params.put(param + index, val);
        if (like.equals(Like.LEFT)) {
            params.put(param + index, String.format("%1$s%2$s", val, "%"));
        }
        if (like.equals(Like.RIGHT)) {
            params.put(param + index, String.format("%1$s%2$s", "%", val));
        }
        if (like.equals(Like.ALL)) {
            params.put(param + index, String.format("%1$s%2$s%3$s", "%", val, "%"));
        }
        return prepare(index);
    }

    /**
     * The prefix comes from Where.PARAM_NAME, so Where.addWhere and toPlainSql search for the same
     * placeholder text built here.
     */
    private static String prepare(int index) {
        return String.format("#{%1$s.param%2$s}", Where.PARAM_NAME, index);
    }
}
