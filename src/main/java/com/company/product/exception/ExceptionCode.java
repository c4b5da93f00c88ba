package com.company.product.exception;

/** The kind of a CommonException. */
public enum ExceptionCode {
    OAUTH2, LOCKED, RESOURCE_GONE, FORBIDDEN
}
