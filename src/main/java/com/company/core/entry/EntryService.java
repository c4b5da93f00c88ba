package com.company.core.entry;

import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/** Marks an entry bean and names the entry types it answers. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface EntryService {

    JavaProtocolExtender.EntryType[] value();
}
