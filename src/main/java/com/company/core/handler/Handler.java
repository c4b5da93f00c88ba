package com.company.core.handler;

import com.company.core.data.SessionFactory;

/** Runs one job for a session. */
public interface Handler<R, SF extends SessionFactory<?, ?>> {

    R handle(SF sessionFactory);
}
