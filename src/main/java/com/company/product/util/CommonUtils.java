/*
 * Returns the value, and calls the supplier only when the value is null.
 */
package com.company.product.util;

import java.util.Objects;
import java.util.function.Supplier;

/** General helpers. */
public final class CommonUtils {

    public static <T> T valueOrDefault(T value, Supplier<T> supplier) { return Objects.nonNull(value) ? value : supplier.get(); }
}
