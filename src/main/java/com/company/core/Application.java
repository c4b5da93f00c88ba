/*
 * Loads a Spring context rooted at this configuration class, which scans the company packages and
 * reads application.properties. Each argument is then read as a JSON request file, run through
 * execute, and its Status printed as one JSON line. execute picks the bean whose EntryService
 * annotation lists the request type and delegates to its execute. One SharedResourcesProducer is
 * shared by every request of the run. The exit code becomes 1 once any printed Status has a
 * nonzero error id.
 */
package com.company.core;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/** Runs each request file given as an argument and prints its Status as a JSON line. */
@Configuration
@ComponentScan("com.company")
@PropertySource("classpath:application.properties")
public class Application {

    public static void main(String[] args) throws IOException {
        int exitCode = 0;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
            SharedResourcesProducer<PrimaryProtocol.Status> resources = new SharedResourcesProducer<>();
            ObjectMapper mapper = ApplicationContextProvider.getObjectMapper();
            for (String arg : args) {
                // The mapper ignores unknown JSON properties. If a file cannot be read or parsed,
                // an IOException leaves main: the remaining files are skipped and System.exit is
                // not reached.
                PrimaryProtocol.Status status = execute(context, mapper.readValue(new File(arg), PrimaryProtocol.Request.class), resources);
                System.out.println(mapper.writeValueAsString(status));
                if (status.getErrorId() != 0) {
                    exitCode = 1;
                }
            }
        }
        // Exit runs only after try-with-resources has closed the context, so beans are shut down
        // before the JVM stops.
        System.exit(exitCode);
    }

    public static PrimaryProtocol.Status execute(ApplicationContext context, PrimaryProtocol.Request request,
                                                 SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // Bean names are checked in the order Spring returns them and the first match wins. If two
        // beans list the same type, the choice depends on that order.
        for (String name : context.getBeanNamesForAnnotation(EntryService.class)) {
            if (Arrays.asList(context.findAnnotationOnBean(name, EntryService.class).value()).contains(request.getType())) {
                return ((AbstractEntry<?>) context.getBean(name)).execute(request, resources);
            }
        }
        // Reached when no annotated bean lists the type. The exception is not caught in main, so
        // it ends the run.
        throw CommonException.build("No entry service for type %s", request.getType());
    }
}
