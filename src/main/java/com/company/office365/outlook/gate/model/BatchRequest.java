package com.company.office365.outlook.gate.model;

import java.util.ArrayList;
import java.util.List;

/** The body of a Graph JSON batch POST. */
public class BatchRequest {

    private final List<Request> requests = new ArrayList<>();

    public void addBatch(Request request) { requests.add(request); }
}
