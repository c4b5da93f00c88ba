/*
 * Spring calls setApplicationContext on this component at startup, and it stores the context in a
 * static field. Code outside Spring can then reach beans, required properties and a
 * converter-aware ConversionService through static methods. It also holds the process-wide JSON
 * mapper and the logger named "error" that AbstractEntry writes failures to. The context-based
 * accessors need setApplicationContext to have run first; until then the static context is null.
 */
package com.company.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.stereotype.Component;

/** Static access to the Spring context, its settings, converters, JSON mapper and error logger. */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static final Logger ERROR_LOGGER = LoggerFactory.getLogger("error");

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);

    private static ApplicationContext context;
    private static ConversionService conversionService;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        synchronized (ApplicationContextProvider.class) {
            context = applicationContext;
            // Dropping the cached service makes the next getConversionService rebuild it from the
            // new context's converters.
            conversionService = null;
        }
    }

    public static <T> T getBean(Class<T> clazz) { return context.getBean(clazz); }
    /**
     * Spring's Environment throws IllegalStateException when the key is absent, rather than
     * returning null.
     */
    public static String getRequiredProperty(String key) { return context.getEnvironment().getRequiredProperty(key); }

    @SuppressWarnings("rawtypes")
    public static synchronized ConversionService getConversionService() {
        if (Objects.isNull(conversionService)) {
            DefaultConversionService service = new DefaultConversionService();
            // Every Converter bean is added on top of the default conversions. The service is
            // built once under the class lock and reused until the context is replaced.
            context.getBeansOfType(Converter.class).values().forEach(c -> service.addConverter((Converter<?, ?>) c));
            conversionService = service;
        }
        return conversionService;
    }

    public static ObjectMapper getObjectMapper() { return OBJECT_MAPPER; }
    public static Logger getErrorLogger() { return ERROR_LOGGER; }
}
