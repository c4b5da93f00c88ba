package com.company.product.util;

import com.company.product.dao.model.Row;
import com.company.product.exception.CommonException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Row helpers. */
public final class RowUtils {

    public static long checksum(Row row, int[] columns) {
        return StringUtils.convertToLong(Arrays.stream(columns).mapToObj(i -> String.valueOf(row.getColumnValue(i)))
                .collect(Collectors.joining("\u0000")));
    }

    public static List<String> buildColumns(Class<? extends Row> type, int[] columns) {
        String[] names = newRow(type).getColumns();
        return Arrays.stream(columns).mapToObj(i -> names[i]).collect(Collectors.toList());
    }

    public static <R extends Row> R newRow(Class<R> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }
}
