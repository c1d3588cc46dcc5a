/*
 * Servlet filter that checks every value of every request parameter with HTMLFilter.processInput.
 * On the first value it flags, it writes a security-violation response instead of passing the
 * request on, logs the hit and invalidates the session. init reads an optional "attribute" init
 * parameter, which doFilter uses to put the filter instance on each request, and destroy clears
 * that state. Requests whose servlet path contains "ServletProxy" go down the chain without being
 * checked.
 */
package com.brivoza.base;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;
import com.brivoza.base.util.HTMLFilter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This class act as filter to detect the script injection attack.
 */
public final class JDEFilter implements Filter {

    private String attribute = null;
    private FilterConfig filterConfig = null;
    /**
     * The class literal is cached in jdeFilterClass. That field has no initializer, so the value
     * stored here during static initialization is not overwritten when the later declaration is
     * reached.
     */
    private static E1Logger sE1Logger = JdeLog.getE1Logger(JDEFilter.jdeFilterClass == null ? (JDEFilter.jdeFilterClass = classForName("com.brivoza.base.JDEFilter")) : JDEFilter.jdeFilterClass);

    /**
     * Releases the filter configuration
     */
    public void destroy() {
        attribute = null;
        filterConfig = null;
    }

    /**
     * This method detect the tags posted from any
     * client.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // The encoding has to be set before any parameter is read, because the container decodes
        // parameters on first access and ignores a later setCharacterEncoding.
        response.setContentType("text/html; charset=UTF-8");
        request.setCharacterEncoding("UTF-8");

        // Set up by init; when the init parameter is absent, no request attribute is added.
        if (attribute != null) {
            request.setAttribute(attribute, this);
        }

        String servletPath = ((HttpServletRequest) request).getServletPath();
        if (servletPath != null && servletPath.indexOf("ServletProxy") == -1) {
            Map paramMap = null;
            String[] paramValues;
            try {
                // A NullPointerException from the container is swallowed and leaves paramMap null,
                // which skips the check just as an empty map does.
                paramMap = request.getParameterMap();

            } catch (NullPointerException e) {
            }
            if (paramMap != null && !paramMap.isEmpty()) {
                String paramValue = null;
                Iterator iter = paramMap.keySet().iterator();
                while (iter.hasNext()) {
                    String paramName = (String) iter.next();
                    paramValues = (String[]) paramMap.get(paramName);
                    for (int i = 0; i < paramValues.length; i++) {
                        paramValue = paramValues[i];
                        // Any result other than -1 counts as a hit. Paths containing
                        // "SupportAssistant" are still checked but are never rejected.
                        if (HTMLFilter.processInput(paramValue) != -1 && request instanceof HttpServletRequest && servletPath.indexOf("SupportAssistant")==-1) {
                            // The response is written before logging and session invalidation, and
                            // the return skips chain.doFilter, so the target resource never sees
                            // the request. getSession() creates a session when none exists, so
                            // there is always one to invalidate.
                            response.getWriter().println(displayErrorHTML(paramValue, paramMap));
                            logInfo(paramMap, paramName, paramValue);
                            ((HttpServletRequest) request).getSession().invalidate();
                            return;
                        }
                    }
                }
            }
        }
        chain.doFilter(request, response);

    }

    private void logInfo(Map paramMap, String paramName, String paramValue) {
        // Starts with the alert banner and adds the form id only when it is present and not blank.
        // The parameter name and flagged value follow; with formOID=W01 the first line reads
        // "***Security Alert***  On form : W01".
        StringBuffer sb = new StringBuffer(286);
        sb.append("***Security Alert***");
        String formID = getFormOID(paramMap);
        if (formID == null || formID.trim().equalsIgnoreCase("")) {
            sb.append("\r\n");
        } else {
            sb.append("  On form : " + getFormOID(paramMap) + "\r\n");
        }
        sb.append("Malicious script attack has been detected. The user session will be invalidated.\r\n");
        sb.append("The parameter Name is:" + paramName);
        sb.append(". The scripts are:" + paramValue);
        sE1Logger.severe(LogUtils.SYS_RUNTIME, sb.toString(), null, null, null);
    }

    /**
     * Matches the key regardless of case, so "FORMOID" also counts, and returns its first value.
     * Without such a key the result is "", and logInfo adds no form text.
     */
    private String getFormOID(Map paramMap) {
        Iterator i = paramMap.keySet().iterator();
        String FormId = "";
        while (i.hasNext()) {
            String paramName = (String) i.next();
            if (paramName.equalsIgnoreCase("formOID")) {
                String[] paramValues = (String[]) paramMap.get(paramName);
                FormId = paramValues[0];
                break;
            }
        }
        return FormId;
    }

    /**
     * Initialize the Filter
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        attribute = filterConfig.getInitParameter("attribute");
    }

    public String toString() {
        // Before init or after destroy, the filter prints as "InvokerFilter()".
        if (filterConfig == null) {
            return ("InvokerFilter()");
        }
        StringBuffer sb = new StringBuffer("InvokerFilter(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());

    }

    /*
     *  Builds the security violation response: a JSON event for GUI-change
     *  requests, otherwise an HTML page showing an alert box.
     **/
    private String displayErrorHTML(String paramValue, Map paramMap) {
        boolean guiChangeEvent = false;
        // The key must equal "guiChangeOnly" exactly, including case; its value is not examined.
        for (Object o : paramMap.keySet()) {
            String key = (String) o;
            if ("guiChangeOnly".equals(key)) {
                guiChangeEvent = true;
                break;
            }
        }

        if (guiChangeEvent) {
            StringBuffer sbf = new StringBuffer(500);
            // The flagged value goes only to the log and is written into neither response body.
            sbf.append("{EVTS:[{VAL:\"Security Violation.\",MSG:\"A Script injection has been dectected.\\n\\nA malacious tag was detected as an input from the client.\\n\\n** Your session will be disabled. **\",EVT:9,ID:\"\"}]}");

            return sbf.toString();
        }


        StringBuffer sb = new StringBuffer(1024);
        ResourceBundle.getBundle("com.brivoza.jas.res.OWResource", Locale.getDefault());


        sb.append("<html lang=\"en\"> \n");
        sb.append("<head><title> Security Violation</title></head>\n");
        sb.append(" <script> alert('Security Violation\\nA Script injection has been dectected.\\n\\nA malacious tag was detected as an input from the client\\n\\n** Your session will be disabled. ** '); \n");

        sb.append("</script>\n");
        sb.append("<noscript>");
        sb.append("A script enabled browser is required for this page to function properly");
        sb.append("</noscript>");
        sb.append("</html>\n");
        return sb.toString();
    }

    static Class jdeFilterClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
