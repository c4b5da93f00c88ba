package com.company.product.dao.data;

import java.util.List;

/** Paging and the columns to load for a DAO read. */
public final class DaoCriteria {

    public static Builder newBuilder() { return new Builder(); }

    /** Fluent criteria; a limit of 0 reads all. */
    public static final class Builder {

        private int offset;
        private int limit;
        private List<String> outColumns;

        public int getOffset() { return offset; }
        public Builder setOffset(int value) { offset = value; return this; }
        public int getLimit() { return limit; }
        public Builder setLimit(int value) { limit = value; return this; }
        public List<String> getOutColumns() { return outColumns; }
        public Builder setOutColumns(List<String> value) { outColumns = value; return this; }
    }
}
