package com.webapp.mybatis.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.webapp.mybatis.helper.Where.Op;
import com.webapp.mybatis.helper.Where.Order;

import org.junit.Test;

public class WhereTest {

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
        assertEquals("", Where.of(new User()).toSql());
    }

    @Test
    public void orderAndLimit() {
        assertEquals("ORDER BY age ASC LIMIT 5,10", Where.of().order("age").limit(5, 10).toSql());
        assertEquals("WHERE a=#{tp.param0} ORDER BY age,id DESC LIMIT 0,3",
                Where.of("a", Op.EQ, 1).order(Order.DESC, "age", "id").limit(3).toSql());
    }

    @Test
    public void plainSql() {
        assertEquals("WHERE name='o''b' AND age<30 ",
                Where.of("name", Op.EQ, "o'b").andLT("age", 30).toPlainSql());
    }

    @Test
    public void opOf() {
        assertEquals(Op.NLike, Op.of("not like"));
        assertNull(Op.of("like it"));
    }

    @Test
    public void betweenWithOneValueThrows() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> Where.of("age", Op.BETWEEN, 1));
        assertEquals("Parameter number is not correct", e.getMessage());
    }
}
