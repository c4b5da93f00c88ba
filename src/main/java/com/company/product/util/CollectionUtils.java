/*
 * Treats a null collection the same as an empty one.
 */
package com.company.product.util;

import java.util.Collection;
import java.util.Objects;

/** Collection helpers. */
public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) { return Objects.isNull(collection) || collection.isEmpty(); }
}
