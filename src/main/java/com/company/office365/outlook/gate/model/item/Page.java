/*
 * One page of a collection: its items and the @odata.nextLink URL, which is null when the JSON has
 * none.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** One page of a Graph collection. */
public class Page<T> {

    private List<T> value;
    @JsonProperty("@odata.nextLink") private String nextLink;

    public List<T> getValue() { return value; }
    public String getNextLink() { return nextLink; }
}
