/*
 * Unit tests pinning down the text Where produces: operator keywords, placeholder numbering,
 * conditions from a model's non-null properties, nested groups, ORDER BY and LIMIT, the inlined
 * form, operator lookup and the wrong-value-count error.
 */
package com.webapp.mybatis.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.webapp.mybatis.helper.Where.Op;
import com.webapp.mybatis.helper.Where.Order;

import org.junit.Test;

public class WhereTest {

    /**
     * Its camelCase properties become snake_case columns in Where.of, and a null property adds no
     * condition.
     */
    public static class User {
        private String userName;
        private Integer age;

        public String getUserName() {
            return userName;
        }

        public Integer getAge() {
            return age;
        }
    }

    @Test
    public void conditionsByOperator() {
        // Placeholders count up from param0 across the whole chain, with one for each IN value and
        // none for IS NULL or IS NOT NULL. andLike gives %x%, andLikeL gives y% and andLikeR gives
        // %z.
        Where w = Where.of("a", Op.NEQ, 1).orGTE("b", 2).and("c", Op.IN, 3, 4).orNotIn("d", 5)
                .andBetween("e", 6, 7).or("f", Op.ISNULL).andIsNotNull("g")
                .andLike("h", "x").andLikeL("i", "y").andLikeR("j", "z");
        assertEquals("WHERE a!=#{tp.param0} OR b>=#{tp.param1} AND c IN (#{tp.param2},#{tp.param3})"
                + " OR d NOT IN (#{tp.param4}) AND e BETWEEN #{tp.param5} AND #{tp.param6}"
                + " OR f IS NULL AND g IS NOT NULL AND h LIKE #{tp.param7}"
                + " AND i LIKE #{tp.param8} AND j LIKE #{tp.param9} ", w.toSql());
        assertEquals("{param0=1, param1=2, param2=3, param3=4, param4=5, param5=6, param6=7,"
                + " param7=%x%, param8=y%, param9=%z}", w.getParams().toString());
    }

    @Test
    public void conditionsFromModel() {
        User user = new User();
        user.userName = "alice";
        Where w = Where.of(user);
        assertEquals("WHERE user_name=#{tp.param0} ", w.toSql());
        assertEquals("{param0=alice}", w.getParams().toString());
        // An object whose properties are all null yields an empty string, not a bare WHERE.
        assertEquals("", Where.of(new User()).toSql());
    }

    @Test
    public void nestedGroups() {
        // Where.of() starts empty, so the first condition in the group gets no leading connective,
        // even when it is added with orEq.
        Where w = Where.of("a", Op.EQ, 1).andWrap(Where.of().orEq("b", 2).orEq("c1", 3))
                .orWrap(Where.of("d", Op.GT, 4).andIn("e", 5, 6, 7, 8, 9, 10, 11)
                        .orWrap(Where.of("f", Op.LT, 12)));
        assertEquals("WHERE a=#{tp.param0} AND ( b=#{tp.param1} OR c1=#{tp.param2} )"
                + " OR ( d>#{tp.param3} AND e IN (#{tp.param4},#{tp.param5},#{tp.param6},#{tp.param7},"
                + "#{tp.param8},#{tp.param9},#{tp.param10}) OR ( f<#{tp.param11} ) ) ", w.toSql());
        // The expected map lists keys in string order, so param10 and param11 come before param2.
        assertEquals("{param0=1, param1=2, param10=11, param11=12, param2=3, param3=4, param4=5,"
                + " param5=6, param6=7, param7=8, param8=9, param9=10}", w.getParams().toString());
        assertEquals("WHERE a=1 AND ( b=2 OR c1=3 ) OR ( d>4 AND e IN (5,6,7,8,9,10,11) OR ( f<12 ) ) ",
                w.toPlainSql());
    }

    @Test
    public void orderAndLimit() {
        assertEquals("ORDER BY age ASC LIMIT 5,10", Where.of().order("age").limit(5, 10).toSql());
        // limit(count) is written with offset 0, and one direction for several columns appears
        // only after the last column.
        assertEquals("WHERE a=#{tp.param0} ORDER BY age,id DESC LIMIT 0,3",
                Where.of("a", Op.EQ, 1).order(Order.DESC, "age", "id").limit(3).toSql());
        // A later order call still puts its term before LIMIT, and each column carries its own
        // direction.
        assertEquals("ORDER BY age ASC, id DESC LIMIT 0,3",
                Where.of().order("age").limit(3).order(Order.DESC, "id").toSql());
    }

    @Test
    public void plainSql() {
        assertEquals("WHERE name='o''b' AND age<30 ",
                Where.of("name", Op.EQ, "o'b").andLT("age", 30).toPlainSql());
    }

    @Test
    public void opOf() {
        // Lookup takes the operator's SQL text, here in lower case, and text that names no
        // operator returns null.
        assertEquals(Op.NLike, Op.of("not like"));
        assertNull(Op.of("like it"));
    }

    @Test
    public void betweenWithOneValueThrows() {
        // BETWEEN needs two values, so a single value fails as soon as the condition is built.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Where.of("age", Op.BETWEEN, 1));
        assertEquals("Parameter number is not correct", e.getMessage());
    }
}
