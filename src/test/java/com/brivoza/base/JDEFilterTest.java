/*
 * Drives JDEFilter with a servlet container built from dynamic proxies, counting how often a
 * request is passed down the chain and how often the session is invalidated, and capturing what
 * the filter writes. The counters and page are fields, so within one test they add up over calls
 * and each assertion checks a running total.
 */
package com.brivoza.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class JDEFilterTest {

    private final AtomicInteger chained = new AtomicInteger();
    private final AtomicInteger invalidated = new AtomicInteger();
    private final StringWriter page = new StringWriter();

    /** A request to the servlet path with the given parameter; the web container is played by proxies. */
    private void filter(JDEFilter filter, String servletPath, String value) throws Exception {
        // Only formOID and input are supplied; the value under test always goes in input.
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("formOID", new String[] { "W0005A" });
        params.put("input", new String[] { value });
        // All session methods return null; only invalidate is counted.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpSession.class }, (p, m, a) -> {
                    if (m.getName().equals("invalidate")) invalidated.incrementAndGet();
                    return null;
                });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getServletPath": return servletPath;
                    case "getParameterMap": return params;
                    case "getSession": return session;
                    default: return null;
                    }
                });
        // Each getWriter call gives a new PrintWriter over the same page, so the output of every
        // request lands in one buffer.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletResponse.class },
                (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(page, true) : null);
        FilterChain chain = (ServletRequest req, javax.servlet.ServletResponse res) -> chained.incrementAndGet();
        filter.doFilter(request, response, chain);
    }

    @Test
    void requestsWithScriptTagsAreStoppedAndTheSessionEnds() throws Exception {
        JDEFilter filter = new JDEFilter();
        // The config proxy answers null to every call, so init gets no init parameters.
        filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { FilterConfig.class }, (p, m, a) -> null));

        filter(filter, "/E1Menu", "Address Book 4101");
        assertEquals(1, chained.get());
        assertEquals(0, invalidated.get());

        // A script tag stops the request: chained stays 1, the session ends once and the page
        // names the violation.
        filter(filter, "/E1Menu", "x<script>alert(1)</script>");
        assertEquals(1, chained.get());
        assertEquals(1, invalidated.get());
        assertTrue(page.toString().contains("Security Violation"), page.toString());

        // the ServletProxy path is not scanned
        filter(filter, "/ServletProxy", "x<script>alert(1)</script>");
        // Only chained is checked here; invalidated still reads 1 from the call before.
        assertEquals(2, chained.get());
    }

    @Test
    void longNumericEntitiesAreLetThrough() throws Exception {
        JDEFilter filter = new JDEFilter();
        filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { FilterConfig.class }, (p, m, a) -> null));

        // 12345678901 and hex 123456789ab both exceed the int range, yet the request is passed on
        // and the session kept.
        filter(filter, "/E1Menu", "Ref &#12345678901; and &#x123456789ab;");
        assertEquals(1, chained.get());
        assertEquals(0, invalidated.get());
    }
}
