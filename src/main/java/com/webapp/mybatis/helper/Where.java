package com.webapp.mybatis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.webapp.mybatis.helper.SqlHelper.AndOr;
import com.webapp.mybatis.helper.SqlHelper.Keys;
import com.webapp.mybatis.helper.SqlHelper.Like;

import java.text.DateFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public final class Where {

    /**
     * Prefix inside every placeholder, #{tp.paramN}; SqlHelper.prepare builds it, and addWhere and
     * toPlainSql search for it.
     */
    protected static final String PARAM_NAME = "tp";

    /**
     * Bound values keyed param0, param1 and so on; SqlHelper takes the next index from this map's
     * size.
     */
    private SortedMap<String, Object> tp = new TreeMap<>();

    public SortedMap<String, Object> getParams() {
        return tp;
    }

    /**
     * Conditions, each stored with a leading " AND " or " OR "; toBaseSql strips the first
     * connector.
     */
    private StringBuffer where = new StringBuffer();
    /**
     * ORDER BY and LIMIT text is kept apart, so it is emitted after the conditions whatever order
     * the calls came in.
     */
    private StringBuffer orderLimit = new StringBuffer();

    private Where() {
    }

    private Where(String where) {
        this.where.append(where);
    }

    public static Where of() {
        return new Where();
    }

    public static Where of(String name, Op op, Object... vals) {
        Where w = of();
        return w.addAnd(SqlHelper.all(w.tp, name, op, vals));
    }

    /**
     * Round-trips the model through fastjson to get a property map; the resulting equality
     * conditions are ANDed together.
     */
    public static <T> Where of(T model) {
        Where w = of();
        JSONObject json = JSON.parseObject(JSON.toJSONString(model));
        return w.addAnd(SqlHelper.where(w.tp, json));
    }

    public enum Order {
        DESC, ASC
    }

    public enum Op {

        EQ("="), NEQ("!="), GT(">"), GTE(">="), LT("<"), LTE("<="), LIKE("LIKE"), NLike("NOT LIKE"),
        IN("IN"), NIN("NOT IN"), ISNULL("IS NULL"), NISNULL("IS NOT NULL"), BETWEEN("BETWEEN");

        private String op;

        Op(String op) {
            this.op = op;
        }

        @Override
        public String toString() {
            return op;
        }

        /**
         * Matches the SQL text rather than the enum name and upper-cases the argument: "not like"
         * gives NLike, while "eq" gives null; a null argument throws NullPointerException.
         */
        public static Op of(String op) {
            for (Op ofOp : values()) {
                if (ofOp.op.equals(op.toUpperCase())) {
                    return ofOp;
                }
            }
            return null;
        }
    }

    /**
     * An empty fragment is skipped, so no dangling connector is written.
     */
    private Where addAnd(String cnd) {
        if (StringUtils.isNotEmpty(cnd)) {
            where.append(String.format(" %1$s %2$s", AndOr.AND.name(), cnd));
        }
        return this;
    }

    private Where addOr(String cnd) {
        if (StringUtils.isNotEmpty(cnd)) {
            where.append(String.format(" %1$s %2$s", AndOr.OR.name(), cnd));
        }
        return this;
    }

    public Where and(String name, Op op, Object... vals) {
        return addAnd(SqlHelper.all(tp, name, op, vals));
    }

    public Where andBetween(String name, Object min, Object max) {
        return addAnd(SqlHelper.between(tp, name, min, max));
    }

    public Where andEq(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.EQ, val));
    }

    public Where andNotEq(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.NEQ, val));
    }

    public Where andGT(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.GT, val));
    }

    public Where andGTE(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.GTE, val));
    }

    public Where andLT(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.LT, val));
    }

    public Where andLTE(String name, Object val) {
        return addAnd(SqlHelper.where(tp, name, Op.LTE, val));
    }

    public Where andIn(String name, Object... vals) {
        return addAnd(SqlHelper.in(tp, name, false, vals));
    }

    public Where andNotIn(String name, Object... vals) {
        return addAnd(SqlHelper.in(tp, name, true, vals));
    }

    public Where andIsNull(String name) {
        return addAnd(SqlHelper.where(name, Op.ISNULL));
    }

    public Where andIsNotNull(String name) {
        return addAnd(SqlHelper.where(name, Op.NISNULL));
    }

    public Where andLike(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, false, Like.ALL, val));
    }

    public Where andNotLike(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, true, Like.ALL, val));
    }

    public Where andLikeL(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, false, Like.LEFT, val));
    }

    public Where andNotLikeL(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, true, Like.LEFT, val));
    }

    public Where andLikeR(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, false, Like.RIGHT, val));
    }

    public Where andNotLikeR(String name, String val) {
        return addAnd(SqlHelper.like(tp, name, true, Like.RIGHT, val));
    }


    public Where or(String name, Op op, Object... vals) {
        return addOr(SqlHelper.all(tp, name, op, vals));
    }

    public Where orBetween(String name, Object min, Object max) {
        return addOr(SqlHelper.between(tp, name, min, max));
    }

    public Where orEq(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.EQ, val));
    }

    public Where orNotEq(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.NEQ, val));
    }

    public Where orGT(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.GT, val));
    }

    public Where orGTE(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.GTE, val));
    }

    public Where orLT(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.LT, val));
    }

    public Where orLTE(String name, Object val) {
        return addOr(SqlHelper.where(tp, name, Op.LTE, val));
    }

    public Where orIn(String name, Object... vals) {
        return addOr(SqlHelper.in(tp, name, false, vals));
    }

    public Where orNotIn(String name, Object... vals) {
        return addOr(SqlHelper.in(tp, name, true, vals));
    }

    public Where orIsNull(String name) {
        return addOr(SqlHelper.where(name, Op.ISNULL));
    }

    public Where orIsNotNull(String name) {
        return addOr(SqlHelper.where(name, Op.NISNULL));
    }

    public Where orLike(String name, String val) {
        return addOr(SqlHelper.like(tp, name, false, Like.ALL, val));
    }

    public Where orNotLike(String name, String val) {
        return addOr(SqlHelper.like(tp, name, true, Like.ALL, val));
    }

    public Where orLikeL(String name, String val) {
        return addOr(SqlHelper.like(tp, name, false, Like.LEFT, val));
    }

    public Where orNotLikeL(String name, String val) {
        return addOr(SqlHelper.like(tp, name, true, Like.LEFT, val));
    }

    public Where orLikeR(String name, String val) {
        return addOr(SqlHelper.like(tp, name, false, Like.RIGHT, val));
    }

    public Where orNotLikeR(String name, String val) {
        return addOr(SqlHelper.like(tp, name, true, Like.RIGHT, val));
    }


    /**
     * Copies the wrap's values into this tp at indexes offset by this map's size, rewrites the
     * wrap's text to match and stores it back in wrap.where; wrap.tp itself is left unchanged.
     */
    private Where addWhere(Where wrap) {
        String wrapWhere = wrap.where.toString();
        SortedMap<String, Object> wrapParam = wrap.tp;
        int count = tp.size();
        AtomicInteger index = new AtomicInteger(wrapParam.size());
        //shift the wrapped param indexes past this where's params, the highest first
        while (index.get() > 0) {
            // Going from the highest index down keeps a renamed placeholder from being renamed
            // again. With count 2 and wrap params 0..2, param2 becomes param4 before param0
            // becomes param2. Going upward instead, param0 would turn into param2 and then be
            // moved on to param4 along with the original param2.
            String key = "param" + index.decrementAndGet();
            String replace = "param" + (index.get() + count);
            tp.put(replace, wrapParam.get(key));
            wrapWhere = wrapWhere.replace(String.format("#{%1$s.%2$s}", PARAM_NAME, key),
                    String.format("#{%1$s.%2$s}", PARAM_NAME, replace));
        }
        wrap.where = new StringBuffer(wrapWhere);
        return wrap;
    }

    /**
     * Any ORDER BY or LIMIT on the wrap ends up inside the parentheses too, since toWrapSql
     * includes it; an empty result adds nothing.
     */
    private Where addWrap(AndOr andOr, Where wrap) {
        String wrapSql = addWhere(wrap).toWrapSql();
        if (StringUtils.isNotEmpty(wrapSql)) {
            where.append(String.format(" %1$s (%2$s)", andOr.name(), wrapSql));
        }
        return this;
    }

    public Where andWrap(Where wrap) {
        return addWrap(AndOr.AND, wrap);
    }

    public Where orWrap(Where wrap) {
        return addWrap(AndOr.OR, wrap);
    }

    private Where addOrderLimit(String cnd) {
        String order = Keys.ORDER.toString();
        // A second ORDER BY is merged into the first rather than repeated, and is placed before
        // any LIMIT: with " ORDER BY a ASC LIMIT 0,10", adding "ORDER BY b DESC" gives " ORDER BY
        // a ASC, b DESC LIMIT 0,10".
        if (cnd.startsWith(order) && orderLimit.indexOf(order) >= 0) {
            int limit = orderLimit.indexOf(" " + Keys.LIMIT);
            orderLimit.insert(limit < 0 ? orderLimit.length() : limit, cnd.replaceFirst(order, ","));
            return this;
        }
        // Everything else is appended in call order.
        orderLimit.append(" " + cnd);
        return this;
    }

    public Where order(String... name) {
        return addOrderLimit(SqlHelper.orderBy(Order.ASC, name));
    }

    public Where order(Order order, String... name) {
        return addOrderLimit(SqlHelper.orderBy(order, name));
    }

    /**
     * The offset defaults to 0, giving "LIMIT 0,count".
     */
    public Where limit(int count) {
        return addOrderLimit(SqlHelper.limits(0, count));
    }

    public Where limit(int index, int count) {
        return addOrderLimit(SqlHelper.limits(index, count));
    }

    private String toBaseSql() {
        String sql = where.toString().trim();
        if (StringUtils.isNotEmpty(sql)) {
            // Drops only the leading connector, e.g. " AND a=#{tp.param0} OR b=#{tp.param1}"
            // becomes "WHERE a=#{tp.param0} OR b=#{tp.param1}", followed by the order/limit tail.
            if (sql.startsWith(AndOr.AND.toString())) {
                sql = sql.replaceFirst(AndOr.AND.toString(), "").trim();
            } else if (sql.startsWith(AndOr.OR.toString())) {
                sql = sql.replaceFirst(AndOr.OR.toString(), "").trim();
            }
            return String.format("WHERE %1$s %2$s", sql, orderLimit.toString().trim());
        } else {
            // Without conditions no WHERE keyword is written, only the ORDER BY/LIMIT tail, which
            // may be empty.
            return orderLimit.toString().trim();
        }
    }

    private String toWrapSql() {
        String sql = toBaseSql();
        // Only the keyword is removed, leaving a leading space that ends up inside addWrap's
        // parentheses.
        if (sql.startsWith("WHERE")) {
            sql = sql.replaceFirst("WHERE", "");
        }
        return sql;
    }

    public String toSql() {
        return toBaseSql();
    }

    public String toPlainSql() {
        String sql = toBaseSql();
        // Placeholders include the closing brace, so param1 never matches inside param10, and the
        // map's string order (param1, param10, param2) does no harm.
        for (String key : tp.keySet()) {
            String val = fmt(tp.get(key));
            sql = sql.replace(String.format("#{%1$s.%2$s}", PARAM_NAME, key), val);
        }
        return sql;
    }

    private static DateFormat df = DateFormat.getDateTimeInstance();

    /**
     * Dates are quoted and use the default locale's date-time format. Strings are quoted, with
     * embedded single quotes doubled. Anything else, numbers and null included, goes in through
     * String.format, so null becomes the text null.
     */
    private static String fmt(Object val) {
        if (val instanceof Date) {
            return String.format("'%s'", df.format(val));
        } else if (val instanceof String) {
            return String.format("'%s'", ((String) val).replace("'", "''"));
        } else {
            return String.format("%s", val);
        }
    }

    /**
     * Delegates to toSql, so printing a Where shows placeholders, not values.
     */
    @Override
    public String toString() {
        return toSql();
    }
}
