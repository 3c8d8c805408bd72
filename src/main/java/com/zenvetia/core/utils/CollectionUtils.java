package com.zenvetia.core.utils;

import java.util.Collection;

public class CollectionUtils {

    /**
     * 是否集合为空
     * @param collection 集合实例
     * @param <T> 元素类型
     * @return 是否为空
     */
    public static <T> boolean isEmpty(Collection<T> collection) {
        // Null counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }
}
