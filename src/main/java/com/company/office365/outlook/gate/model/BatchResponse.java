package com.company.office365.outlook.gate.model;

import java.util.List;

/** The answer to a Graph batch. */
public class BatchResponse<T> {

    private List<Response<T>> responses;

    public List<Response<T>> getResponses() { return responses; }
}
