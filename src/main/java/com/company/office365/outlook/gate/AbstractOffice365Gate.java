/*
 * Base of the Graph gates. A subclass names its item type, which the constructor recovers by
 * reflection and each call uses to parse responses. Single reads go through the session's batch
 * for that type, lists follow paged next links, creates are posted, and content reads return raw
 * bytes. Each request first passes through authorize, which attaches the session and an
 * Authorization header from the OAuth2 gate.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessHolder;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Page;
import com.company.office365.outlook.util.OutlookUtil;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;

/** Office365Gate over Graph for the item class the subclass binds. */
public abstract class AbstractOffice365Gate<T extends BaseResponse> implements Office365Gate<T> {

    /**
     * Page size requested in the Prefer header of each list request.
     */
    private static final int PAGE_SIZE = 100;

    protected final OutlookSessionFactory<?, ?> sessionFactory;
    private final Class<T> clazz;

    @SuppressWarnings("unchecked")
    protected AbstractOffice365Gate(OutlookSessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Needs a subclass that extends this class directly with a concrete class argument;
        // otherwise one of the two casts fails at construction.
        this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Override
    public T get(GateCriteria criteria) {
        // The request is not sent here. The holder is queued on the batch for this item type, and
        // its result comes back through holder.get().
        ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder = new ProcessHolder<>(Pair.of(authorize(criteria), sessionFactory));
        sessionFactory.getGateFactory().getBatch(clazz).offer(holder);
        return holder.get();
    }

    @Override
    public List<T> list(GateCriteria criteria) {
        // Builds Page<T> at runtime from clazz so the JSON body can be bound despite type erasure.
        ParameterizedTypeReference<Page<T>> type = ParameterizedTypeReference.forType(
                ResolvableType.forClassWithGenerics(Page.class, clazz).getType());
        List<T> items = new ArrayList<>();
        GateCriteria current = criteria;
        while (true) {
            Page<T> page = RestUtil.execute(authorize(current.setHeader("Prefer", OutlookUtil.getPreferHeaders(PAGE_SIZE))), type, false).getBody();
            items.addAll(page.getValue());
            if (Objects.isNull(page.getNextLink())) {
                return items;
            }
            // Each next page starts from the link alone. Resource and grant type are copied from
            // the first criteria so that authorize asks for the same kind of token, and the Prefer
            // header is set again on the next pass.
            current = GateCriteria.build(page.getNextLink()).setResource(criteria.getResource()).setGrantType(criteria.getGrantType());
        }
    }

    @Override
    public T create(GateCriteria criteria) {
        return RestUtil.execute(authorize(criteria.setHttpMethod(HttpMethod.POST)), ParameterizedTypeReference.<T>forType(clazz), false).getBody();
    }

    @Override
    public byte[] getContent(GateCriteria criteria) {
        try {
            // A 404 gives null instead of an exception; any other error propagates.
            return RestUtil.execute(authorize(criteria), ParameterizedTypeReference.<byte[]>forType(byte[].class), false).getBody();
        } catch (HttpClientErrorException.NotFound ex) {
            return null;
        }
    }

    protected GateCriteria authorize(GateCriteria criteria) {
        return criteria.setSessionFactory(sessionFactory).setHeader("Authorization",
                sessionFactory.getGateFactory().getOAuth2Gate().authorizationToken(false, criteria.getResource(), criteria.getGrantType()));
    }
}
