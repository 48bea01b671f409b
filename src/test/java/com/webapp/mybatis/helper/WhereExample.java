/*
 * Builds a sample condition chain and prints its placeholder SQL, its bound parameter map and the
 * same SQL with values inlined.
 */
package com.webapp.mybatis.helper;

import com.webapp.mybatis.helper.Where.Op;
import com.webapp.mybatis.helper.Where.Order;

public class WhereExample {

    public static void main(String[] args) {
        Where where = Where.of("age", Op.GTE, 18)
                .andLike("user_name", "o'b")
                .orIn("id", 1, 2, 3)
                .order(Order.DESC, "age", "id")
                .limit(0, 10);
        System.out.println(where.toSql());
        System.out.println(where.getParams());
        System.out.println(where.toPlainSql());
    }
}
