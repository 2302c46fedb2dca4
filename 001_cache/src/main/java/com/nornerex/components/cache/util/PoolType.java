/*
 * Maps the three Redis deployment modes to lowercase codes and resolves a code back to its mode.
 */
package com.nornerex.components.cache.util;

/**
 * Redis 连接池模式
 */
public enum PoolType {
    SINGLE("single"), SENTINEL("sentinel"), CLUSTER("cluster");

    private final String code;

    PoolType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按 code 查找(忽略大小写), 找不到时返回 null
     */
    public static PoolType getPoolType(String code) {
        for (PoolType type : values()) {
            // The constant's own code is the receiver, so a null argument matches nothing and
            // getPoolType(null) returns null instead of throwing.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
